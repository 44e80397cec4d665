/*
 * Language name and code pair mapped from JSON, ignoring unknown keys.
 */
package com.CalnoNor.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Language {
    public String language_name;
    public String language_code;
}
