/*
 * Address record mapped from JSON and Serializable, used for both OrderDetails addresses.
 * address_book_id and country_id are ints, so each reads 0 when its key is missing.
 */
package com.CalnoNor.model;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Place implements Serializable{
    public int address_book_id;
    public String firstname;
    public String lastname;
    public String fax;
    public String company;
    public String address1;
    public String address2;
    public String postcode;
    public String city;
    public String state;
    public int country_id;
    public String country_name;
    public String telephone;
    public String email;
   }
