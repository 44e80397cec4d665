/*
 * Currency entry mapped from JSON with symbol, code and description, while unknown keys are
 * skipped.
 */
package com.CalnoNor.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Currency {
    public String currency_symbol;
    public String currency_code;
    public String description;
}
