package com.CalnoNor.JSONParser;

import android.content.Context;

import com.CalnoNor.model.BannerConfig;
import com.CalnoNor.model.Banner_images;
import com.CalnoNor.model.CategoryOffer;
import com.CalnoNor.model.HotDeal;
import com.CalnoNor.model.PopularCategory;
import com.CalnoNor.model.SpecialBannerlist;

import java.util.ArrayList;

import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;

/**
 * Reads the sections of a KanCart.HomeScreen.Get answer. A section that fails to parse is
 * returned as null (lists: empty).
 */
public class HomePageParser {
    private JSONObject info;
    private ObjectMapper objectMapper = new ObjectMapper();

    public HomePageParser(Context context, String strHomeScreen) {
        try {
            info = new JSONObject(strHomeScreen).getJSONObject("info");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ArrayList<Banner_images> getBannerImages() {
        ArrayList<Banner_images> banners = new ArrayList<Banner_images>();
        try {
            banners = objectMapper.readValue(info.getJSONArray("banner_images").toString(),
                    objectMapper.getTypeFactory().constructCollectionType(ArrayList.class, Banner_images.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return banners;
    }

    public ArrayList<BannerConfig> getBannerConfig() {
        ArrayList<BannerConfig> bannerConfig = new ArrayList<BannerConfig>();
        try {
            bannerConfig = objectMapper.readValue(info.getJSONArray("banner_config").toString(),
                    objectMapper.getTypeFactory().constructCollectionType(ArrayList.class, BannerConfig.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bannerConfig;
    }

    public SpecialBannerlist getSpecialBannerlist() {
        SpecialBannerlist specialBanners = null;
        try {
            specialBanners = objectMapper.readValue(info.getJSONObject("special_banners").toString(),
                    SpecialBannerlist.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return specialBanners;
    }

    public CategoryOffer getCatgoryoffer() {
        CategoryOffer categoryOffer = null;
        try {
            categoryOffer = objectMapper.readValue(info.getJSONObject("category_offers").toString(),
                    CategoryOffer.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return categoryOffer;
    }

    public PopularCategory getPopularCategories() {
        PopularCategory popularCategory = null;
        try {
            popularCategory = objectMapper.readValue(info.getJSONObject("popular_categories").toString(),
                    PopularCategory.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return popularCategory;
    }

    public HotDeal getHotDeal() {
        HotDeal hotDeal = null;
        try {
            hotDeal = objectMapper.readValue(info.getJSONObject("hot_deals").toString(), HotDeal.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hotDeal;
    }
}
