/*
 * Fetches the logged-in user's orders once, when the view is created, and lists each order's
 * number, date, status and total. onCreateView reads the login preferences, posts the orders
 * request and, on success, passes the raw JSON orders array to OrderHistoryAdapter. The adapter
 * parses an entry into OrderDetails with Jackson each time a row is drawn. Tapping a row opens
 * singleOrderHistory with that entry's JSON string. The progress dialog is hidden after the
 * request and dismissed in onDestroy.
 */
package com.CalnoNor.Fragment;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.CalnoNor.JSONParser.ErrorParser;
import com.CalnoNor.R;
import com.CalnoNor.UserAccount;
import com.CalnoNor.model.OrderDetails;
import com.CalnoNor.model.Order_historie;
import com.CalnoNor.volley.AppController;
import com.CalnoNor.volley.Const;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderHistory extends Fragment {

	String TAG = OrderHistory.class.getSimpleName();
	ListView lv_history;
	Menu menu;
	private ProgressDialog pDialog;
	private SharedPreferences sp;

	/**
	 * Set in onCreateView from getActivity, which replaces any value the constructor stored. The
	 * cast to UserAccount throws if the host is another activity type.
	 */
	private UserAccount context;

	public OrderHistory() {
	}

	public OrderHistory(UserAccount context) {

		this.context = context;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = (UserAccount) getActivity();

		View v = inflater.inflate(R.layout.order_history, container, false);

		if (context == null)
			Log.d(TAG, "true");

		// Preferences come from the file named by login_Preference and are used to read the stored
		// currency code.
		sp = context.getSharedPreferences(
				getResources().getString(R.string.login_Preference),
				Context.MODE_PRIVATE);

		pDialog = new ProgressDialog(getActivity());
		pDialog.setMessage(getResources().getString(R.string.loading));
		pDialog.setCancelable(false);
		TextView tx = (TextView) v.findViewById(R.id.empty);
		tx.setText(R.string.strNoOrderRecordsFound);
		lv_history = (ListView) v.findViewById(R.id.lv_order_list);
		lv_history.setEmptyView(v.findViewById(R.id.empty));
		if (AppController.getInstance().isLogin) {
			RequestParams params = new RequestParams();
			params.put("method", "KanCart.Orders.Get");
			if (AppController.getInstance().isLogin)
				params.put("session", AppController.getInstance().sessionKey);
			params.put("language", Const.strLanguage);
			params.put("format", "JSON");

			params.put("currency", Const.strCurrencyCode);
			// params already holds the previous currency code, so the stored value read here only
			// affects later requests.
			Const.strCurrencyCode = sp.getString(

			getResources().getString(R.string.pre_currencyCode), Const.strCurrencyCode);

			AppController.getInstance().client.post("https://shop.example/kc_server.php", params,
					new AsyncHttpResponseHandler() {

						@Override
						public void onStart() {
							pDialog.show();
						}

						@Override
						public void onFailure(int arg0, Header[] arg1,
								byte[] arg2, Throwable arg3) {
							Log.d(TAG, "onFailure");
						}

						@SuppressWarnings("deprecation")
						@Override
						public void onSuccess(int arg0, Header[] arg1,
								byte[] response) {

							try {

								String strResponse = new String(response);

								JSONObject jobj = new JSONObject(strResponse);
								if (jobj.getString("result").equals("success")) {
									// Orders are read from info.orders, and the array is passed to
									// the adapter without being parsed.
									JSONArray orders = jobj.getJSONObject("info")
											.getJSONArray("orders");

									OrderHistoryAdapter adapter = new OrderHistoryAdapter(
											getActivity(), orders);
									lv_history.setAdapter(adapter);
								} else {
									jobj = jobj.getJSONObject("info");
									new ErrorParser(getActivity())
											.showTextError(jobj
													.getString("err_msg"));
								}
							} catch (JSONException e) {
								e.printStackTrace();
								new ErrorParser(context).showTextError(context.getString(R.string.request_failed));
							}
						}

						@Override
						public void onFinish() {

							// The dialog is only hidden here so it can be shown again; it is
							// dismissed in onDestroy.
							pDialog.hide();
						}
					});
		}

		return v;
	}

	@Override
	public void onDestroy() {

		pDialog.dismiss();
		super.onDestroy();
	}

	/**
	 * Holds the raw orders array and parses one entry per call to getItem, so no parsed state is
	 * kept between redraws.
	 */
	public class OrderHistoryAdapter extends BaseAdapter {

		private Context context;
		private ObjectMapper objectMapper;
		private JSONArray items;

		public OrderHistoryAdapter(Context context, JSONArray ar_list) {
			this.context = context;
			items = ar_list;
			objectMapper = new ObjectMapper();
		}

		@Override
		public int getCount() {
			return items.length();
		}

		// Parses the order JSON at the position; null if it can't be read
		@Override
		public OrderDetails getItem(int position) {
			OrderDetails orderDetails = null;
			try {
				// Parsing runs again on every call, and getView calls this once for each row it
				// draws.
				orderDetails = objectMapper.readValue(
						items.getString(position), OrderDetails.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return orderDetails;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(R.layout.single_order_cell, null, false);

			TextView tvOrderNo = (TextView) v.findViewById(R.id.tv_Orderno);
			TextView tvDate = (TextView) v.findViewById(R.id.tv_Date);
			TextView tvStatus = (TextView) v.findViewById(R.id.tv_Status);
			TextView tvTotals = (TextView) v.findViewById(R.id.tv_Total);
			OrderDetails item = getItem(position);
			// An entry that cannot be parsed leaves the row with its blank text views and no click
			// handler.
			if (item == null)
				return v;
			String orderId = item.order_id;
			String strStatus = "";
			String Date = "";

			int ProductSize = item.order_items.size();

			// The status shown is the name of the first order_status entry whose status_id equals
			// last_status_id. If none match, it stays empty.
			for (int i = 0; i < item.order_status.size(); i++) {

				Order_historie order_histories = item.order_status.get(i);
				if (order_histories.status_id.equals(item.last_status_id)) {
					strStatus = order_histories.status_name;
					break;
				}

			}

			// The last price entry holds the order total
			double totals = item.price_infos.get(item.price_infos.size() - 1).price;
			// The date comes from the last status entry, so order_status and price_infos must both
			// be non-empty or this row throws.
			Date = item.order_status.get(item.order_status.size() - 1).date_added;

			tvOrderNo.setText("Order No. " + orderId);
			tvDate.setText("Date : " + Date);
			tvStatus.setText("Status : " + strStatus);
			// The total line joins the currency symbol, the total formatted by Const.format and
			// the item count. For example, 3 order_items end the line with " / 3 items".
			tvTotals.setText("Total : "
					+ Html.fromHtml(item.currency_symbol
							+ Const.format.format(totals)) + " / "
					+ ProductSize + " items");

			// A tap passes the raw JSON string for this position, not the parsed OrderDetails, so
			// singleOrderHistory receives the server's entry as it came.
			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					try {
						Intent intent = new Intent(getActivity(),
								singleOrderHistory.class);
						intent.putExtra("strOrder", items.getString(position));
						startActivity(intent);
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			});

			return v;
		}

	}
}
