/*
 * One wishlist product mapped from JSON. Id and qty are ints and price is a double, while
 * special_price stays a string.
 */
package com.CalnoNor.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class wishlist {
    public String product_name;
    public int product_id;
    public double product_price;
    public String thumb_image;
    public String product_model;
    public String special_price;
    public int product_qty;
  }
