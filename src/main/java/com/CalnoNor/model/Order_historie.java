/*
 * One entry of an order's status history, with date, comment, status id and status name all kept
 * as strings.
 */
package com.CalnoNor.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Order_historie {
    public String date_added;
    public String comments;
    public String status_id;
    public String status_name;
}
