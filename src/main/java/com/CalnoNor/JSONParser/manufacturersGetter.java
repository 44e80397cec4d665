package com.CalnoNor.JSONParser;

import com.CalnoNor.model.manufacturers;

import java.util.ArrayList;

import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;

public class manufacturersGetter {

    /** Takes the whole KanCart.Manufacturer.Get answer. */
    public ArrayList<manufacturers> getManufacturers(String res) {
        ArrayList<manufacturers> manufacturer = new ArrayList<manufacturers>();
        try {
            JSONObject jobj = new JSONObject(res).getJSONObject("info");
            ObjectMapper objectMapper = new ObjectMapper();
            manufacturer = objectMapper.readValue(jobj.getJSONArray("manufacturers").toString(),
                    objectMapper.getTypeFactory().constructCollectionType(ArrayList.class, manufacturers.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return manufacturer;
    }
}
