package com.CalnoNor.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Item {

    public int item_id;
    public String item_title;
    public double price;
    public double original_price;
    public String currency;
    public String discount;
    public String thumbnail_pic_url;
    public float rating_score;
   }
