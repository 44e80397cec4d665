package com.CalnoNor.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OptionValue {
    public String name;
    public String value_id;
    public String price;
    public String qty;
    public boolean is_default;
   }
