/*
 * Filter group mapped from JSON: an option name, its plain string values, and price ranges held as
 * PriceFilter objects.
 */
package com.CalnoNor.model;

import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FilterGroup {

    public String option_name;
    public ArrayList<String> option_value;
    public ArrayList<PriceFilter> merge_array;
}
