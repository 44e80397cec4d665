/*
 * Shows the logged-in user's wishlist in a list and lets each row remove its product.
 * WishlistOperation posts one request for either the view or the remove method. On view, its
 * response handler fills the shared wishlist field and adapter; on remove, it drops one entry from
 * that list. Product ids are mirrored into TinyDB under love_ids after each view and kept in step
 * after each remove. Remove links call back into WishlistOperation with the row's index in
 * wishlist, so a view must succeed before any remove can happen.
 */
package com.CalnoNor.Fragment;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.CalnoNor.JSONParser.ErrorParser;
import com.CalnoNor.JSONParser.UserGetter;
import com.CalnoNor.R;
import com.CalnoNor.SingleProductDrawerActivity;
import com.CalnoNor.model.wishlist;
import com.CalnoNor.utils.TinyDB;
import com.CalnoNor.volley.AppController;
import com.CalnoNor.volley.Const;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.MemoryPolicy;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONObject;

public class ChangeWishlist extends Fragment {

	String TAG = ChangeWishlist.class.getSimpleName();
	ListView lv_wishlist;
	/**
	 * Filled only by a successful view response and stays null until then. The adapter, the row
	 * click listener and the remove branch all read this same list object.
	 */
	ArrayList<wishlist> wishlist;
	Menu menu;
	/**
	 * Shown in onStart and dismissed in onFinish of every request. It is not cancelable, so the
	 * screen is blocked until the server answers.
	 */
	private ProgressDialog pDialog;
	WishListAdapter adapter;

	public ChangeWishlist() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.order_history, container, false);
		pDialog = new ProgressDialog(getActivity());
		pDialog.setMessage(getResources().getString(R.string.loading));
		pDialog.setCancelable(false);
		lv_wishlist = (ListView) v.findViewById(R.id.lv_order_list);
		// The empty view shows while no adapter is set or the list has no rows, which covers both
		// a logged-out user and an empty wishlist.
		lv_wishlist.setEmptyView(v.findViewById(R.id.empty));
		// Without a login no request is sent, so the empty view stays on screen.
		if (AppController.getInstance().isLogin) {
			WishlistOperation("KanCart.Wishlist.View", 0, 0);
		}
		return v;
	}

	/**
	 * Posts one request. method picks the operation. productID and index matter only for remove:
	 * productID is sent as item_id, and index is the position in wishlist to drop after success.
	 * The view call passes zeros for both.
	 */
	private void WishlistOperation(final String method,
			final int productID, final int index) {

		RequestParams params = new RequestParams();
		params.put("method", method);
		if (method.equals("KanCart.Wishlist.Remove")) {
			params.put("item_id", productID);

		}
		params.put("session", AppController.getInstance().sessionKey);
		params.put("language", Const.strLanguage);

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
						try {
							
							String res = new String(response);
							JSONObject jobj = new JSONObject(res);
							// Only a result of success is acted on. Any other result reads err_msg
							// from info and shows it through ErrorParser.
							if (jobj.getString("result").equals("success")) {
								
								TinyDB tinydb = new TinyDB(getActivity());
								// Any successful method other than view is handled as a remove.
								if(method.equals("KanCart.Wishlist.View"))
								{
								jobj = jobj.getJSONObject("info");
								
								wishlist = new UserGetter().getWishlist(jobj);
								adapter = new WishListAdapter(getActivity(), wishlist);
								lv_wishlist.setAdapter(adapter);
								// The listener reads the shared wishlist by position, so it sees
								// rows removed later.
								lv_wishlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

									@Override
									public void onItemClick(
											AdapterView<?> arg0, View arg1,
											int pos, long arg3) {
										Intent intent = new Intent(getActivity(),SingleProductDrawerActivity.class);
										intent.putExtra("item_id", wishlist.get(pos).product_id);
										intent.putExtra("item_name", wishlist.get(pos).product_name);
										startActivity(intent);
									}
								});
								// love_ids is rewritten from scratch with every id on the list.
								// For example, products 5 and 9 store [5, 9].
								ArrayList<Integer> loveArray = new ArrayList<Integer>();
								
								for (com.CalnoNor.model.wishlist item : wishlist) {
									
									loveArray.add(item.product_id);
								}
								tinydb.putListInt("love_ids", loveArray, getActivity());
								}else
								{
									Toast.makeText(getActivity(), "Product are removed in wishlist", Toast.LENGTH_SHORT).show();
									ArrayList<Integer> loveArray = tinydb.getListInt("love_ids", getActivity());
									// Wrapping in Integer makes remove match by value, not by
									// position. With love_ids [5, 9] and productID 9 the list
									// becomes [5]; passing the plain int would instead remove the
									// element at position 9.
									loveArray.remove(new Integer(productID));
									tinydb.putListInt("love_ids", loveArray, getActivity());
									// The adapter is rebuilt over the shortened list so the
									// ListView redraws without the removed row.
									wishlist.remove(index);
									adapter = new WishListAdapter(getActivity(), wishlist);
									lv_wishlist.setAdapter(adapter);
								}
							} else {
								jobj = jobj.getJSONObject("info");
								new ErrorParser(getActivity()).showTextError(jobj
										.getString("err_msg"));
							}

						} catch (Exception e) {
							// Parse errors, missing keys and errors from the list update are only
							// printed. The dialog still closes in onFinish.
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int arg0, Header[] arg1,
							byte[] arg2, Throwable arg3) {

					}

					@Override
					public void onFinish() {

						pDialog.dismiss();
					}
				});

	}

	/**
	 * Draws rows from the list passed in, which is the fragment's wishlist object itself, so
	 * removals made there show on the next redraw.
	 */
	public class WishListAdapter extends BaseAdapter {

		Context context;
		ArrayList<wishlist> items;

		public WishListAdapter(Context context,
				ArrayList<wishlist> ar_list) {
			this.context = context;
			items = ar_list;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int arg0) {
			// Rows are read from items directly, not through getItem or getItemId.
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row view is inflated on every call; convertView is not reused.
			View v = inflater.inflate(R.layout.single_wishlist_item, null,
					false);

			TextView tvName = (TextView) v.findViewById(R.id.tv_wishlist_name);
			TextView tvModel = (TextView) v.findViewById(R.id.tv_wishlist_model);
			TextView tvStock = (TextView) v.findViewById(R.id.tv_wishlist_stock);
			TextView tvPrice = (TextView) v.findViewById(R.id.tv_wishlist_price);
			TextView tvSpecial = (TextView) v.findViewById(R.id.tv_wishlist_special);
			ImageView ivThumImg = (ImageView) v
					.findViewById(R.id.iv_wishlist_img);
			
			tvName.setText(items.get(position).product_name);
			tvModel.setText(items.get(position).product_model);

			// A quantity of zero or less shows Out Of Stock.
			if (items.get(position).product_qty > 0) {
				tvStock.setText(items.get(position).product_qty
						+ " Units in Stock");
			} else {
				tvStock.setText("Out Of Stock");
			}
			tvPrice.setText(Html.fromHtml(Const.strCurrency
					+ Const.format.format(items.get(position).product_price)));

			// A special price strikes through the regular one and shows both
			if (!items.get(position).special_price.equals("false")) {

				tvSpecial.setPaintFlags(tvSpecial.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				tvSpecial.setVisibility(View.VISIBLE);
				tvPrice.setText(Html.fromHtml(Const.strCurrency
						+ Const.format.format(Double.parseDouble(items.get(position).special_price))));
				
				tvSpecial.setText(Html.fromHtml(Const.strCurrency
						+ Const.format.format(items.get(position).product_price)));
			}
			
			

			// Picasso's memory cache is skipped on both read and write, so the thumbnail is
			// fetched again on each bind; logo1 shows until it arrives.
			AppController.getInstance().picasso
					.load(items.get(position).thumb_image)
					.fit()
					.memoryPolicy(MemoryPolicy.NO_CACHE,
							MemoryPolicy.NO_STORE)
					.placeholder(R.drawable.logo1).into(ivThumImg);

			TextView tvRemove = (TextView) v.findViewById(R.id.tv_remove_address);
			final int id = items.get(position).product_id;
			tvRemove.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The index is looked up in wishlist when the link is clicked rather than
					// taken from position. Since items is the same list, both give the tapped row.
					WishlistOperation("KanCart.Wishlist.Remove", id,
							wishlist.indexOf(items.get(position)));
				}
			});

			return v;
		}

	}

}
