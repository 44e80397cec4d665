/*
 * Builds the shop's home screen as a fragment. It posts two requests, one for home-page data and
 * one for manufacturers, and caches each raw response string in a static field so later instances
 * can skip the request. initHomeScreen creates one HomePageParser and passes it to the section
 * builders. Each builder shows or hides its container by a status flag of "1", then binds an
 * adapter. List and grid views are set to the summed height of their items, and a timer moves the
 * banner pager every five seconds until the view is destroyed. Tapping an item opens another
 * fragment through the host NavigationDrawer's setFragment.
 */
package com.CalnoNor;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.CalnoNor.JSONParser.ErrorParser;
import com.CalnoNor.JSONParser.HomePageParser;
import com.CalnoNor.JSONParser.Offer;
import com.CalnoNor.JSONParser.manufacturersGetter;
import com.CalnoNor.adapter.FeaturedProductAdapter;
import com.CalnoNor.model.BannerConfig;
import com.CalnoNor.model.Banner_images;
import com.CalnoNor.model.CategoryOffer;
import com.CalnoNor.model.ExclusivesBanner;
import com.CalnoNor.model.HotDeal;
import com.CalnoNor.model.PopularCategory;
import com.CalnoNor.model.SpecialBannerlist;
import com.CalnoNor.model.manufacturers;
import com.CalnoNor.volley.AppController;
import com.CalnoNor.volley.Const;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.MemoryPolicy;
import com.viewpagerindicator.UnderlinePageIndicator;

import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;

public class MainActivity extends Fragment {

    /**
     * Status value that enables a section; any other status hides that section's container.
     */
    private static final String strEnable = "1";
    /**
     * Static, so the home page response outlives this fragment and is reused by later instances
     * until a constructor call, or a build of it that fails, clears it.
     */
    private static String strHomeScreen ;
    /**
     * Raw manufacturer response, static like strHomeScreen. Nothing in this class clears it, so
     * once filled it is reused by every later instance of this fragment.
     */
    private static String strManufacturer;

    private HListView hlvManufacturer;
    private ViewPager mPager;
    /**
     * Count of slider pages, set in InitSlider; the timer uses it to wrap from the last page back
     * to the first.
     */
    private int NUM_PAGES = 0;
    /**
     * Last page the pager reported as selected; the timer advances from this page, not from its
     * own count.
     */
    private int currentPage = 0;
    private String TAG = MainActivity.class.getSimpleName();
    /**
     * Host activity, used for inflating, strings and fragment switches; set by the two-argument
     * constructor and replaced in onCreateView.
     */
    public NavigationDrawer context;

    /**
     * Created anew on each home-page build; every section method reads from it, so it must exist
     * before any of them runs.
     */
    private HomePageParser parser;

    /**
     * Root of the inflated layout; section methods find their widgets here, so they can only run
     * after onCreateView has assigned it.
     */
    private View v;

    /**
     * Timer behind the automatic slide changes; at most one is kept, and it is cancelled when the
     * view is destroyed.
     */
    private Timer swipeTimer;

    /**
     * Leaves context unset; onCreateView assigns it from getActivity before anything uses it.
     */
    public MainActivity() {
    }

    /**
     * Passing setNull as true drops the cached home page, so the next view build posts a new
     * request. The title is set on the passed activity at once, before the fragment is attached.
     */
    public MainActivity(NavigationDrawer context, boolean setNull) {
        if (setNull)
            strHomeScreen = null;

        Log.d(TAG, "MainActivity");
        this.context = context;
        this.context.setTitle(context.getResources().getString(R.string.app_name));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Overrides any context given to the constructor with the activity this fragment is now
        // attached to.
        context = (NavigationDrawer) getActivity();

        // The local shadows the field and is copied into it, because the section methods read the
        // field.
        View v = inflater.inflate(R.layout.intro, container, false);
        this.v = v;

        hlvManufacturer = (HListView) v.findViewById(R.id.hlv_manufacturer);
        mPager = (ViewPager) v.findViewById(R.id.pager);

        /*Call API*/
        getHomeScreen();
        // Like getHomeScreen, this fills its list at once when its cache holds a non-empty string,
        // and otherwise only when the response arrives, after this method has returned.
        getManufacturer();

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the automatic paging; otherwise the timer keeps posting page changes to a pager
        // whose view is gone.
        if (swipeTimer != null)
            swipeTimer.cancel();
    }

    /**
     * Storing the homepage data
     * */
    private void getHomeScreen() {
        // Null and the empty string both count as having no cache and lead to a request. Any other
        // cached value is parsed right away with no request.
        boolean isNull = false;
        if (strHomeScreen != null) {
            if ((strHomeScreen.equals(""))) {
                isNull = true;
            } else {
                Log.d(TAG, "not Null");
                initHomeScreen();
            }
        } else {
            isNull = true;
        }

        if (isNull) {
            Log.d(TAG, "strHomeScreen : null");
            // Language and currency come from Const, so the response follows the app's current
            // settings.
            RequestParams params = new RequestParams();
            params.put("method", "KanCart.HomeScreen.Get");
            params.put("language", Const.strLanguage);
            params.put("format", "JSON");
            params.put("currency", Const.strCurrencyCode);
            // The handler runs later on response, after onCreateView has already returned the
            // still empty view.
            AppController
                    .getInstance().client.post("http://shop.example/zencartapi/kc_server.php", params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                }

                @Override
                public void onFinish() {
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers,
                                      byte[] response) {
                    // called when response HTTP status is "200 OK"
                    try {
                        // Decodes the body with the platform's default charset.
                        String res = new String(response);
                        // Cached before building; dropped again below if building throws, so
                        // the next build fetches it anew.
                        strHomeScreen = res;
                        initHomeScreen();

                    } catch (Exception e) {
                        e.printStackTrace();
                        strHomeScreen = null;
                        // Parse or build errors end here and show the request-failed message
                        // through ErrorParser.
                        new ErrorParser(context).showTextError(context.getString(R.string.request_failed));
                    }
                }

                // A failed request changes neither the cache nor the views.
                @Override
                public void onFailure(int statusCode, Header[] headers,
                                      byte[] responseBody, Throwable error) {

                }
            });
        } else {
            // Reached only when the cached string was used; initHomeScreen has already run above.
            Log.d(TAG, "strHomeScreen : not null");
        }
    }

    /**
     * Initializing the home-page read data
     * */
    private void initHomeScreen() {
        // Parses the cached string once. The section builders below each read their part from this
        // parser and touch separate containers.
        parser = new HomePageParser(context, strHomeScreen);
        initSpecialBanner();
        InitConfigBanner();
        InitCategoryOffer();
        initPopularCategory();
        InitHotDeal();
        // The slider goes last, so its timer starts only after the other sections have been
        // filled.
        InitSlider();
    }

    /**
     * Special Banner
     * */
    private void initSpecialBanner() {
        SpecialBannerlist specialBanners = parser.getSpecialBannerlist();
         // Only status "1" shows the section. For any other value it is hidden, and its label and
         // list are left as they were.
         if (specialBanners.status.equals(strEnable)) {
            v.findViewById(R.id.llSpecialBanner).setVisibility(View.VISIBLE);

        ListView lvBanner = (ListView) v.findViewById(R.id.lvSpecial);
        TextView tvLabel = (TextView) v.findViewById(R.id.special_label);
        tvLabel.setText(specialBanners.label);
        // With a null exclusives list, the label is shown over an empty list whose height is not
        // recomputed.
        if (specialBanners.exclusives != null) {
            lvBanner.setAdapter(new SpecialBannerAdapter(specialBanners.exclusives));
            // Replaces the list's layout height with the total height of all banner rows.
            getListViewSize(lvBanner);
        }
    }else{
        v.findViewById(R.id.llSpecialBanner).setVisibility(View.GONE);

    }}
    /**
     * Banner Offer
     * */
    private void InitConfigBanner() {


        // Only the first config entry is used. An empty list hides the image, because the
        // emptiness test runs before the status is read.
        final ArrayList<BannerConfig> bannerConfig = parser.getBannerConfig();
        if (!bannerConfig.isEmpty() && bannerConfig.get(0).status.equals(strEnable)) {
            v.findViewById(R.id.imgOffer).setVisibility(View.VISIBLE);

            if (bannerConfig.size() != 0) {

            ImageView imgBannerConfig = (ImageView) v.findViewById(R.id.imgOffer);

                // Memory caching is turned off for both reading and storing, so the image is
                // fetched again on every build. The placeholder shows until it loads.
                AppController.getInstance().picasso.load(bannerConfig.get(0).image).fit().memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).placeholder(R.drawable.logo_first_cat).into(imgBannerConfig);
                imgBannerConfig.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the shop listing for the first config's category id, titled with
                        // the app name.
                        context.setFragment(new ShopActivity(context,bannerConfig.get(0).category_id,null,getResources().getString(R.string.app_name)));
                    }
                });
            }
        }else{
            v.findViewById(R.id.imgOffer).setVisibility(View.GONE);

        }
    }

    /**
     * Category Offer
     * */
    private void InitCategoryOffer() {
        CategoryOffer OfferItems = parser.getCatgoryoffer();
          // Same rule as the special banner: status "1" shows the label and the offer list, and
          // anything else hides the container.
          if (OfferItems.status.equals(strEnable)) {
            v.findViewById(R.id.llCategoryOffer).setVisibility(View.VISIBLE);

        ListView lvOffer = (ListView) v.findViewById(R.id.listOffer);
        TextView tvLabel = (TextView) v.findViewById(R.id.label_offer);
        tvLabel.setText(OfferItems.label);
        if (OfferItems.categoryoffers != null) {
            // Each offer row opens its category when tapped; the list height is then set to fit
            // every row.
            lvOffer.setAdapter(new OfferAdapter(OfferItems.categoryoffers));
            getListViewSize(lvOffer);
        }
        } else{
              v.findViewById(R.id.llCategoryOffer).setVisibility(View.GONE);

          }}

    /**Popular Category*/
    private void initPopularCategory() {

        // Popular categories carry no status flag, so the label is always set and each view is
        // filled whenever its list is non-null.
        PopularCategory OfferItems = parser.getPopularCategories();

        ListView lvPopulatCategory = (ListView)

                v.findViewById(R.id.popoulat_category_list);

        GridView gvpopulatCategory = (GridView)

                v.findViewById(R.id.popoulat_category_grid);

        TextView tvLabel = (TextView) v.findViewById(R.id.popoulat_category_label);

        tvLabel.setText(OfferItems.label);


        if (OfferItems.popular_categories_list != null) {

            // One adapter class serves both views; false selects the list row layout and its
            // placeholder.
            lvPopulatCategory.setAdapter(new PopularCategoryAdapter(OfferItems.popular_categories_list, false));
            getListViewSize(lvPopulatCategory);

        }

        if (OfferItems.popular_categories_grid != null) {

            gvpopulatCategory.setAdapter(new PopularCategoryAdapter(OfferItems.popular_categories_grid, true));
            // The grid height comes from getGridViewSize, which counts one height per pair of
            // items.
            getGridViewSize(gvpopulatCategory);

        }


    }

    /**
     * HOT DEALS
     */
    private void InitHotDeal() {


        HotDeal HDeal = parser.getHotDeal();

         // Status "1" shows the hot-deal row; any other value hides it.
         if (HDeal.status.equals(strEnable)) {
            v.findViewById(R.id.llHotDeal).setVisibility(View.VISIBLE);

        TextView tvLabel = (TextView) v.findViewById(R.id.hot_deals_label);
        // The label is fixed English text and does not come from the response.
        tvLabel.setText("Hot Deals");
        HListView hlvRecent = (HListView) v.findViewById(R.id.list_hot_deals);
        if (HDeal.products != null) {
            // Product cards are built by FeaturedProductAdapter with the host activity.
            hlvRecent.setAdapter(new FeaturedProductAdapter(context, HDeal.products));

        }
        }else{
            v.findViewById(R.id.llHotDeal).setVisibility(View.GONE);

        }}


    /**
     * Method for Setting the Height of the ListView dynamically.
     */
    private static void getListViewSize(ListView myListView) {
        // Computes the height by building every row through the adapter, measuring each one, and
        // adding one divider between each pair of rows. Without an adapter the height is left
        // unchanged.
        ListAdapter myListAdapter = myListView.getAdapter();
        if (myListAdapter == null) {
            return;
        }
        // measure every item to get the final size
        int totalHeight = 0;
        int size = myListAdapter.getCount();
        for (int i = 0; i < size; i++) {
            View listItem = myListAdapter.getView(i, null,myListView);
            // A spec of 0 is UNSPECIFIED with size 0, so each row reports its natural height
            // without a width constraint.
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = myListView.getLayoutParams();
        // Example: 3 rows of 100 px with a divider of 2 px gives 300 + 2 × 2 = 304 px.
        params.height = totalHeight + (myListView.getDividerHeight() * (size - 1));
        myListView.setLayoutParams(params);
    }

    /**
     * Sets the grid's height from the heights of items at even positions, one per row of two, plus
     * 10 px between rows. Without an adapter nothing changes.
     */
    public void getGridViewSize(GridView myListView) {
        ListAdapter myListAdapter = myListView.getAdapter();
        if (myListAdapter == null) {
            // pre-condition
            return;
        }

        Log.i("getGridViewSize", "size : " + myListAdapter.getCount());

        int totalHeight = 0;
        int rowcount = 0;
        for (int size = 0; size < myListAdapter.getCount(); size++) {
            View listItem = myListAdapter.getView(size, null, myListView);
            listItem.measure(0, 0);
            // An even index starts a new row of two, and its height stands for the whole row. Odd
            // items are measured but not added.
            if (size % 2 == 0) {
                rowcount++;
                totalHeight += listItem.getMeasuredHeight();
                Log.i("getGridViewSize", "Total Height : " + totalHeight);
            }
        }

        ViewGroup.LayoutParams params = myListView.getLayoutParams();
        // Example: 5 items of 120 px count positions 0, 2 and 4, giving 3 rows and 360 + 10 × 2 =
        // 380 px.
        params.height = totalHeight + (10 * (rowcount - 1));
        myListView.setLayoutParams(params);

        Log.i("height of GRiditem:", String.valueOf(totalHeight));
    }

    /**
     * Initializing the View-pager images.
     * */
    private void InitSlider() {
        ArrayList<Banner_images> SlideShow_Images = parser.getBannerImages();

        SlideAdapter mAdapter = new SlideAdapter(SlideShow_Images);
        // The page count is stored before the timer starts, because the timer's wrap test reads
        // it.
        NUM_PAGES = SlideShow_Images.size();
        mPager.setAdapter(mAdapter);
        // Sets the offscreen limit to the page count, so every page stays created once built.
        mPager.setOffscreenPageLimit(SlideShow_Images.size());
        UnderlinePageIndicator mIndicator = (UnderlinePageIndicator) v
                .findViewById(R.id.indicator);
        mIndicator.setViewPager(mPager);
        // Each call starts another timer, stopping the one before.
        startTimerForSlides();

        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int arg0) {
                // Keeps currentPage in step with manual swipes, so the next timed step continues
                // from the page the user left.
                currentPage = arg0;
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });
    }

    /**Manufacturer getter*/
    private void getManufacturer() {
        // Same cache rule as getHomeScreen: null or empty posts a request, and any other value is
        // parsed at once.
        boolean isNull = false;
        if (strManufacturer != null) {
            if ((strManufacturer.equals(""))) {
                isNull = true;
            } else {
                initManufacturer();
            }
        } else {
            isNull = true;
        }

        if (isNull) {
            RequestParams params = new RequestParams();
            params.put("method", "KanCart.Manufacturer.Get");
            params.put("language", Const.strLanguage);
            params.put("format", "JSON");
            params.put("currency", Const.strCurrencyCode);
            AppController
                    .getInstance().client
                    .post("http://shop.example/zencartapi/kc_server.php", params, new AsyncHttpResponseHandler() {
                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onFinish() {
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers,
                                              byte[] response) {
                            // called when response HTTP status is "200 OK"
                            try {
                                String res = new String(response);
                                // Cached before parsing. Unlike the home page, a throw while
                                // building leaves this string cached, and later instances reuse
                                // it.
                                strManufacturer = res;
                                initManufacturer();

                            } catch (Exception e) {
                                // Errors here are only printed; no message is shown and the list
                                // stays empty.
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                              byte[] responseBody, Throwable error) {

                        }
                    });
        }
    }
    private void initManufacturer() {

        // Parses the cached string into manufacturer entries; the adapter reads each entry's
        // image, id and name.
        manufacturersGetter mgetter = new manufacturersGetter();
        ArrayList<manufacturers> manufacturer = mgetter.getManufacturers(strManufacturer);

        ManufacturerAdapter adapter = new ManufacturerAdapter(manufacturer);
        hlvManufacturer.setAdapter(adapter);
    }

    /**
     * Horizontal thumbnail strip of manufacturers; tapping one opens that manufacturer's latest
     * products.
     */
    public class ManufacturerAdapter extends BaseAdapter {

        ArrayList<manufacturers> item = new ArrayList<manufacturers>();

        public ManufacturerAdapter(ArrayList<manufacturers> imgs) {
            item = imgs;

        }

        @Override
        public int getCount() {
            return item.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Index of the last tapped thumbnail; it starts at 0, so the first thumbnail is
         * highlighted until another is tapped.
         */
        private int selectedItem;

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflates a new view on every call and never reuses convertView.
            View v = inflater.inflate(R.layout.single_thumbnail_color_item, null, false);

            ImageView image = (ImageView) v.findViewById(R.id.ivSingleThumbNail_image);

            String image_name =  item.get(position).manufacturers_image;
            // A null image name shows the launcher icon instead of a download.
            if (image_name != null) {

                AppController.getInstance().picasso.load(image_name).fit().memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).placeholder(R.drawable.logo1).into(image);

            } else {
                image.setImageResource(R.drawable.ic_launcher);
            }

            // selectedItem changes only in the click handler, which does not refresh the list, so
            // the highlight appears only on views built afterwards.
            if (position == selectedItem) {
                image.setBackgroundResource(R.drawable.list_selector_thumbnail);
            }

            image.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    selectedItem = position;
                    // Opens the latest-products fragment for this manufacturer's id and name.
                    Fragment frgment = new LatestProductsActivity(context, item.get(position).manufacturers_id, item.get(position).manufacturers_name);
                    context.setFragment(frgment);
                }
            });
            return v;
        }
    }

    /**
     * The Handler binds to the calling thread, which is the main thread here. The timer's
     * background thread only posts Update, so the pager is moved on that thread. The first step
     * comes after 5000 ms, then every 5000 ms.
     */
    public void startTimerForSlides() {
        final Handler handler = new Handler();
        final Runnable Update = new Runnable() {
            @Override
            public void run() {
                // Example: with 4 pages, page 3 wraps to 0; any other page moves to the next one.
                if (currentPage == NUM_PAGES - 1) {
                    mPager.setCurrentItem(0, true);
                } else {
                    mPager.setCurrentItem(currentPage + 1, true);
                }
            }
        };

        // Cancels the previous timer so two timers never step the pager at once.
        if (swipeTimer != null)
            swipeTimer.cancel();
        swipeTimer = new Timer();
        swipeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(Update);
            }
        }, 5000, 5000);
    }

    private class SlideAdapter extends PagerAdapter {

        ArrayList<Banner_images> banners;

        public SlideAdapter(ArrayList<Banner_images> banners) {
            this.banners = banners;
        }

        @Override
        public int getCount() {
            // The page count comes straight from the banner list passed in.
            return banners.size();
        }

        @Override
        public float getPageWidth(int position) {
            // Each page fills the pager's full width.
            return 1f;
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            // The page key is the inflated view itself, since instantiateItem returns it.
            return view.equals(obj);
        }

        @Override
        public CharSequence getPageTitle(final int position) {
            return "";
        }

        @Override
        public Object instantiateItem(View container, final int position) {

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.intro_single_slide_2, null,
                    false);
            ImageView image = (ImageView) (v.findViewById(R.id.ivImageSlide));
            String image_name = banners.get(position).image;
            // A click listener is attached only when the slide has an image. It opens the shop
            // with the banner's link as the category and its title as the heading.
            if (image_name != null) {

                AppController.getInstance().picasso.load(image_name).fit().memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).placeholder(R.drawable.logo1).into(image);

                image.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        context.setFragment(new ShopActivity(context,
                                banners.get(position).link, null, banners.get(
                                position).title));

                    }
                });

            }
            ((ViewPager) container).addView(v, 0);
            return v;
        }

        /**
         * Removes the view that instantiateItem returned for this page.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {

            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public void finishUpdate(View container) {

        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {

        }

        /**
         * No pager state is saved, and restoreState does nothing, so pages are rebuilt from the
         * banner list.
         */
        @Override
        public Parcelable saveState() {

            return null;
        }

        @Override
        public void startUpdate(View container) {

        }
    }

    /**
     * Rows for category offers; each row shows a title and an image and opens its category when
     * tapped.
     */
    private class OfferAdapter extends BaseAdapter {

        ArrayList<Offer> items;

        public OfferAdapter(ArrayList<Offer> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.single_offer_layout, null, false);
            TextView tvOffer = (TextView) v
                    .findViewById(R.id.tv_offer);
            tvOffer.setText(items.get(position).title);
            String strImg = items.get(position).image;
            final ImageView imgOffer = (ImageView) v
                    .findViewById(R.id.img_offer);
            // An empty image string skips the download and keeps the layout's own image.
            if (!strImg.equals("")) {


                AppController.getInstance().picasso.load(strImg).fit().memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).placeholder(R.drawable.logo1).into(imgOffer);

            }
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The offer's cat_id selects the shop category, and its name becomes the
                    // title.
                    context.setFragment(new ShopActivity(context,  items.get(position).cat_id, null,items.get(position).name));
                }
            });

            return v;
        }
    }

    /**
     * Class for Popular Categories
     */
    private class PopularCategoryAdapter extends BaseAdapter {

        /**
         * Popular-category entries, shown either as list rows or as grid cells.
         */
        private ArrayList<Offer> items;

        /**
         * Picks the row layout and the image placeholder for every item this adapter builds.
         */
        private boolean isGrid;


        public PopularCategoryAdapter(ArrayList<Offer> items, boolean isGrid) {

            this.isGrid = isGrid;

            this.items = items;

        }


        @Override
        public int getCount() {
            return items.size();
        }


        @Override
        public Object getItem(int position) {
            return null;
        }


        @Override
        public long getItemId(int position) {
            return 0;
        }


        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View v;

            if (isGrid) {

                v = inflater.inflate(R.layout.single_popularcategory_layout_grid, null, false);

            } else {

                v = inflater.inflate(R.layout.single_popularcategory_layout_list, null, false);

            }


            TextView tvOffer = (TextView) v.findViewById(R.id.tv_offer);

            tvOffer.setText(items.get(position).name);

            String strImg = items.get(position).image;

            final ImageView imgOffer = (ImageView) v.findViewById(R.id.img_offer);

            // An empty image string keeps the layout's image and leaves its scale type unchanged.
            if (!strImg.equals("")) {

                if (isGrid) {

                    AppController.getInstance().picasso.load(strImg)

                            .fit()

                            .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)

                            .placeholder(R.drawable.logo1)

                            .into(imgOffer);

                } else {

                    AppController.getInstance().picasso.load(strImg)

                            .fit()

                            .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)

                            .placeholder(R.drawable.logo_first_cat)

                            .into(imgOffer);

                }

                // Set only when an image is loaded; stretches it to the view's bounds regardless
                // of aspect ratio.
                imgOffer.setScaleType(ImageView.ScaleType.FIT_XY);

            }
            v.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Opens the shop for the category's cat_id, titled with its name.
                    context.setFragment(new ShopActivity(context, items.get(position).cat_id, null,
                            items.get(position).name));
                }
            });

            return v;
        }
    }

    /**
     * Adapter for Special Banners
     */
    private class SpecialBannerAdapter extends BaseAdapter {

        /**
         * Special banner entries; each row is one image that opens a category.
         */
        ArrayList<ExclusivesBanner> banners;

        public SpecialBannerAdapter(ArrayList<ExclusivesBanner> banners) {
            this.banners = banners;
        }

        @Override
        public int getCount() {
            return banners.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.single_special_banner, null, false);
            String strImg = banners.get(position).image;
            final ImageView imgOffer = (ImageView) v
                    .findViewById(R.id.imgSpecialBanner);
            // An empty image string skips the download and keeps the layout's image.
            if (!strImg.equals("")) {
                AppController.getInstance().picasso.load(strImg).fit()
                        .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).placeholder(R.drawable.logo_first_cat).into(imgOffer);

            }
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the banner's category with a null title.
                    context.setFragment(new ShopActivity(context,
                            banners.get(position).cat_id, null, null));
                }
            });

            return v;
        }
    }

}
