/*
 * One named price line with a type tag, currency and a double amount, mapped from JSON.
 */
package com.CalnoNor.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Total {
    public String name;
    public double price;
    public String currency;
    public String type;
   }
