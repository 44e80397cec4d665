/*
 * Plain holder for one banner's title, link and image, mapped from JSON keys of the same names.
 */
package com.CalnoNor.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Banner_images {
    public String title;
    public String link;
    public String image;
   }
