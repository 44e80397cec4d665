/*
 * Shows one product's thumbnail, rating, name and price, with a struck-through original price when
 * it differs, above a list of its related products laid out two per row. The product is passed
 * through the fragment arguments, and onCreateView reads it back from there along with the hosting
 * activity. ShopItemsAdapter turns the related-product list into rows where row n shows items 2n
 * and 2n+1, and tapping a filled cell opens a product screen for that item.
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
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.CalnoNor.model.Item;
import com.CalnoNor.model.ItemDetails;
import com.CalnoNor.volley.AppController;
import com.CalnoNor.volley.Const;
import com.squareup.picasso.MemoryPolicy;

import java.util.ArrayList;

public class SimilarActivity extends Fragment {
    /**
     * Overwritten in onCreateView with the hosting activity, which must be a
     * SingleProductDrawerActivity or the cast there throws.
     */
    public SingleProductDrawerActivity context;
    private ItemDetails item;
    private ProgressDialog pDialog;

    /**
     * No-argument constructor that lets the system recreate the fragment; state then comes only
     * from the arguments bundle.
     */
    public SimilarActivity() {
    }

    /**
     * Stores the item both in fields and in the arguments bundle; onCreateView reads it from the
     * bundle, so the view can be built even when this constructor was not used.
     */
    public SimilarActivity(SingleProductDrawerActivity context, ItemDetails item) {
        this.context = context;
        this.item = item;
        Bundle args = new Bundle();
        args.putSerializable("item", item);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        context = (SingleProductDrawerActivity) getActivity();
        item = (ItemDetails) getArguments().getSerializable("item");

        View v = inflater.inflate(R.layout.similar, container, false);
        TextView tvRating = (TextView) v.findViewById(R.id.tvSimilar_Rating);
        TextView tvName = (TextView) v.findViewById(R.id.tvSimilar_name);


        RatingBar rbRating = (RatingBar) v.findViewById(R.id.rbSimilar_rating);
        ImageView ivThumbnail = (ImageView) v.findViewById(R.id.ivSimilar_thumbnail);
        pDialog = new ProgressDialog(context);
        pDialog.setMessage(getResources().getString(R.string.loading));
        pDialog.setCancelable(false);
        // The placeholder logo shows until the thumbnail finishes loading.
        AppController.getInstance().picasso.load(
                item.thumbnail_pic_url).placeholder(R.drawable.logo1).into(ivThumbnail);

        rbRating.setRating(item.rating_score);
        // The count is concatenated with an empty string so setText gets text rather than an int
        // that would be taken as a resource id.
        tvRating.setText(item.rating_count + "");
        tvName.setText(item.item_title);

        TextView tvPrice = (TextView) v.findViewById(R.id.tvSimilar_product_price);
        tvPrice.setText(Html.fromHtml(Const.strCurrency + Const.format.format(item.price)));

        // The prices are compared exactly; only when they differ is the original price shown,
        // struck through, beside the current price.
        if (item.original_price != item.price) {
            TextView tvPriceSpecial = (TextView) v.findViewById(R.id.tvSimilar_product_price_special);
            tvPriceSpecial.setPaintFlags(tvPriceSpecial.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            tvPriceSpecial.setVisibility(View.VISIBLE);
            tvPriceSpecial.setText(Html.fromHtml(Const.strCurrency + Const.format.format(item.original_price)));
        }
        ListView lvShopItems = (ListView) v.findViewById(R.id.lvShopItems);
        // Each list row holds two related products; see ShopItemsAdapter.
        lvShopItems.setAdapter(new ShopItemsAdapter(item.related_products));
        return v;
    }

    /**
     * Both typefaces are loaded once per adapter from the app assets and reused by every row.
     */
    public class ShopItemsAdapter extends BaseAdapter {
        ArrayList<Item> items;
        Typeface font;
        Typeface font_light;

        public ShopItemsAdapter(ArrayList<Item> items) {
            this.items = items;
            font = Typeface.createFromAsset(context.getAssets(), "fonts/HelveticaNeueLTPro-Roman.otf");
            font_light = Typeface.createFromAsset(context.getAssets(), "fonts/HelveticaNeueLTPro-Lt.otf");
        }

        /**
         * Rounds half the item count up; for example, 5 items give 5 % 2 == 1, so 5/2 + 1 = 3
         * rows, 4 items give 2 rows, and 0 items give none.
         */
        @Override
        public int getCount() {
            // two items per row
            return items.size() % 2 == 1 ? (items.size() / 2 + 1) : items.size() / 2;
        }

        @Override
        public Object getItem(int position) {
            // Rows are built straight from items by position, so no row object or id is exposed.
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
            // A fresh row view is inflated on every call and convertView is not reused, so each
            // row's images, text and listeners are set from scratch.
            View v = inflater.inflate(R.layout.shop_single_item_gridview, null, false);
            LinearLayout llSingleItemCol1 = (LinearLayout) v.findViewById(R.id.llsingle_item_col1);

            ImageView ivImage1 = (ImageView) v.findViewById(R.id.ivshop_single_image1);
            TextView tvName1 = (TextView) v.findViewById(R.id.tvshop_single_name1);
            TextView tvPrice1 = (TextView) v.findViewById(R.id.tvshop_single_price1);
            RatingBar rbRate1 = (RatingBar) v.findViewById(R.id.rbshop_single_rate1);

            LinearLayout llSingleItemCol2 = (LinearLayout) v.findViewById(R.id.llsingle_item_col2);
            ImageView ivImage2 = (ImageView) v.findViewById(R.id.ivshop_single_image2);
            TextView tvName2 = (TextView) v.findViewById(R.id.tvshop_single_name2);
            TextView tvPrice2 = (TextView) v.findViewById(R.id.tvshop_single_price2);
            RatingBar rbRate2 = (RatingBar) v.findViewById(R.id.rbshop_single_rate2);

            tvName1.setTypeface(font);
            tvName2.setTypeface(font);
            tvPrice1.setTypeface(font);
            tvPrice2.setTypeface(font);

            // The left cell holds the item at 2*position; for example, row 2 opens item 4.
            llSingleItemCol1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("click", items.get(position * 2).item_id + "");
                    Intent intent = new Intent(context, SingleProductDrawerActivity.class);
                    intent.putExtra("item_id", items.get(position * 2).item_id);
                    intent.putExtra("item_name", items.get(position * 2).item_title);
                    context.startActivity(intent);
                }
            });


            // Images are fitted to the view and bypass the memory cache on both read and write.
            AppController.getInstance().picasso.load(
                    items.get(position * 2).thumbnail_pic_url).fit().memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).placeholder(R.drawable.logo1).into(ivImage1);
            String name = items.get(position * 2).item_title;
            // Names shorter than 9 characters are shown whole; any name of 9 or more keeps its
            // first 9 characters followed by "...".
            if (name.length() < 9) {
                tvName1.setText(name);
            } else {
                tvName1.setText(name.substring(0, 9) + "...");
            }
            tvPrice1.setText(Html.fromHtml(Const.strCurrency + Const.format.format(items.get(position * 2).price)));
            rbRate1.setRating(items.get(position * 2).rating_score);
            // The right cell is filled only when a second item exists for this row; with 5 items,
            // row 2 would need index 5, which equals the size, so it is skipped.
            if (position * 2 + 1 != items.size()) {

                name = items.get(position * 2 + 1).item_title;
                if (name.length() < 9) {
                    tvName2.setText(name);
                } else {
                    tvName2.setText(name.substring(0, 9) + "...");
                }
                tvPrice2.setText(Html.fromHtml(Const.strCurrency + Const.format.format(items.get(position * 2 + 1).price)));
                rbRate2.setRating(items.get(position * 2 + 1).rating_score);
                AppController.getInstance().picasso.load(
                        items.get(position * 2 + 1).thumbnail_pic_url).fit().memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).placeholder(R.drawable.logo1).into(ivImage2);
                llSingleItemCol2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, SingleProductDrawerActivity.class);
                        intent.putExtra("item_id", items.get(position * 2 + 1).item_id);
                        intent.putExtra("item_name", items.get(position * 2 + 1).item_title);
                        context.startActivity(intent);

                    }
                });
            }

            // Hides the empty right cell in the last row of an odd-sized list while keeping its
            // space, so the left cell keeps its width; for example, with 5 items, position 2
            // equals 5/2.
            if (position == items.size() / 2 && items.size() % 2 == 1) {
                llSingleItemCol2.setVisibility(View.INVISIBLE);
            }
            return v;
        }
    }
}
