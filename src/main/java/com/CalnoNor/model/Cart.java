/*
 * Cart snapshot mapped from JSON, holding item rows, price lines, messages, an item count and
 * payment method names, with unknown keys ignored.
 */
package com.CalnoNor.model;

import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Cart {
    public String display_status;
    public ArrayList<String>messages;
    public ArrayList<CartItems>cart_items;
    public ArrayList<Total>price_infos;
    public int cart_items_count;
    public ArrayList<String>payment_methods;
}
