package com.CalnoNor.JSONParser;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Offer {
    public String title;
    public String name;
    public String image;
    public String cat_id;
}
