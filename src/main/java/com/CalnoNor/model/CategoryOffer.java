/*
 * Labelled group of Offer entries with a status string; it carries no JSON annotation.
 */
package com.CalnoNor.model;

import com.CalnoNor.JSONParser.Offer;

import java.util.ArrayList;

public class CategoryOffer {
    public String label;
    public ArrayList<Offer>categoryoffers;
    public String status;
}
