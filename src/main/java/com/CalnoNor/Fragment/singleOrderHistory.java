package com.CalnoNor.Fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.CalnoNor.R;
import com.CalnoNor.model.OrderDetails;
import com.CalnoNor.model.OrderItems;
import com.CalnoNor.model.Order_historie;
import com.CalnoNor.model.Place;
import com.CalnoNor.model.Total;
import com.CalnoNor.volley.Const;

import org.codehaus.jackson.map.ObjectMapper;

public class singleOrderHistory extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.single_order_history);
		try {
			OrderDetails order = new ObjectMapper().readValue(getIntent()
					.getStringExtra("strOrder"), OrderDetails.class);
			setOrder(order);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setOrder(OrderDetails order) {
		((TextView) findViewById(R.id.tv_order_no)).setText("Order No. "
				+ order.order_id);

		String strStatus = "";
		for (Order_historie history : order.order_status) {
			strStatus += history.date_added + " : " + history.status_name + "\n";
			if (history.comments != null && !history.comments.equals(""))
				strStatus += history.comments + "\n";
		}
		((TextView) findViewById(R.id.tv_order_status)).setText(strStatus.trim());

		// products, then the price lines (total last) as the cart shows them
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout llItems = (LinearLayout) findViewById(R.id.ll_order_items);
		for (OrderItems item : order.order_items) {
			View v = inflater.inflate(R.layout.single_cart, llItems, false);
			((TextView) v.findViewById(R.id.tvCartItem_name))
					.setText(item.item_title);
			((TextView) v.findViewById(R.id.tvCartItem_Options))
					.setText(item.display_skus);
			((TextView) v.findViewById(R.id.tvCartItem_Qty)).setText(String
					.valueOf(item.qty));
			((TextView) v.findViewById(R.id.tvCartItem_unitPrice)).setText(Html
					.fromHtml(order.currency_symbol
							+ Const.format.format(item.final_price)));
			((TextView) v.findViewById(R.id.tvCartItem_Price)).setText(Html
					.fromHtml(order.currency_symbol
							+ Const.format.format(item.final_price * item.qty)));
			llItems.addView(v);
		}
		for (Total total : order.price_infos) {
			View v = inflater.inflate(R.layout.cart1, llItems, false);
			((TextView) v.findViewById(R.id.tv_label)).setText(total.name.trim());
			((TextView) v.findViewById(R.id.tv_label_value)).setText(Html
					.fromHtml(order.currency_symbol
							+ Const.format.format(total.price)));
			llItems.addView(v);
		}

		((TextView) findViewById(R.id.tv_billing_address))
				.setText(getAddress(order.billing_address));
		((TextView) findViewById(R.id.tv_shipping_address))
				.setText(getAddress(order.shipping_address));
		((TextView) findViewById(R.id.tv_shipping_method))
				.setText(order.shipping_method.title);
		((TextView) findViewById(R.id.tv_payment_method))
				.setText(order.payment_method.title);
	}

	private String getAddress(Place place) {
		String strAddress = "";
		strAddress += place.firstname + " " + place.lastname + "\n";
		if (!place.company.equals(""))
			strAddress += place.company + "\n";
		strAddress += place.address1 + "\n";
		if (!place.address2.equals(""))
			strAddress += place.address2 + "\n";
		strAddress += place.city + " - " + place.postcode + "\n";
		strAddress += place.state + "\n";
		strAddress += place.country_name;
		return strAddress;
	}
}
