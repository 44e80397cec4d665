/*
 * Loads the user's saved addresses from the server as soon as it opens and lists each as a
 * multi-line entry. Tapping an entry posts that address's book id as the cart's billing or
 * delivery address, depending on the "ActivityName" extra. Both calls go through AddressOperation,
 * which sends the method name and, for the update only, the address fields; the reply handler
 * branches on the same method name. A successful update returns the reply's info object as
 * "CheckoutJson" with RESULT_OK and closes the screen.
 */
package com.CalnoNor.checkout;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.CalnoNor.JSONParser.ErrorParser;
import com.CalnoNor.JSONParser.UserGetter;
import com.CalnoNor.R;
import com.CalnoNor.model.Place;
import com.CalnoNor.volley.AppController;
import com.CalnoNor.volley.Const;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Lists the user's addresses; the tapped one becomes the billing or delivery address
 * ("ActivityName") and the new checkout details go back as "CheckoutJson".
 */
public class SelectAddress extends ActionBarActivity {
	private static String TAG = SelectAddress.class.getSimpleName();
	private ListView lvAddress;
	/**
	 * Filled only when the address list loads; row positions index it.
	 */
	private ArrayList<Place> places;
	/**
	 * Either "billing" or "shipping", sent as address_type on update.
	 */
	private String addressType;
	private ProgressDialog pDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_address);
		pDialog = new ProgressDialog(this);
		pDialog.setMessage(getResources().getString(R.string.loading));
		pDialog.setCancelable(false);
		// Only the exact value "BillingAdddress" selects billing; any other value means delivery.
		if (getIntent().getStringExtra("ActivityName").equals("BillingAdddress")) {
			addressType = "billing";
			setTitle(R.string.select_address_billing);
		} else {
			addressType = "shipping";
			setTitle(R.string.select_address_delivery);
		}
		lvAddress = (ListView) findViewById(R.id.lv_address);
		lvAddress.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// Rows exist only after the list has loaded, so places is set before any tap.
				AddressOperation("KanCart.ShoppingCart.Address.Update", places.get(pos).address_book_id);
			}
		});
		// The 0 is not sent: the address id is used only for the update call.
		AddressOperation("KanCart.User.Addresses.Get", 0);
	}

	/**
	 * The method name both picks the request fields and tells the reply handler which branch to
	 * take.
	 */
	private void AddressOperation(final String method, int AddressId) {
		RequestParams param = new RequestParams();
		param.put("method", method);
		if (method.equals("KanCart.ShoppingCart.Address.Update")) {
			param.put("address_book_id", AddressId);
			param.put("address_type", addressType);
		}
		param.put("session", AppController.getInstance().sessionKey);
		param.put("language", Const.strLanguage);
		param.put("format", "JSON");
		param.put("currency", Const.strCurrencyCode);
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
							String res = new String(arg2);
							Log.d(TAG, "response" + res);
							JSONObject jobj = new JSONObject(res);
							if (jobj.getString("result").equals("success")) {
								// Both replies carry their payload under info, so it is unwrapped
								// before branching.
								jobj = jobj.getJSONObject("info");
								if (method.equals("KanCart.User.Addresses.Get")) {
									places = new UserGetter().getPlaces(jobj);
									ArrayList<String> strAddress = new ArrayList<String>();
									for (Place place : places) {
										// Row layout: firstname lastname, then address1, then
										// address2 when present, then "city - postcode", each line
										// ending in a comma.
										String address = place.firstname + " " + place.lastname + ", \n" + place.address1 + ", \n";
										// An empty address2 is left out so no blank line appears.
										if (!place.address2.equals("")) address += place.address2 + ", \n";
										strAddress.add(address + place.city + " - " + place.postcode);
									}
									// Setting the adapter here shows the list only after the reply
									// arrives.
									lvAddress.setAdapter(new ArrayAdapter<String>(SelectAddress.this,
											android.R.layout.simple_list_item_1, strAddress));
								} else {
									Intent returnIntent = new Intent();
									// The whole info object is returned for the caller to redraw
									// checkout.
									returnIntent.putExtra("CheckoutJson", jobj.toString());
									setResult(RESULT_OK, returnIntent);
									finish();
								}
							} else {
								jobj = jobj.getJSONObject("info");
								new ErrorParser(SelectAddress.this)
										.showTextError(jobj.getString("err_msg"));
							}
						} catch (Exception e) {
							// A malformed reply is only logged; onFinish still closes the dialog.
							e.printStackTrace();
						}
					}

					@Override
					public void onStart() {
						// Covers both the list load and the update request.
						pDialog.show();
					}

					@Override
					public void onFinish() {
						pDialog.dismiss();
					}
				});
	}
}
