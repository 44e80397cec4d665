/*
 * Builds a row view for each hot deal, filling in name, rating, price and thumbnail, and opens the
 * product screen on a tap. Price strings from the deal are parsed to doubles and formatted with
 * the shared currency symbol and number format. When the deal has a non-empty special price, the
 * main price field shows the special and a second, struck-through field shows the regular price.
 * Rows reach the product screen by passing the deal's id and name as intent extras.
 */
package com.CalnoNor.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.CalnoNor.NavigationDrawer;
import com.CalnoNor.R;
import com.CalnoNor.SingleProductDrawerActivity;
import com.CalnoNor.model.HoteDealItem;
import com.CalnoNor.volley.AppController;
import com.CalnoNor.volley.Const;
import com.squareup.picasso.MemoryPolicy;

import java.util.ArrayList;

/**
 * Hot deals strip of the home screen. A deal with a special price shows it, with the regular
 * price struck through; a tap opens the product.
 */
public class FeaturedProductAdapter extends BaseAdapter {
    /**
     * Used both to reach the layout inflater and to start the product activity.
     */
    private NavigationDrawer context;
    private ArrayList<HoteDealItem> items;

    public FeaturedProductAdapter(NavigationDrawer context, ArrayList<HoteDealItem> items) {
        this.context = context;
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
        // A new row is inflated on every call; convertView is not used, so each row starts in the
        // layout's default state.
        View v = inflater.inflate(R.layout.shop_single_item_listview, null, false);

        LinearLayout llSingleItemCol1 = (LinearLayout) v.findViewById(R.id.llsingle_item_col1);
        ImageView ivImage1 = (ImageView) v.findViewById(R.id.ivshop_single_image1);
        TextView tvName1 = (TextView) v.findViewById(R.id.tvshop_single_name1);
        TextView tvPrice1 = (TextView) v.findViewById(R.id.tvshop_single_price1);
        TextView tvPrice1Special = (TextView) v.findViewById(R.id.tvshop_single_price1_special);
        RatingBar rbRate1 = (RatingBar) v.findViewById(R.id.rbshop_single_rate1);

        // Final so the click listener below can read it.
        final HoteDealItem item = items.get(position);

        llSingleItemCol1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(context, SingleProductDrawerActivity.class);
                // product_id is a string and is parsed here; a non-numeric id throws
                // NumberFormatException on tap.
                intent.putExtra("item_id", Integer.parseInt(item.product_id));
                intent.putExtra("item_name", item.name);
                context.startActivity(intent);
            }
        });

        tvName1.setText(item.name);
        // rating comes as text and must parse as a float.
        rbRate1.setRating(Float.parseFloat(item.rating));
        // Html.fromHtml lets the currency string hold HTML entities.
        tvPrice1.setText(Html.fromHtml(Const.strCurrency
                + Const.format.format(Double.parseDouble(item.price))));

        // "" when the deal has no special price
        if (!item.special.equals("")) {
            // Example: price "20" and special "15" give the main field the currency plus 15 and
            // the struck field the currency plus 20, each through Const.format.
            tvPrice1.setText(Html.fromHtml(Const.strCurrency
                    + Const.format.format(Double.parseDouble(item.special))));
            // OR keeps the existing paint flags and adds only the strike-through.
            tvPrice1Special.setPaintFlags(tvPrice1Special.getPaintFlags()
                    | Paint.STRIKE_THRU_TEXT_FLAG);
            tvPrice1Special.setVisibility(View.VISIBLE);
            tvPrice1Special.setText(Html.fromHtml(Const.strCurrency
                    + Const.format.format(Double.parseDouble(item.price))));
        }

        // With an empty thumbnail URL no load is started and the layout's own image stays.
        if (!item.thumb_image.equals(""))
            AppController.getInstance().picasso.load(item.thumb_image)
                    .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).fit()
                    .placeholder(R.drawable.logo1).into(ivImage1);

        return v;
    }
}
