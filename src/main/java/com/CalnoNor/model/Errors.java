/*
 * Error code and message pair mapped from JSON, ignoring extra keys.
 */
package com.CalnoNor.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Errors{

 public String code ;
public String message;

}
