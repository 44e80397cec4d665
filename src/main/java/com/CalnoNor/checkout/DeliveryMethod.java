/*
 * Turns the JSON array passed in "shipping_methods" into ShippingMethod objects and shows each as
 * a single-choice row of title and formatted price, checking the one whose id matches
 * "selected_shipping_method_id". A tap posts that method's id as the cart's shipping method. On a
 * "success" result the response's "info" object is returned as "CheckoutJson" with RESULT_OK and
 * the screen closes; otherwise the server's err_msg is shown. A progress dialog covers each
 * request from start to finish.
 */
package com.CalnoNor.checkout;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.CalnoNor.JSONParser.ErrorParser;
import com.CalnoNor.R;
import com.CalnoNor.model.ShippingMethod;
import com.CalnoNor.volley.AppController;
import com.CalnoNor.volley.Const;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;

/**
 * Lists "shipping_methods" (a JSON array) with "selected_shipping_method_id" checked; the tapped
 * one is sent to the cart and the new checkout details go back as "CheckoutJson".
 */
public class DeliveryMethod extends ActionBarActivity {
	private static String TAG = DeliveryMethod.class.getSimpleName();
	/**
	 * Stays empty if the JSON cannot be parsed, leaving the list blank.
	 */
	private ArrayList<ShippingMethod> shippingMethods = new ArrayList<ShippingMethod>();
	/**
	 * Not cancelable, so the user waits until onFinish dismisses it.
	 */
	private ProgressDialog pDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.delivery_method);
		setTitle(R.string.delivery_method_title);
		pDialog = new ProgressDialog(this);
		pDialog.setMessage(getResources().getString(R.string.loading));
		pDialog.setCancelable(false);
		String selectedId = getIntent().getStringExtra("selected_shipping_method_id");
		try {
			ObjectMapper objectMapper = new ObjectMapper();
			shippingMethods = objectMapper.readValue(
					getIntent().getStringExtra("shipping_methods"),
					objectMapper.getTypeFactory().constructCollectionType(List.class, ShippingMethod.class));
		} catch (Exception e) {
			e.printStackTrace();
		}
		ArrayList<String> strMethods = new ArrayList<String>();
		for (ShippingMethod method : shippingMethods) {
			// Row text is title, two spaces, then the currency plus the price; concatenation turns
			// the Spanned from Html.fromHtml into plain text.
			strMethods.add(method.title + "  " + Html.fromHtml(Const.strCurrency + Const.format.format(method.price)));
		}
		ListView lvMethods = (ListView) findViewById(R.id.lv_shipping_methods);
		lvMethods.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lvMethods.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_single_choice, strMethods));
		// Rows follow list order, so index i in the ListView is method i; no row is checked when
		// no id matches or the extra is absent.
		for (int i = 0; i < shippingMethods.size(); i++) {
			if (shippingMethods.get(i).sm_id.equals(selectedId)) lvMethods.setItemChecked(i, true);
		}
		lvMethods.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// Sends right away; there is no separate confirm step.
				updateShippingMethod(shippingMethods.get(pos).sm_id);
			}
		});
	}

	/**
	 * Posts one update request; the screen closes only when the server answers with result
	 * "success".
	 */
	private void updateShippingMethod(String shippingMethodId) {
		RequestParams param = new RequestParams();
		param.put("method", "KanCart.ShoppingCart.ShippingMethods.Update");
		param.put("session", AppController.getInstance().sessionKey);
		param.put("language", Const.strLanguage);
		param.put("format", "JSON");
		param.put("currency", Const.strCurrencyCode);
		param.put("shipping_method_id", shippingMethodId);
		AppController.getInstance().client.post("https://shop.example/zencartapi/kc_server.php", param,
				new AsyncHttpResponseHandler() {

					@Override
					public void onFailure(int arg0, Header[] arg1, byte[] arg2,
							Throwable arg3) {
						// A network failure only logs; the screen stays open for another try.
						Log.d(TAG, "onFailure");
					}

					@Override
					public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
						try {
							// Decodes the body with the platform default charset.
							String res = new String(arg2);
							Log.d(TAG, "response" + res);
							JSONObject jobj = new JSONObject(res);
							if (jobj.getString("result").equals("success")) {
								Intent returnIntent = new Intent();
								// The whole updated checkout is passed back for the caller to
								// redraw.
								returnIntent.putExtra("CheckoutJson", jobj.getJSONObject("info").toString());
								setResult(RESULT_OK, returnIntent);
								finish();
							} else {
								// Error replies carry the message under info.err_msg.
								jobj = jobj.getJSONObject("info");
								new ErrorParser(DeliveryMethod.this)
										.showTextError(jobj.getString("err_msg"));
							}
						} catch (Exception e) {
							// A malformed reply is only logged; onFinish still closes the dialog.
							e.printStackTrace();
						}
					}

					@Override
					public void onStart() {
						pDialog.show();
					}

					@Override
					public void onFinish() {
						pDialog.dismiss();
					}
				});
	}
}
