package com.CalnoNor.JSONParser;

import android.content.Context;

import com.CalnoNor.model.BannerConfig;
import com.CalnoNor.model.Banner_images;
import com.CalnoNor.model.CategoryOffer;
import com.CalnoNor.model.HotDeal;
import com.CalnoNor.model.PopularCategory;
import com.CalnoNor.model.SpecialBannerlist;

import java.util.ArrayList;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Reads the sections of a KanCart.HomeScreen.Get answer. A section that fails to parse is
 * returned as null (lists: empty).
 */
public class HomePageParser {
    private JsonNode info;
    private ObjectMapper objectMapper = new ObjectMapper();

    public HomePageParser(Context context, String strHomeScreen) {
        try {
            info = objectMapper.readTree(strHomeScreen).get("info");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ArrayList<Banner_images> getBannerImages() {
        return list("banner_images", Banner_images.class);
    }

    public ArrayList<BannerConfig> getBannerConfig() {
        return list("banner_config", BannerConfig.class);
    }

    public SpecialBannerlist getSpecialBannerlist() {
        return section("special_banners", SpecialBannerlist.class);
    }

    public CategoryOffer getCatgoryoffer() {
        return section("category_offers", CategoryOffer.class);
    }

    public PopularCategory getPopularCategories() {
        return section("popular_categories", PopularCategory.class);
    }

    public HotDeal getHotDeal() {
        return section("hot_deals", HotDeal.class);
    }

    private <T> ArrayList<T> list(String key, Class<T> type) {
        try {
            return objectMapper.readValue(info.get(key),
                    objectMapper.getTypeFactory().constructCollectionType(ArrayList.class, type));
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<T>();
        }
    }

    private <T> T section(String key, Class<T> type) {
        try {
            return objectMapper.readValue(info.get(key), type);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
