/*
 * Labelled exclusives section with a status and its list of ExclusivesBanner entries.
 */
package com.CalnoNor.model;

import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SpecialBannerlist {
    public String label;
    public String status;
    public ArrayList<ExclusivesBanner> exclusives;

}
