/*
 * Lists the logged-in user's saved addresses, with remove and edit links on each row and an add
 * button. AddressOperation posts one request for either the get or the remove method. On get, the
 * response handler rebuilds the place list and adapter; on remove, it drops one entry. Add and
 * edit both open changeUserAddress with request code 11, and a RESULT_OK return triggers a fresh
 * get, so the list is reloaded rather than patched. A remove relies on place already holding a
 * fetched list.
 */
package com.CalnoNor.Fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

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

public class ListAddressEntries extends Fragment {

	String TAG = ListAddressEntries.class.getSimpleName();
	ListView lv_address;
	/**
	 * Set only by a successful get response. The remove branch and the adapter's remove links
	 * index into this same list.
	 */
	ArrayList<Place> place;
	Menu menu;
	private ProgressDialog pDialog;
	AddressAdapter adapter;

	public ListAddressEntries() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.order_history, container, false);
		setHasOptionsMenu(true);
		pDialog = new ProgressDialog(getActivity());
		pDialog.setMessage(getResources().getString(R.string.loading));
		pDialog.setCancelable(false);
		lv_address = (ListView) v.findViewById(R.id.lv_order_list);
		// The shared layout's empty text is replaced with the no-addresses message before it is
		// used as the empty view.
		TextView tx = (TextView) v.findViewById(R.id.empty);
		tx.setText(R.string.strNoAddressRecordsFound);
		lv_address.setEmptyView(v.findViewById(R.id.empty));
		if (AppController.getInstance().isLogin) {
			AddressOperation("KanCart.User.Addresses.Get", 0, 0);
		}

		ImageView ImgAddAddress = (ImageView) v.findViewById(R.id.img_addAddress);
		ImgAddAddress.setVisibility(View.VISIBLE);
		ImgAddAddress.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(getActivity(),
						changeUserAddress.class);
				intent.putExtra("operation", "Add");
				// Request code 11 is the only code that onActivityResult acts on.
				startActivityForResult(intent, 11);

			}
		});

		return v;
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		// Cancelled returns and any other request code are ignored; only code 11 with RESULT_OK
		// refetches the list.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {

			// Address added or edited: reload the list
			case 11:
				Log.d(TAG, "return");
				
				AddressOperation("KanCart.User.Addresses.Get", 0, 0);
				break;

			}

		}

	}

	/**
	 * Posts one request. AddressId and index are used only by the remove method. The get calls
	 * pass zeros for both.
	 */
	private void AddressOperation(final String method,
			final int AddressId, final int index) {

		RequestParams params = new RequestParams();
		params.put("method", method);
		// Only the remove method sends address_book_id; get sends no id.
		if(method.equals("KanCart.User.Address.Remove"))
		{
		params.put("address_book_id", AddressId);
		Log.d(TAG, "remove");
		}
		params.put("session", AppController.getInstance().sessionKey);
		// Language is sent as the fixed value EN here, while the other screens send
		// Const.strLanguage.
		params.put("language", "EN");
		params.put("format", "JSON");
		params.put("currency", Const.strCurrencyCode);
		AppController.getInstance().client.post("https://shop.example/kc_server.php", params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onStart() {
						pDialog.show();
					}

					@Override
					public void onSuccess(int arg0, Header[] arg1,
							byte[] response) {
						Log.d(TAG, "onsuccess");
						try {

							String res = new String(response);

							Log.d(TAG, "response" + res);
							JSONObject jobj = new JSONObject(res);
							if (jobj.getString("result").equals("success")) {
								// Both methods read info on success, so the response must contain
								// info even for a remove.
								jobj = jobj.getJSONObject("info");
								// Any successful method other than get is handled as a remove.
								if(method.equals("KanCart.User.Addresses.Get"))
								{
									
								place = new UserGetter().getPlaces(jobj);
								adapter = new AddressAdapter(getActivity(), place);
								lv_address.setAdapter(adapter);
								}else
								{
									Toast.makeText(getActivity(), "Address are removed", Toast.LENGTH_SHORT).show();
									// index came from place.indexOf when the link was clicked. The
									// adapter is rebuilt over the shortened list so it redraws.
									place.remove(index);
									adapter = new AddressAdapter(getActivity(), place);
									lv_address.setAdapter(adapter);
								}
							} else {
								jobj = jobj.getJSONObject("info");
								new ErrorParser(getActivity()).showTextError(jobj
										.getString("err_msg"));
							}
						} catch (Exception e) {
							// Any exception here, such as a missing key, shows the request_failed
							// message. This only happens while getActivity is non-null, meaning
							// the fragment is still attached.
							e.printStackTrace();
							if (getActivity() != null)
								new ErrorParser(getActivity()).showTextError(getActivity().getString(R.string.request_failed));
						}
					}

					@Override
					public void onFailure(int arg0, Header[] arg1,
							byte[] arg2, Throwable arg3) {

						Log.d(TAG, "onFailure");
					}

					@Override
					public void onFinish() {

						pDialog.dismiss();
					}
				});

	}

	/**
	 * Draws address rows from the list passed in, which is the fragment's place list itself.
	 */
	public class AddressAdapter extends BaseAdapter {

		Context context;
		ArrayList<Place> items;

		public AddressAdapter(Context context,
				ArrayList<Place> ar_list) {
			this.context = context;
			items = ar_list;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row view is inflated on every call, so views hidden below never carry over
			// into other rows.
			View v = inflater.inflate(R.layout.single_address_cell, null,
					false);
			
			
			TextView tvName = (TextView) v.findViewById(R.id.tv_Name);
			TextView tvCompany = (TextView) v.findViewById(R.id.tv_Company);
			TextView tvAddress1 = (TextView) v.findViewById(R.id.tv_Address1);
			TextView tvAddress2 = (TextView) v.findViewById(R.id.tv_Address2);
			TextView tvCity = (TextView) v.findViewById(R.id.tv_City);
			TextView tvZone = (TextView) v.findViewById(R.id.tv_Zone);
			TextView tvCountry = (TextView) v.findViewById(R.id.tv_Country);
			TextView tvRemove = (TextView) v.findViewById(R.id.tv_remove_address);
			// id is captured per row and shared by the remove and edit click handlers.
			final int id = items.get(position).address_book_id;
			tvRemove.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The index is looked up in place at click time; items is the same list, so it
					// matches the tapped row.
					AddressOperation("KanCart.User.Address.Remove", id, place.indexOf(items.get(position)));
				}
			});
			
			TextView tvEdit = (TextView) v.findViewById(R.id.tv_edit_address);
			tvEdit.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Edit passes the row's address_id with operation Edit. Its result comes back
					// through the same request code 11 as add.
					Intent intent = new Intent(getActivity(),changeUserAddress.class);
					intent.putExtra("address_id", id);
					intent.putExtra("operation", "Edit");
					startActivityForResult(intent, 11);
				}
			});
			
			
			tvName.setText(items.get(position).firstname + " "
					+ items.get(position).lastname);
			// An empty company or address2 hides that line instead of leaving a blank gap.
			if (items.get(position).company.equals("")) {
				tvCompany.setVisibility(View.GONE);
			} else {
				tvCompany.setText(items.get(position).company);
			}
			
			tvAddress1.setText(items.get(position).address1);
			if (items.get(position).address2.equals("")) {
				tvAddress2.setVisibility(View.GONE);
			} else {
				tvAddress2.setText(items.get(position).address2);
			}
			
			
			
			// City and postcode are joined with " - ". For example, Oslo and 0150 shows "Oslo -
			// 0150".
			tvCity.setText(items.get(position).city + " - "
					+ items.get(position).postcode);

			tvZone.setText(items.get(position).state);
			tvCountry.setText(items.get(position).country_name);
			return v;
		}

	}

}
