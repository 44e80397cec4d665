/*
 * Manufacturer entry mapped from JSON with id, name and image strings, with unknown keys skipped.
 */
package com.CalnoNor.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class manufacturers {
    public String manufacturers_id;
    public String manufacturers_name;
    public String manufacturers_image;
  }
