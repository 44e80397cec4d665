/*
 * One cart row mapped from JSON, with original and current price as doubles and quantity as an
 * int, while unknown keys are ignored.
 */
package com.CalnoNor.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CartItems {
    public String cart_item_id;
    public String item_id;
    public double   item_original_price;
    public double  item_price;
    public String display_skus;
    public int qty;
    public String  currency;
    public String  item_title;
    public String thumbnail_pic_url;
}
