/*
 * One review entry mapped from JSON, with rating, text, author name and date all kept as strings.
 */
package com.CalnoNor.model;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Comment implements Serializable {
    public String reviewsRating;
    public String reviewsText;
    public String customersName;
    public String dateAdded;
}
