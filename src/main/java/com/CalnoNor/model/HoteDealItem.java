/*
 * One deal product mapped from JSON, keeping rating, special and price as strings exactly as
 * received.
 */
package com.CalnoNor.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HoteDealItem {
    public String thumb_image;
    public String rating;
    public String special;
    public String product_id;
    public String name;
    public String price;
}
