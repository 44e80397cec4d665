/*
 * Shows a manufacturer's products, fetched from the store's web API, as a scrollable list that can
 * switch between one product per row and two per row. onCreateView posts a request with the
 * manufacturer id and the language and currency from Const. On success the response is parsed into
 * Item objects and handed to ShopItemsAdapter, which builds each row. The layout mode lives in the
 * static Const.VIEW_TYPE: the header toggle flips it, and the adapter reads it on every getCount
 * and getView call, so both always agree on the current mode. Tapping a product opens
 * SingleProductDrawerActivity with that item's id and title.
 */
package com.CalnoNor;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.CalnoNor.JSONParser.ErrorParser;
import com.CalnoNor.JSONParser.ItemsInitiator;
import com.CalnoNor.model.Item;
import com.CalnoNor.volley.AppController;
import com.CalnoNor.volley.Const;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.MemoryPolicy;

import java.util.ArrayList;

import org.apache.http.Header;

public class LatestProductsActivity extends Fragment {

    private String TAG = LatestProductsActivity.class.getSimpleName();

    /**
     * Host activity. The constructor sets it and onCreateView resets it from getActivity; the
     * adapter uses it to inflate rows, load fonts and build product intents.
     */
    public NavigationDrawer context;
    private ProgressDialog pDialog;
    private ListView lvShopItems;
    private ShopItemsAdapter shopItemsAdapter;

    private LinearLayout LLViewType;
    private LinearLayout LLHeaderOption;
    private ImageView IVViewType;
    private String manufacturerID;

    public LatestProductsActivity() {
    }

    /**
     * The manufacturer id is stored in the argument bundle as well as the field. A fragment that
     * the system recreates goes through the empty constructor, and onCreateView then reads the id
     * back from the arguments. The activity title is set here, at construction time.
     */
    public LatestProductsActivity(NavigationDrawer context, String manufacturerID, String name) {
        this.context = context;
        this.manufacturerID = manufacturerID;
        Bundle args = new Bundle();
        args.putString("manufacturerID", manufacturerID);
        setArguments(args);

        context.setTitle(name);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both values are re-read here so they are valid even when the fragment was rebuilt
        // through the no-argument constructor.
        context = (NavigationDrawer) getActivity();
        manufacturerID = getArguments().getString("manufacturerID");

        View v = inflater.inflate(R.layout.shop, container, false);

        // This dialog cannot be cancelled. The request's onStart shows it and onFinish dismisses
        // it, so input is blocked while the items load.
        pDialog = new ProgressDialog(context);
        pDialog.setMessage(getResources().getString(R.string.loading));
        pDialog.setCancelable(false);

        lvShopItems = (ListView) v.findViewById(R.id.lvShopItems);
        // The empty view shows until an adapter with at least one row is set, and it stays visible
        // if loading fails.
        lvShopItems.setEmptyView(v.findViewById(R.id.empty));
        LLViewType = (LinearLayout) v.findViewById(R.id.ll_view_type);
        LLHeaderOption = (LinearLayout) v.findViewById(R.id.ll_header_option);
        IVViewType = (ImageView) v.findViewById(R.id.iv_view_type);


        // The header gets a fixed height of 70 and a top margin of 20. These two values add up to
        // the 90 top padding that getView gives the first row.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, 70);
        layoutParams.setMargins(30, 20, 34, 0);
        LLHeaderOption.setLayoutParams(layoutParams);
        // The icon reflects the stored mode. A value other than 0 or 1 leaves the layout's default
        // image in place.
        if (Const.VIEW_TYPE == 0)
            IVViewType.setImageResource(R.drawable.listview);
        else if (Const.VIEW_TYPE == 1)
            IVViewType.setImageResource(R.drawable.gridview);

        RequestParams params = new RequestParams();
        params.put("method", "KanCart.Items.Get");
        // The category is sent empty, so manufacturers_id is the only filter value this request
        // carries.
        params.put("cid", "");
        params.put("language", Const.strLanguage);
        params.put("format", "JSON");
        params.put("currency", Const.strCurrencyCode);
        params.put("client", "mobilesite");
        params.put("manufacturers_id", manufacturerID);

        Log.d(TAG, "here1");
        // The response handler runs onStart, then onSuccess or onFailure, then onFinish. The
        // dialog is therefore shown once and dismissed whichever way the request ends.
        AppController.getInstance().client.post("http://store.example/calnonor/zenapp/zencartapi/kc_server.php", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                pDialog.show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // A parse error is only printed. No adapter is set in that case, so the empty view
                // stays on screen.
                try {
                    String res = new String(response);
                    ItemsInitiator itemInit = new ItemsInitiator(context);
                    ArrayList<Item> items = itemInit.getItems(res);
                    // A new adapter is built for each response. It replaces any earlier one on the
                    // list.
                    shopItemsAdapter = new ShopItemsAdapter(items);
                    lvShopItems.setAdapter(shopItemsAdapter);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // Network and HTTP errors show the generic request_failed message, and the list
                // stays empty.
                new ErrorParser(context).showTextError(context.getString(R.string.request_failed));
            }

            @Override
            public void onFinish() {
                pDialog.dismiss();
            }
        });

        LLViewType.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Flips Const.VIEW_TYPE between 0 and 1; any value other than 0 becomes 0. The
                // mode is kept in Const rather than in this fragment, so it outlives this view.
                if (Const.VIEW_TYPE == 0) {
                    Const.VIEW_TYPE = 1;
                    IVViewType.setImageResource(R.drawable.gridview);
                } else {
                    Const.VIEW_TYPE = 0;
                    IVViewType.setImageResource(R.drawable.listview);
                }

                // The adapter only exists once the items have loaded
                if (shopItemsAdapter != null)
                    shopItemsAdapter.notifyDataSetChanged();
            }
        });

        lvShopItems.setOnScrollListener(new AbsListView.OnScrollListener() {

            // Starts at 0, so the first scroll past the top row hides the header.
            private int mLastFirstVisibleItem;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // When the first visible position is unchanged, the header is left as it is.
                // Scrolling within one row therefore does not toggle it.
                final int currentFirstVisibleItem = lvShopItems.getFirstVisiblePosition();

                // Hide the header while scrolling down, show it again when scrolling up
                if (currentFirstVisibleItem > mLastFirstVisibleItem) {
                    LLHeaderOption.setVisibility(View.GONE);
                } else if (currentFirstVisibleItem < mLastFirstVisibleItem) {
                    LLHeaderOption.setVisibility(View.VISIBLE);
                }

                mLastFirstVisibleItem = currentFirstVisibleItem;

            }
        });

        return v;
    }

    /**
     * Adapter over the loaded items. It inflates a fresh row view on every getView call and
     * ignores convertView, so nothing from a previous row carries over, such as a visible
     * struck-through price.
     */
    public class ShopItemsAdapter extends BaseAdapter {

        ArrayList<Item> items;
        Typeface font;
        Typeface font_light;

        public ShopItemsAdapter(ArrayList<Item> items) {
            this.items = items;

            // The typefaces are loaded once per adapter from the app's assets rather than once per
            // row.
            font = Typeface.createFromAsset(context.getAssets(), "fonts/HelveticaNeueLTPro-Roman.otf");
            font_light = Typeface.createFromAsset(context.getAssets(), "fonts/HelveticaNeueLTPro-Lt.otf");
        }

        /**
         * Defers to BaseAdapter, which reports empty when getCount returns 0. This lets the list
         * fall back to its empty view.
         */
        @Override
        public boolean isEmpty() {
            return super.isEmpty();
        }

        @Override
        public int getCount() {
            // In grid mode each row shows two items
            if (Const.VIEW_TYPE == 0) {
                // In mode 0 the row count rounds up: 5 items give 5/2+1 = 3 rows, and 4 items give
                // 2. Mode 1 has one row per item. Any other mode reports 0 rows, so getView is
                // never asked for it.
                if (items.size() % 2 == 1)
                    return items.size() / 2 + 1;
                else
                    return items.size() / 2;
            } else if (Const.VIEW_TYPE == 1) {
                return items.size();
            } else
                return 0;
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
            // Mode 0 builds paired rows and mode 1 builds single rows. The first row gets 90 top
            // padding, equal to the header's 70 height plus its 20 top margin set in onCreateView.
            // Other rows keep the layout's padding.
            View v = null;
            if (Const.VIEW_TYPE == 0) {
                v = getGridView(position, convertView, parent);
                if (position == 0) {
                    v.setPadding(0, 90, 0, 10);
                }
            } else if (Const.VIEW_TYPE == 1) {
                v = getListView(position, convertView, parent);
                if (position == 0) {
                    v.setPadding(0, 90, 0, 10);
                }
            }
            return v;
        }

        private View getGridView(final int position, View convertView, ViewGroup parent) {
            // Row position p shows items 2p and 2p+1; for example, row 1 shows items 2 and 3.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.shop_single_item_gridview, null, false);

            LinearLayout llSingleItemCol1 = (LinearLayout) v.findViewById(R.id.llsingle_item_col1);
            ImageView ivImage1 = (ImageView) v.findViewById(R.id.ivshop_single_image1);
            TextView tvName1 = (TextView) v.findViewById(R.id.tvshop_single_name1);
            TextView tvPrice1 = (TextView) v.findViewById(R.id.tvshop_single_price1);
            TextView tvPrice1Special = (TextView) v.findViewById(R.id.tvshop_single_price1_special);
            RatingBar rbRate1 = (RatingBar) v.findViewById(R.id.rbshop_single_rate1);

            LinearLayout llSingleItemCol2 = (LinearLayout) v.findViewById(R.id.llsingle_item_col2);
            ImageView ivImage2 = (ImageView) v.findViewById(R.id.ivshop_single_image2);
            TextView tvName2 = (TextView) v.findViewById(R.id.tvshop_single_name2);
            TextView tvPrice2 = (TextView) v.findViewById(R.id.tvshop_single_price2);
            TextView tvPrice2Special = (TextView) v.findViewById(R.id.tvshop_single_price2_special);
            RatingBar rbRate2 = (RatingBar) v.findViewById(R.id.rbshop_single_rate2);

            tvName1.setTypeface(font);
            tvName2.setTypeface(font);

            tvPrice1.setTypeface(font);
            tvPrice2.setTypeface(font);


            llSingleItemCol1.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, SingleProductDrawerActivity.class);
                    // The index position*2 is recomputed at click time from the captured row
                    // position, against the adapter's items list.
                    intent.putExtra("item_id", items.get(position * 2).item_id);
                    intent.putExtra("item_name", items.get(position * 2).item_title);
                    startActivity(intent);
                }
            });

            String name = items.get(position * 2).item_title;
            tvName1.setText(name);
            tvPrice1.setText(Html.fromHtml(Const.strCurrency + Const.format.format(items.get(position * 2).price)));
            rbRate1.setRating(items.get(position * 2).rating_score);
            String image_name1 = items.get(position * 2).thumbnail_pic_url;

            // When price and original_price differ, the original price is also shown, struck
            // through, in the special text view, which is otherwise left as the layout sets it.
            if (items.get(position * 2).price != items.get(position * 2).original_price) {
                tvPrice1Special.setPaintFlags(tvPrice1Special.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                tvPrice1Special.setVisibility(View.VISIBLE);
                tvPrice1Special.setText(Html.fromHtml(Const.strCurrency + Const.format.format(items.get(position * 2).original_price)));
            }

            // Picasso loads the thumbnail sized to fit the image view, with the logo as a
            // placeholder. It neither reads nor writes Picasso's memory cache. A null URL leaves
            // the layout's image in place.
            if (image_name1 != null) {
                AppController.getInstance().picasso.load(image_name1).memoryPolicy(
                        MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).fit().placeholder(R.drawable.logo1).into(ivImage1);
            }
            // The second column is filled only when item 2p+1 exists. With 5 items, row 2 gives
            // 2*2+1 = 5, which equals the size, so this block is skipped.
            if (((position * 2 + 1)) != items.size()) {
                name = items.get(position * 2 + 1).item_title;
                tvName2.setText(name);
                tvPrice2.setText(Html.fromHtml(Const.strCurrency + Const.format.format(items.get(position * 2 + 1).price)));
                rbRate2.setRating(items.get(position * 2 + 1).rating_score);
                String image_name2 = items.get(position * 2 + 1).thumbnail_pic_url;
                if (items.get(position * 2 + 1).original_price != items.get(position * 2 + 1).price) {
                    tvPrice2Special.setPaintFlags(tvPrice2Special.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    tvPrice2Special.setVisibility(View.VISIBLE);
                    tvPrice2Special.setText(Html.fromHtml(Const.strCurrency + Const.format.format(items.get(position * 2 + 1).original_price)));
                }

                if (image_name2 != null) {
                    AppController.getInstance().picasso.load(image_name2).memoryPolicy(
                            MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).fit().placeholder(R.drawable.logo1).into(ivImage2);
                }

                llSingleItemCol2.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(context, SingleProductDrawerActivity.class);
                        intent.putExtra("item_id", items.get(position * 2 + 1).item_id);
                        intent.putExtra("item_name", items.get(position * 2 + 1).item_title);
                        startActivity(intent);
                    }
                });
            }
            // For an odd item count, the last row hides its second column. With 5 items that row
            // is 5/2 = 2. INVISIBLE keeps the column's space in the layout.
            if (position == items.size() / 2 && (items.size() % 2) == 1)
                llSingleItemCol2.setVisibility(View.INVISIBLE);
            return v;
        }

        /**
         * Builds a one-item row for mode 1, indexed directly by position. It uses the same name,
         * price, strike-through and image handling as the first column of a paired row.
         */
        private View getListView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.shop_single_item_listview, null, false);

            LinearLayout llSingleItemCol1 = (LinearLayout) v.findViewById(R.id.llsingle_item_col1);
            ImageView ivImage1 = (ImageView) v.findViewById(R.id.ivshop_single_image1);
            TextView tvName1 = (TextView) v.findViewById(R.id.tvshop_single_name1);
            TextView tvPrice1 = (TextView) v.findViewById(R.id.tvshop_single_price1);
            TextView tvPrice1Special = (TextView) v.findViewById(R.id.tvshop_single_price1_special);
            RatingBar rbRate1 = (RatingBar) v.findViewById(R.id.rbshop_single_rate1);

            tvName1.setTypeface(font);
            tvPrice1.setTypeface(font);

            llSingleItemCol1.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, SingleProductDrawerActivity.class);
                    intent.putExtra("item_id", items.get(position).item_id);
                    intent.putExtra("item_name", items.get(position).item_title);
                    startActivity(intent);
                }
            });

            String name = items.get(position).item_title;
            tvName1.setText(name);
            tvPrice1.setText(Html.fromHtml(Const.strCurrency + Const.format.format(items.get(position).price)));
            rbRate1.setRating(items.get(position).rating_score);
            String image_name1 = items.get(position).thumbnail_pic_url;

            if (items.get(position).original_price != items.get(position).price) {
                tvPrice1Special.setPaintFlags(tvPrice1Special.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                tvPrice1Special.setVisibility(View.VISIBLE);
                tvPrice1Special.setText(Html.fromHtml(Const.strCurrency + Const.format.format(items.get(position).original_price)));
            }
            if (image_name1 != null) {
                AppController.getInstance().picasso.load(image_name1).memoryPolicy(
                        MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).fit().placeholder(R.drawable.logo1).into(ivImage1);
            }

            return v;
        }
    }

}
