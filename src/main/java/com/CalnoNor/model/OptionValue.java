/*
 * One choice within an Option, mapped from JSON. price and qty stay strings, and is_default is a
 * primitive boolean that reads false when the key is absent.
 */
package com.CalnoNor.model;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OptionValue implements Serializable {
    public String name;
    public String value_id;
    public String price;
    public String qty;
    public boolean is_default;
   }
