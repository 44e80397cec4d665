package com.CalnoNor.JSONParser;

import com.CalnoNor.model.CartItems;
import com.CalnoNor.model.Currency;
import com.CalnoNor.model.Language;
import com.CalnoNor.model.PaymentMethodModel;
import com.CalnoNor.model.Place;
import com.CalnoNor.model.Total;
import com.CalnoNor.model.wishlist;

import java.util.ArrayList;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;

/** Parses parts of the user's answers (the "info" object or a piece of it). */
public class UserGetter {
    private ObjectMapper objectMapper = new ObjectMapper();

    public ArrayList<Currency> getCurrency(String info) {
        return list(info, "currencies", Currency.class);
    }

    public ArrayList<Language> getLanguages(String info) {
        return list(info, "languages", Language.class);
    }

    public ArrayList<wishlist> getWishlist(JSONObject info) {
        return list(info.toString(), "wishlist", wishlist.class);
    }

    public ArrayList<Place> getPlaces(JSONObject info) {
        return list(info.toString(), "addresses", Place.class);
    }

    /** One address object. */
    public Place getPlace(JSONObject address) {
        return one(address.toString(), Place.class);
    }

    /** One payment method object. */
    public PaymentMethodModel getPaymentMethod(String paymentMethod) {
        return one(paymentMethod, PaymentMethodModel.class);
    }

    /** A cart_items array. */
    public ArrayList<CartItems> getCartItems(String cartItems) {
        return list(cartItems, null, CartItems.class);
    }

    /** A price_infos array. */
    public ArrayList<Total> getCartTotal(String priceInfos) {
        return list(priceInfos, null, Total.class);
    }

    /** The array under key (or the whole text when key is null); empty when it can't be read. */
    private <T> ArrayList<T> list(String json, String key, Class<T> type) {
        try {
            JsonNode node = objectMapper.readTree(json);
            return objectMapper.readValue(key == null ? node : node.get(key),
                    objectMapper.getTypeFactory().constructCollectionType(ArrayList.class, type));
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<T>();
        }
    }

    private <T> T one(String json, Class<T> type) {
        try {
            return objectMapper.readValue(json, type);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
