/*
 * Deals response with a status and the list of deal products, ignoring unknown keys.
 */
package com.CalnoNor.model;

import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HotDeal {

    public String status;
    public ArrayList<HoteDealItem>products;
}
