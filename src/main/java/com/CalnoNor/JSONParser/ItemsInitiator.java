package com.CalnoNor.JSONParser;

import android.content.Context;

import com.CalnoNor.R;
import com.CalnoNor.model.Item;

import java.util.ArrayList;

import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;

public class ItemsInitiator {
    private Context context;
    /** The answer's "filters" object as a string, "" when it has none. */
    public String StringFilterObject = "";

    public ItemsInitiator(Context context) {
        this.context = context;
    }

    /** Takes the whole KanCart.Items.Get answer; a refusal, or an answer it can't read, shows a message and gives no items. */
    public ArrayList<Item> getItems(String res) {
        ArrayList<Item> items = new ArrayList<Item>();
        try {
            JSONObject jobj = new JSONObject(res);
            if (!jobj.getString("result").equals("success")) {
                new ErrorParser(context).showTextError(jobj.getJSONObject("info").getString("err_msg"));
                return items;
            }
            jobj = jobj.getJSONObject("info");
            ObjectMapper objectMapper = new ObjectMapper();
            items = objectMapper.readValue(jobj.getJSONArray("items").toString(),
                    objectMapper.getTypeFactory().constructCollectionType(ArrayList.class, Item.class));
            if (jobj.has("filters")) {
                StringFilterObject = jobj.getJSONObject("filters").toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
            new ErrorParser(context).showTextError(context.getString(R.string.request_failed));
        }
        return items;
    }
}
