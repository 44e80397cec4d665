package com.CalnoNor.JSONParser;

import com.CalnoNor.model.CartItems;
import com.CalnoNor.model.Currency;
import com.CalnoNor.model.Language;
import com.CalnoNor.model.PaymentMethodModel;
import com.CalnoNor.model.Place;
import com.CalnoNor.model.Total;
import com.CalnoNor.model.wishlist;

import java.util.ArrayList;

import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;

/** Parses parts of the user's answers (the "info" object or a piece of it). */
public class UserGetter {
    private ObjectMapper objectMapper = new ObjectMapper();

    public ArrayList<Currency> getCurrency(String info) {
        ArrayList<Currency> currencies = new ArrayList<Currency>();
        try {
            currencies = objectMapper.readValue(new JSONObject(info).getJSONArray("currencies").toString(),
                    objectMapper.getTypeFactory().constructCollectionType(ArrayList.class, Currency.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return currencies;
    }

    public ArrayList<Language> getLanguages(String info) {
        ArrayList<Language> languages = new ArrayList<Language>();
        try {
            languages = objectMapper.readValue(new JSONObject(info).getJSONArray("languages").toString(),
                    objectMapper.getTypeFactory().constructCollectionType(ArrayList.class, Language.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return languages;
    }

    public ArrayList<wishlist> getWishlist(JSONObject info) {
        ArrayList<wishlist> wishlists = new ArrayList<wishlist>();
        try {
            wishlists = objectMapper.readValue(info.getJSONArray("wishlist").toString(),
                    objectMapper.getTypeFactory().constructCollectionType(ArrayList.class, wishlist.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return wishlists;
    }

    public ArrayList<Place> getPlaces(JSONObject info) {
        ArrayList<Place> places = new ArrayList<Place>();
        try {
            places = objectMapper.readValue(info.getJSONArray("addresses").toString(),
                    objectMapper.getTypeFactory().constructCollectionType(ArrayList.class, Place.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return places;
    }

    /** One address object. */
    public Place getPlace1(JSONObject address) {
        Place place = null;
        try {
            place = objectMapper.readValue(address.toString(), Place.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return place;
    }

    /** One payment method object. */
    public PaymentMethodModel getPaymentMethod(String paymentMethod) {
        PaymentMethodModel method = null;
        try {
            method = objectMapper.readValue(paymentMethod, PaymentMethodModel.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return method;
    }

    /** A cart_items array. */
    public ArrayList<CartItems> getCartItems(String cartItems) {
        ArrayList<CartItems> items = new ArrayList<CartItems>();
        try {
            items = objectMapper.readValue(cartItems,
                    objectMapper.getTypeFactory().constructCollectionType(ArrayList.class, CartItems.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return items;
    }

    /** A price_infos array. */
    public ArrayList<Total> getCartTotal(String priceInfos) {
        ArrayList<Total> totals = new ArrayList<Total>();
        try {
            totals = objectMapper.readValue(priceInfos,
                    objectMapper.getTypeFactory().constructCollectionType(ArrayList.class, Total.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return totals;
    }
}
