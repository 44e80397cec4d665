/*
 * Labelled set of popular-category Offer entries in two lists, popular_categories_grid and
 * popular_categories_list, filled from JSON keys of those names.
 */
package com.CalnoNor.model;

import com.CalnoNor.JSONParser.Offer;

import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PopularCategory {
    public String label;
    public ArrayList<Offer> popular_categories_grid;
    public ArrayList<Offer> popular_categories_list;
}
