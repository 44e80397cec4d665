/*
 * Shows the shopping cart as a fragment with two tabs, an item list and a coupon panel, and starts
 * checkout from it. Each time the fragment starts, getCartItems posts a cart request to the
 * server. A successful reply is parsed into the cart field, and UpdateCart rebuilds the list
 * adapter, refreshes the drawer's cart count and switches to the cart tab. Applying a coupon,
 * changing a quantity and removing an item each end with a new cart string from an ICartOperation
 * listener, which goes through the same parse-and-UpdateCart path. CartItemsAdapter reads cart
 * once, when it is created, so UpdateCart builds a new adapter after every cart replacement.
 */
package com.CalnoNor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.CalnoNor.JSONParser.CartGetter;
import com.CalnoNor.JSONParser.ErrorParser;
import com.CalnoNor.checkout.CheckOutActivity;
import com.CalnoNor.interfaces.ICartOperation;
import com.CalnoNor.model.Cart;
import com.CalnoNor.model.CartItems;
import com.CalnoNor.model.CartOperation;
import com.CalnoNor.model.Total;
import com.CalnoNor.volley.AppController;
import com.CalnoNor.volley.Const;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.MemoryPolicy;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class CartView extends Fragment implements View.OnClickListener {
	private static String TAG = CartView.class.getSimpleName();
	private ListView cartList;
	private ProgressDialog pDialog;
	private CartItemsAdapter adapter;
	/**
	 * Last parsed cart. It stays null until the first successful response, and the checkout button
	 * checks for that before leaving the screen.
	 */
	private Cart cart;
	private LinearLayout LlayoutMainCoupon;
	/**
	 * v keeps the inflated root so the tab-switch methods can find the border views after
	 * onCreateView returns. Borderview is reused for both borders.
	 */
	private View v, Borderview;
	private RelativeLayout RlayoutCart, RlayoutCoupon;
	private EditText edtCupon;
	private ErrorParser errrorParser;
	/**
	 * Reassigned from getActivity in onCreateView, so the value passed to the constructor is used
	 * only to set the title there.
	 */
	public NavigationDrawer context;

	public CartView() {
	}

	/**
	 * Sets the host title to the app name right away. A fragment that the framework recreates goes
	 * through the empty constructor instead and skips this.
	 */
	public CartView(NavigationDrawer context) {
		this.context = context;
		this.context.setTitle(this.context.getResources().getString(
				R.string.app_name));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Must run before the progress dialog and the error parser are built, since both take this
		// context.
		context = (NavigationDrawer) getActivity();
		Log.d(TAG, "onCreateView");
		v = inflater.inflate(R.layout.cart_view, container, false);

		pDialog = new ProgressDialog(context);
		pDialog.setMessage(getResources().getString(R.string.loading));
		// Not cancelable, so the user cannot dismiss it. Only the request handlers' onFinish
		// closes it.
		pDialog.setCancelable(false);
		cartList = (ListView) v.findViewById(R.id.lvMainNav_lvCart);
		LlayoutMainCoupon = (LinearLayout) v
				.findViewById(R.id.layout_coupon);
		RlayoutCart = (RelativeLayout) v
				.findViewById(R.id.ll_cart);
		RlayoutCoupon = (RelativeLayout) v
				.findViewById(R.id.ll_coupon);
		edtCupon = (EditText) v
				.findViewById(R.id.edt_cupon_code);
		
		errrorParser = new ErrorParser(context);
		RlayoutCart.setOnClickListener(this);
		RlayoutCoupon.setOnClickListener(this);
		v.findViewById(R.id.btn_apply_coupon)
				.setOnClickListener(this);

		Button bCheckOut = (Button) v
				.findViewById(R.id.bCartSideBar_checkout);
		bCheckOut.setOnClickListener(this);

		return v;
	}

	@Override
	public void onStart() {
		Log.d(TAG, "onStart");
		// Reloads on every start, so the list is refetched whenever the fragment becomes visible
		// again.
		getCartItems();
		super.onStart();
	}

	@Override
	public void onClick(View v) {
		Intent CheckoutIntent = null;
		switch (v.getId()) {
		case R.id.ll_cart:

			SelectCart();

			break;
		case R.id.ll_coupon:
			
			SelectCoupon();
			break;
		case R.id.bCartSideBar_checkout:
			// Checkout is allowed only after a cart with an item list has been loaded; otherwise a
			// fixed error text is shown.
			if (cart != null && cart.cart_items != null) {
				// Logged-in users go straight to checkout. Others are sent to Login with request
				// code 14, whose result onActivityResult handles.
				if (AppController.getInstance().isLogin) {
					CheckoutIntent = new Intent(context, CheckOutActivity.class);
					startActivity(CheckoutIntent);
				} else {
					CheckoutIntent = new Intent(context, Login.class);
					startActivityForResult(CheckoutIntent, 14);
				}
			} else {
				errrorParser.showTextError("There are no products in the cart, no stock for 1 or more product(s) or the minimum quantity requirement of a product is not met.");
			}
			break;
		case R.id.btn_apply_coupon:
			
			String str = edtCupon.getText().toString();
			// An empty field is rejected here without a network call; whitespace-only input is
			// still sent.
			if (!str.equals("")) {
				applyCode(str);
			} else {
				errrorParser
						.showTextError("Warning: Please enter a coupon code!");
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK for request 14 is handled. Its "strCart" extra is a cart JSON string that
		// replaces the current cart, and a parse error is only printed, leaving the old cart on
		// screen.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 14:
				Log.d(TAG, "here");
				try {
					cart = new CartGetter().getCartItems(data
							.getStringExtra("strCart"));
					UpdateCart();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Marks the cart tab as active by giving its border a height of 9 and the coupon border a
	 * height of 3 (LayoutParams heights are pixels). It then shows the list and hides the coupon
	 * panel; SelectCoupon does the reverse.
	 */
	private void SelectCart() {
		Borderview = v.findViewById(R.id.cart_border);
		Borderview.setLayoutParams(new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 9));
		Borderview = v.findViewById(R.id.coupon_border);
		Borderview.setLayoutParams(new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 3));

		cartList.setVisibility(View.VISIBLE);
		LlayoutMainCoupon.setVisibility(View.GONE);
	}

	private void SelectCoupon() {
		
		
			Log.d(TAG, "coupon Border");
			Borderview = v.findViewById(R.id.cart_border);
			Borderview.setLayoutParams(new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 3));
			Borderview = v.findViewById(R.id.coupon_border);
			Borderview.setLayoutParams(new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 9));

			cartList.setVisibility(View.GONE);
			LlayoutMainCoupon.setVisibility(View.VISIBLE);
			
			
		
	}

	/**
	 * Sends the coupon code with the language, format and currency from Const, plus the session
	 * key when logged in. On a "success" result the first info message is shown as a toast. The
	 * cart is refetched through CartOperation only if that message equals the exact success text,
	 * and the listener then reparses the cart, redraws it and clears the code field. Any other
	 * result shows info.err_msg.
	 */
	private void applyCode(String value) {

		RequestParams params = new RequestParams();
		params.put("method", "KanCart.Coupons_update");
		if (AppController.getInstance().isLogin) {
			params.put("session", AppController.getInstance().sessionKey);
			Log.d(TAG, "Session Key: "
					+ AppController.getInstance().sessionKey);
		}
		Log.d(TAG, "Code: " + value);
		params.put("dc_redeem_code", value);
		params.put("language", Const.strLanguage);
		params.put("format", "JSON");
		params.put("currency", Const.strCurrencyCode);
		
		AppController.getInstance().client.post("https://api.example/calnonor/zenapp/zencartapi/kc_server.php", params, new AsyncHttpResponseHandler() {

			@Override
			public void onStart() {
				// The dialog opens when the request starts and is closed in onFinish, which the
				// library calls after either success or failure.
				pDialog.show();
				
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				
				try{
				String res = new String(response);
				Log.d(TAG, "response "+res);
				JSONObject jobj = new JSONObject(res);
				
				if (jobj.getString("result").equals("success")) {
					JSONArray arrInfo = jobj.getJSONArray("info");
					String msg = arrInfo.getJSONObject(0).getString("message");
					Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
							
					// The refresh depends on this exact message text; any other success message
					// leaves the cart as it is.
					if (msg.equals("Coupon code apply sucessfully")) {
						final CartOperation cart_operation = new CartOperation(
								context);
						cart_operation.getCart();

						cart_operation
								.setCartListener(new ICartOperation() {

									@Override
									public void onCartChanged(
											String strCart) {
										try {
											cart = new CartGetter()
													.getCartItems(strCart);
											UpdateCart();
											edtCupon.setText("");
										} catch (Exception e) {
											e.printStackTrace();
											new ErrorParser(context).showTextError(context.getString(R.string.request_failed));
										}

									}
								});

					}
				} else {
					// On a non-success result, "info" is read as an object rather than as the
					// array used in the success branch.
					jobj = jobj.getJSONObject("info");
					new ErrorParser(context).showTextError(jobj.getString("err_msg"));
				}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
				
			}

			@Override
			public void onFinish() {
				pDialog.dismiss();
			}
		});
	}

	/**
	 * Fetches the whole cart. The "info" object of a successful reply is turned back into a string
	 * for CartGetter, and UpdateCart redraws. Server errors show err_msg; parse errors and
	 * transport failures show the request_failed text.
	 */
	public void getCartItems() {
		RequestParams params = new RequestParams();
		params.put("method", "KanCart.ShoppingCart.Get");
		if (AppController.getInstance().isLogin)
			params.put("session",
					AppController.getInstance().sessionKey);

		params.put("language", Const.strLanguage);
		params.put("format", "JSON");
		params.put("currency", Const.strCurrencyCode);
		
		AppController.getInstance().client.post("https://api.example/calnonor/zenapp/zencartapi/kc_server.php", params, new AsyncHttpResponseHandler() {

			@Override
			public void onStart() {
				pDialog.show();
				
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				try {
					String res = new String(response);
					JSONObject jobj = new JSONObject(res);
					Log.d(TAG, "response: "+res);
					if (jobj.getString("result").equals("success")) {
						jobj = jobj.getJSONObject("info");
						cart = new CartGetter().getCartItems(jobj.toString());
						UpdateCart();
					} else {
						jobj = jobj.getJSONObject("info");
						new ErrorParser(context).showTextError(jobj.getString("err_msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
					new ErrorParser(context).showTextError(context.getString(R.string.request_failed));
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse,
					Throwable error) {
				new ErrorParser(context).showTextError(context.getString(R.string.request_failed));
			}

			@Override
			public void onFinish() {
				pDialog.dismiss();
			}
		});
	}

	/**
	 * Stores the item count in AppController and calls setMenu so the drawer can show it, then
	 * rebuilds the list from the current cart. A count of zero removes the adapter, so the header
	 * and totals disappear too. It always ends on the cart tab, which also hides the coupon panel
	 * after a coupon is applied.
	 */
	public void UpdateCart() {

		AppController.getInstance().cartItem = cart.cart_items_count;
		context.setMenu();
		if (cart.cart_items_count != 0) {
			// The item count is captured so that clicks on the header and total rows, which come
			// after the items, do not open a product.
			final int size = cart.cart_items.size();
			adapter = new CartItemsAdapter();
			cartList.setAdapter(adapter);
			cartList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int pos, long id) {
					if (pos < size) {
						Intent intent = new Intent(context,
								SingleProductDrawerActivity.class);
						// item_id is held as a string and must parse as an int; otherwise
						// Integer.parseInt throws here.
						intent.putExtra("item_id",
								Integer.parseInt(cart.cart_items
										.get(pos).item_id));
						intent.putExtra("item_name",
								cart.cart_items.get(pos).item_title);
						startActivity(intent);
					}
				}
			});
		} else {
			cartList.setAdapter(null);
		}
		SelectCart();
	}

	/**
	 * Offers quantities 1 to 20. which is zero-based, so picking the third row (which = 2) sends a
	 * quantity of 3. The item key is read from cart at click time, using the row position passed
	 * in.
	 */
	public void displayQtyPopUp(final int pos) {

		AlertDialog.Builder builderSingle = new AlertDialog.Builder(context);
		final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
				context, android.R.layout.select_dialog_singlechoice);

		for (int i = 1; i <= 20; i++) {
			arrayAdapter.add(String.valueOf(i) + " "
					+ getResources().getString(R.string.items));
		}

		builderSingle.setAdapter(arrayAdapter,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, final int which) {
						
						final CartItems cartItem = cart.cart_items.get(pos);
						final String key = cartItem.cart_item_id;
						Log.d(TAG, "KEY : " + key);
						final CartOperation cart_operation = new CartOperation(
								context);
						cart_operation.doChangeQuantity(key, which + 1);

						cart_operation
								.setCartListener(new ICartOperation() {

									@Override
									public void onCartChanged(
											String strCart) {
										try {
											cart = new CartGetter()
													.getCartItems(strCart);
											UpdateCart();
											edtCupon.setText("");
										} catch (Exception e) {
											e.printStackTrace();
											new ErrorParser(context).showTextError(context.getString(R.string.request_failed));
										}

									}
								});

					}
				});

		builderSingle.show();

	}

	public class CartItemsAdapter extends BaseAdapter {

		/**
		 * Captured when the adapter is constructed, so a later cart replacement is not seen until
		 * UpdateCart creates a new adapter.
		 */
		ArrayList<CartItems> cartItems = cart.cart_items;
		ArrayList<Total> cartTotal = cart.price_infos;
		Typeface font = Typeface.createFromAsset(context.getAssets(),
				"fonts/HelveticaNeueLTPro-Roman.otf");

		Typeface font_light = Typeface.createFromAsset(context.getAssets(),
				"fonts/HelveticaNeueLTPro-Lt.otf");

		@Override
		public int getCount() {

			// Rows are the items, then one header row, then one row per price total. For example,
			// 2 items and 3 totals give 6 rows: the header is at position 2 and the totals at 3 to
			// 5.
			return cartItems.size() + cartTotal.size() + 1;
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// convertView is ignored and every row is inflated anew, so no state carries over
			// between rows.
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View v;
			if (position < cartItems.size()) {
				v = inflater.inflate(R.layout.single_cart_item, null, false);
				TextView tvName = (TextView) v
						.findViewById(R.id.tvCartItem_name);
				TextView tvOptions = (TextView) v
						.findViewById(R.id.tvCartItem_Options);
				TextView tvPrice = (TextView) v
						.findViewById(R.id.tvCartItem_Price);

				TextView tvQty = (TextView) v.findViewById(R.id.tvCartItem_Qty);

				ImageView ivThumb = (ImageView) v
						.findViewById(R.id.ivCartItem_thumbnail);
				String img = cartItems.get(position).thumbnail_pic_url;
				if (img != null) {
					// Thumbnails bypass Picasso's memory cache for both reading and writing; a
					// null URL skips loading entirely.
					AppController.getInstance().picasso.load(img).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
					.fit().placeholder(R.drawable.logo1)
							.into(ivThumb);
				}
				tvName.setText(Html.fromHtml("<font color=#717171>"
						+ cartItems.get(position).item_title.trim()
						+ "</font>"));
				tvOptions.setText(cartItems.get(position).display_skus);
				// Line price is unit price times quantity. For example, 12.5 × 3 gives 37.5,
				// formatted by Const.format after the currency symbol.
				double total = cartItems.get(position).item_price
						* cartItems.get(position).qty;
				tvPrice.setText(Html.fromHtml(Const.strCurrency
						+ Const.format.format(total)));
				tvQty.setText(String.valueOf(cartItems.get(position).qty));

				LinearLayout llQty = (LinearLayout) v
						.findViewById(R.id.llCartItem_Qty);
				llQty.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						displayQtyPopUp(position);
					}
				});
				v.findViewById(R.id.img_delete).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Reads the key from cart at click time rather than from the list the
						// adapter captured.
						final String key = cart.cart_items.get(position).cart_item_id;
						Log.d(TAG, "KEY : " + key);
						final CartOperation cart_operation = new CartOperation(
								context);
						cart_operation.RemoveCart(key);
		
						cart_operation
								.setCartListener(new ICartOperation() {
		
									@Override
									public void onCartChanged(
											String strCart) {
										try {
											cart = new CartGetter()
													.getCartItems(strCart);
											UpdateCart();
										} catch (Exception e) {
											new ErrorParser(context).showTextError(context.getString(R.string.request_failed));
										}
		
									}
								});
						
					}
				});
			} else if (position == cartItems.size()) {

				v = inflater.inflate(R.layout.cart_header, null, false);
			} else {
				// Maps back into cartTotal. With 2 items, position 3 gives total index 0 (3 − 2 −
				// 1).
				int temp_pos = position - cartItems.size() - 1;
				v = inflater.inflate(R.layout.cart1, null, false);

				TextView tvName = (TextView) v.findViewById(R.id.tv_label);
				TextView tvValue = (TextView) v.findViewById(R.id.tv_label_value);
				tvValue.setText(Html.fromHtml(Const.strCurrency
						+ Const.format.format(cartTotal.get(temp_pos).price)));

				tvName.setText(cartTotal.get(temp_pos).name.trim());

			}
			return v;
		}
	}

}
