/*
 * Banner setting holder whose public fields are filled from JSON, with unknown keys skipped.
 */
package com.CalnoNor.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BannerConfig {
    public String status;
    public String category_id;
    public String image;
}
