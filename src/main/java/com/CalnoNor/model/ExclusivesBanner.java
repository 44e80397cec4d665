/*
 * One banner in the exclusives list, holding image, id and category id strings.
 */
package com.CalnoNor.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ExclusivesBanner {
    public String image;
    public String id;
    public String cat_id;
}
