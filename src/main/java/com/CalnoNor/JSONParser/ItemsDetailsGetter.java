package com.CalnoNor.JSONParser;

import com.CalnoNor.model.ItemDetails;

import org.codehaus.jackson.map.ObjectMapper;

public class ItemsDetailsGetter {

    /** Takes the "item" object of a KanCart.Item.Get answer. */
    public ItemDetails getItemDetails(String item) {
        ItemDetails itemDetails = null;
        try {
            itemDetails = new ObjectMapper().readValue(item, ItemDetails.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return itemDetails;
    }
}
