/*
 * Country id and name pair mapped from JSON, ignoring extra keys.
 */
package com.CalnoNor.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Country {
    public int country_id;
    public String country_name;

}
