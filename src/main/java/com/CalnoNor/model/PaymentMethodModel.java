/*
 * Payment method entry mapped from JSON with id, title, description and code strings.
 */
package com.CalnoNor.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PaymentMethodModel {
    public String pm_id;
    public String pm_title;
    public String description;
    public String pm_code;
  }
