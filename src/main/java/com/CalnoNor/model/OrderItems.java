/*
 * One ordered line mapped from JSON, with price and final_price as doubles and qty as an int. Both
 * skus and display_skus are kept as raw strings.
 */
package com.CalnoNor.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OrderItems {
    public String order_item_id;
    public String order_item_key;
    public String  item_id;
    public double final_price;
    public double price;
    public String item_title;
    public String thumbnail_pic_url;
    public String skus;
    public int qty;
    public String display_skus;
}
