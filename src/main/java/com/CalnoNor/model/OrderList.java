/*
 * Order summary row mapped from JSON; order_id and products are ints, while total is a string.
 */
package com.CalnoNor.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OrderList {
    public String status;
    public int order_id;
    public String name;
    public int products;
    public String total;
    public String date_added;
}
