/*
 * Shows shop items matching a search query delivered by a search intent. onCreate reads the query
 * from the launch intent, styles the header, and posts one item request with the query and the
 * current language and currency from Const. ItemsInitiator turns the response text into Item
 * objects, which are bound to ShopItemsAdapter. The adapter lays out two results per row and opens
 * the product screen for whichever column is tapped. The progress dialog is visible from the
 * request's onStart to its onFinish.
 */
package com.CalnoNor;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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

public class SearchActivity extends ActionBarActivity {

    ListView lvShopItems;
    /**
     * Filled by handleIntent only for ACTION_SEARCH intents, and for any other action it stays
     * null.
     */
    String query;
    private ProgressDialog pDialog;
    static String TAG = SearchActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search);
        // Must run before the header text and the request parameters are set below, because both
        // read query.
        handleIntent(getIntent());
        pDialog = new ProgressDialog(this);
        pDialog.setMessage(getResources().getString(R.string.loading));
        pDialog.setCancelable(false);

        // The title view has no public constant id, so its id is looked up by name in the platform
        // package at runtime.
        int titleId = getResources().getIdentifier("action_bar_title", "id",
                "android");
        TextView tvTitle = (TextView) findViewById(titleId);

        tvTitle.setTextColor(Color.parseColor("#4E6A9F"));
        getActionBar().setBackgroundDrawable(
                new ColorDrawable(Color.parseColor("#ffffff")));
        // Runs after handleIntent, so this replaces the query title set there.
        getActionBar().setTitle("Search");
        Typeface font_italic = Typeface.createFromAsset(getAssets(),
                "fonts/HelveticaNeueLTPro-It.otf");
        TextView tvSearchText = (TextView) findViewById(R.id.tvSearch_querry);
        tvSearchText.setText(query);
        tvSearchText.setTypeface(font_italic);

        lvShopItems = (ListView) findViewById(R.id.lvShopItems);

        // Only exceptions thrown while building or sending the request are caught here. They are
        // logged, and the screen stays without results.
        try {

            RequestParams params = new RequestParams();
            params.put("method", "KanCart.Items.Get");
            // Language and currency come from Const, so results follow the choices saved by the
            // Preference screen.
            params.put("language", Const.strLanguage);
            params.put("format", "JSON");
            params.put("currency", Const.strCurrencyCode);
            params.put("client", "mobilesite");
            params.put("query", query);
            params.put("search_in_description", "1");
            Log.d(TAG, "here1");
            AppController.getInstance().client
                    .post("https://shop.example/api/kc_server.php", params,
                            new AsyncHttpResponseHandler() {
                                // A failed request shows a message, and onFinish closes the
                                // progress dialog. No adapter is set, so the list stays empty.
                                @Override
                                public void onFailure(int statusCode,
                                                      Header[] headers, byte[] responseBody,
                                                      Throwable error) {
                                    new ErrorParser(SearchActivity.this).showTextError(getString(R.string.request_failed));
                                }

                                @Override
                                public void onSuccess(int statusCode,
                                                      Header[] headers, byte[] response) {
                                    try {
                                        String res = new String(response);
                                        Log.d(TAG, "Search Response " + res);

                                        // ItemsInitiator parses the whole response text. If
                                        // parsing or adapter creation throws, the exception is
                                        // only printed and no adapter is set.
                                        ArrayList<Item> items = new ItemsInitiator(
                                                SearchActivity.this).getItems(res);
                                        lvShopItems
                                                .setAdapter(new ShopItemsAdapter(
                                                        SearchActivity.this,
                                                        items));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onStart() {
                                    pDialog.show();
                                }

                                public void onFinish() {
                                    pDialog.dismiss();
                                }

                            });

        } catch (Exception e) {
            Log.d(TAG, "Error" + e.toString());
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {

        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            query = intent.getStringExtra(SearchManager.QUERY);
            getActionBar().setTitle(query);
        }
    }

    /**
     * Each instance loads both typefaces from assets once in its constructor, not once per row.
     */
    public class ShopItemsAdapter extends BaseAdapter {
        Context context;
        ArrayList<Item> items;
        Typeface font, font_light;

        public ShopItemsAdapter(Context c, ArrayList<Item> items) {
            context = c;
            this.items = items;

            font = Typeface.createFromAsset(context.getAssets(),
                    "fonts/HelveticaNeueLTPro-Roman.otf");
            font_light = Typeface.createFromAsset(context.getAssets(),
                    "fonts/HelveticaNeueLTPro-Lt.otf");
        }

        // Two items are shown per row.
        @Override
        public int getCount() {
            // Rounds up: 5 items give 5/2+1 = 3 rows, 4 items give 4/2 = 2 rows, and an empty list
            // gives 0.
            return items.size() % 2 == 1 ? items.size() / 2 + 1
                    : items.size() / 2;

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
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated for every call, so the strike-through flag and visibility
            // changes below never leak from one row into another.
            View v = inflater.inflate(R.layout.shop_single_item_gridview, null,
                    false);
            LinearLayout llSingleItemCol1 = (LinearLayout) v
                    .findViewById(R.id.llsingle_item_col1);
            final ImageView ivImage1 = (ImageView) v
                    .findViewById(R.id.ivshop_single_image1);
            final TextView tvName1 = (TextView) v
                    .findViewById(R.id.tvshop_single_name1);
            final TextView tvPrice1 = (TextView) v
                    .findViewById(R.id.tvshop_single_price1);
            final TextView tvPrice1Special = (TextView) v
                    .findViewById(R.id.tvshop_single_price1_special);
            RatingBar rbRate1 = (RatingBar) v
                    .findViewById(R.id.rbshop_single_rate1);
            LinearLayout llSingleItemCol2 = (LinearLayout) v
                    .findViewById(R.id.llsingle_item_col2);
            final ImageView ivImage2 = (ImageView) v
                    .findViewById(R.id.ivshop_single_image2);
            final TextView tvName2 = (TextView) v
                    .findViewById(R.id.tvshop_single_name2);
            final TextView tvPrice2 = (TextView) v
                    .findViewById(R.id.tvshop_single_price2);
            final TextView tvPrice2Special = (TextView) v
                    .findViewById(R.id.tvshop_single_price2_special);
            RatingBar rbRate2 = (RatingBar) v
                    .findViewById(R.id.rbshop_single_rate2);

            tvName1.setTypeface(font);
            tvName2.setTypeface(font);
            tvPrice1.setTypeface(font);
            tvPrice2.setTypeface(font);

            llSingleItemCol1.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context,
                            SingleProductDrawerActivity.class);
                    // Row position maps to item indexes position*2 and position*2+1, so row 2
                    // shows items 4 and 5.
                    intent.putExtra("item_id", items.get(position * 2).item_id);
                    intent.putExtra("item_name",
                            items.get(position * 2).item_title);
                    startActivity(intent);
                }

            });
            String name = items.get(position * 2).item_title;
            tvName1.setText(name);
            // Const.strCurrency may be an HTML entity, so the symbol plus the value formatted by
            // Const.format goes through Html.fromHtml.
            tvPrice1.setText(Html.fromHtml(Const.strCurrency
                    + Const.format.format(items.get(position * 2).price)));
            rbRate1.setRating(items.get(position * 2).rating_score);

            String image_name1 = items.get(position * 2).thumbnail_pic_url;

            // When price and original_price differ, the original price is shown struck through.
            // The flag is OR'd in so the view's other paint flags are kept.
            if (items.get(position * 2).price != items.get(position * 2).original_price) {
                tvPrice1Special.setPaintFlags(tvPrice1Special.getPaintFlags()
                        | Paint.STRIKE_THRU_TEXT_FLAG);
                tvPrice1Special.setVisibility(View.VISIBLE);
                tvPrice1Special.setText(Html.fromHtml(Const.strCurrency
                        + Const.format.format(items.get(position * 2).original_price)));
            }

            // A null URL leaves the image the layout gives. Otherwise Picasso fits the image to
            // the view, shows the placeholder while loading, and neither reads from nor stores
            // into its memory cache.
            if (image_name1 != null) {
                AppController.getInstance().picasso.load(image_name1).fit()
                        .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                        .placeholder(R.drawable.logo1).into(ivImage1);
            }

            // The second column is filled only when a second item exists. With 5 items, row 2
            // gives index 5, which equals the size, so it is skipped.
            if ((position * 2) + 1 != items.size()) {
                Log.d(TAG, "size :" + items.size());

                name = items.get(position * 2 + 1).item_title;
                tvName2.setText(name);
                tvPrice2.setText(Html.fromHtml(Const.strCurrency
                        + Const.format.format(items.get(position * 2 + 1).price)));
                rbRate2.setRating(items.get(position * 2 + 1).rating_score);

                String image_name2 = items.get(position * 2 + 1).thumbnail_pic_url;

                // Same struck-through original-price rule as the first column.
                if (items.get(position * 2 + 1).original_price != items
                        .get(position * 2 + 1).price) {
                    tvPrice2Special.setPaintFlags(tvPrice2Special
                            .getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    tvPrice2Special.setVisibility(View.VISIBLE);
                    tvPrice2Special.setText(Html.fromHtml(Const.strCurrency
                            + Const.format.format(items.get(position * 2 + 1).original_price)));
                }

                if (image_name2 != null) {
                    AppController.getInstance().picasso.load(image_name2).fit()
                            .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                            .placeholder(R.drawable.logo1).into(ivImage2);
                }
                // The listener is attached only inside this branch, so an empty second column has
                // no click handler.
                llSingleItemCol2.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context,
                                SingleProductDrawerActivity.class);
                        intent.putExtra("item_id",
                                items.get(position * 2 + 1).item_id);
                        intent.putExtra("item_name",
                                items.get(position * 2 + 1).item_title);
                        startActivity(intent);
                    }

                });
            }

            // On the last row of an odd-length list, the empty second column is made INVISIBLE,
            // which hides it but keeps its space in the layout. With 5 items, row 2 matches, since
            // 5/2 = 2 and 5 is odd.
            if (position == items.size() / 2 && items.size() % 2 == 1) {
                llSingleItemCol2.setVisibility(View.INVISIBLE);
            }
            return v;
        }

    }
}
