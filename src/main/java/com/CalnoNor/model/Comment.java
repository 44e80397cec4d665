package com.CalnoNor.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Comment {
    public String reviewsRating;
    public String reviewsText;
    public String customersName;
    public String dateAdded;
}
