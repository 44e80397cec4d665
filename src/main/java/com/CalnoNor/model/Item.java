/*
 * Product summary mapped from JSON. price and original_price are doubles and rating_score is a
 * float, and Serializable lets it nest inside ItemDetails.
 */
package com.CalnoNor.model;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Item implements Serializable {

    public int item_id;
    public String item_title;
    public double price;
    public double original_price;
    public String currency;
    public String discount;
    public String thumbnail_pic_url;
    public float rating_score;
   }
