package com.CalnoNor.JSONParser;

import com.CalnoNor.model.Country;

import java.util.ArrayList;

import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;

public class CountryGetter {

    /** Takes the whole KanCart.Countries.Get answer. */
    public ArrayList<Country> getCountry(String res) {
        ArrayList<Country> countries = new ArrayList<Country>();
        try {
            JSONObject jobj = new JSONObject(res).getJSONObject("info");
            ObjectMapper objectMapper = new ObjectMapper();
            countries = objectMapper.readValue(jobj.getJSONArray("countries").toString(),
                    objectMapper.getTypeFactory().constructCollectionType(ArrayList.class, Country.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return countries;
    }
}
