package com.CalnoNor.JSONParser;

import com.CalnoNor.model.Cart;

import org.codehaus.jackson.map.ObjectMapper;

public class CartGetter {

    /** Takes the "info" object of a cart answer. */
    public Cart getCartItems(String info) {
        Cart cart = null;
        try {
            cart = new ObjectMapper().readValue(info, Cart.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cart;
    }
}
