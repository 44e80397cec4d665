/*
 * Account profile mapped from JSON; UserOperation deletes the stored copy of this type from the
 * User bucket on logout.
 */
package com.CalnoNor.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class user {
    public String balance;
    public String email;
    public String firstname;
    public String lastname;
    public String telephone;
    public String fax;
  }
