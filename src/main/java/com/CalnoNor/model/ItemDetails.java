/*
 * Full product record mapped from JSON. Option groups in skus, reviews and related products nest
 * their own Serializable model types, so the whole record can be passed as one Serializable extra.
 * qty is kept as a string, while prices are doubles.
 */
package com.CalnoNor.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ItemDetails implements Serializable {
    public String item_id;
    public ArrayList<Option> skus;
    public String display_skus;
    public ArrayList<String> add_images;
    public String main_pic_url;
    public String detail_description;
    public ArrayList<Comment> reviews_array;
    public String qty;
    public String item_title;
    public String thumbnail_pic_url;
    public ArrayList<Item> related_products;
    public float rating_score;
    public int rating_count;
    public String item_status;
    public String currency;
    public double original_price;
    public double price;
    public String item_url;
}
