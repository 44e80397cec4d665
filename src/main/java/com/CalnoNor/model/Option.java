/*
 * One product option group mapped from JSON, with its choices in values. allow_blank is a Boolean
 * object, so it stays null when the key is absent.
 */
package com.CalnoNor.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Option implements Serializable {
    public String sku_id;
    public String name;
    public String value;
    public ArrayList<OptionValue> values;
    public Boolean allow_blank;
    public String mode;
}
