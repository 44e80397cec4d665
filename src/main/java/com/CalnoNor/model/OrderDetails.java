/*
 * Full order record mapped from JSON. Billing and shipping addresses reuse Place, totals reuse
 * Total, status history uses Order_historie and line items use OrderItems.
 */
package com.CalnoNor.model;

import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OrderDetails {
    public Place billing_address;
    public Place shipping_address;
    public String last_status_id;
    public String order_id;
    public String display_id;
    public Method shipping_method;
    public Method payment_method;
    public ArrayList<Total> price_infos;
    public ArrayList<Order_historie> order_status;
    public ArrayList<OrderItems> order_items;
    public String currency_symbol;
    public String currency;
    /**
     * Holds only the title of the shipping or payment method; other keys in those objects are
     * ignored.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public class Method {
        public String title;
    }
}
