/*
 * Shipping option mapped from JSON, with id, title, code, description, a double price and its
 * currency.
 */
package com.CalnoNor.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ShippingMethod {
    public String sm_id;
    public String title;
    public String sm_code;
    public String description;
    public double price;
    public String currency;
}
