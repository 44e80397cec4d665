/*
 * Drives a multi-step checkout screen against a remote shop server. If the user is already logged
 * in, or logs in through a dialog opened from the radio group, it fetches checkout details into
 * jobjCheckout, shows the billing and shipping addresses and the shipping method, and then enables
 * the step headers. Each header launches a picker activity for a result: returned CheckoutJson
 * replaces jobjCheckout and redraws the steps, while the payment result fills an order summary
 * list and wires the confirm button. Confirming posts the order, the paypalwpp path detours
 * through a redirect step and a final pay call, and each successful path reloads the cart and
 * restarts the home screen.
 */
package com.CalnoNor.checkout;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.CalnoNor.ForgetPassword;
import com.CalnoNor.JSONParser.CartGetter;
import com.CalnoNor.JSONParser.ErrorParser;
import com.CalnoNor.JSONParser.UserGetter;
import com.CalnoNor.NavigationDrawer;
import com.CalnoNor.R;
import com.CalnoNor.SignUp;
import com.CalnoNor.model.Cart;
import com.CalnoNor.model.CartItems;
import com.CalnoNor.model.PaymentMethodModel;
import com.CalnoNor.model.Place;
import com.CalnoNor.model.Total;
import com.CalnoNor.volley.AppController;
import com.CalnoNor.volley.Const;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONObject;

public class CheckOutActivity extends ActionBarActivity implements View.OnClickListener {
	/**
	 * Login dialog, built when the register radio option is picked. onClick and doLogin read its
	 * views and dismiss it, so they rely on it having been created first.
	 */
	private Dialog dialog;
	
	// variables for all View ID's
	private ScrollView svMain;
	private RadioGroup rgUser;
	
	// TextView body of Different steps like billing address and Delivery address
	private TextView tv_step2, tv_step3,tv_step4,tv_step5;
	/**
	 * Body of step 6, the order summary. It stays hidden until a payment method comes back from
	 * the payment screen.
	 */
	private View lvbody6;
	
	// linear Layout for open different activities like Address, selection, shipping modes,shipping methods
	private LinearLayout lv_step2,lv_step3,lv_step4,lv_step5,lv_step6;
	/**
	 * Parser that turns checkout JSON into model objects: places, payment methods, cart items and
	 * totals.
	 */
	private UserGetter parser;
	/**
	 * One non-cancelable progress dialog shared by every request below. Each handler shows it in
	 * onStart and dismisses it in onFinish.
	 */
	private ProgressDialog pDialog;
	/**
	 * Latest checkout snapshot, the server's info object. getCheckoutDetails sets it, and the
	 * CheckoutJson extra returned by the address and shipping pickers replaces it. It is null
	 * until the first fetch succeeds.
	 */
	private JSONObject jobjCheckout;
	private static String TAG = CheckOutActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.payment_info);
		parser = new UserGetter();
		pDialog = new ProgressDialog(this);
		pDialog.setMessage(getResources().getString(R.string.loading));
		pDialog.setCancelable(false);
		rgUser = (RadioGroup) findViewById(R.id.rg_userType);
		tv_step2 = (TextView) findViewById(R.id.tv_step2_body);
		tv_step3 = (TextView) findViewById(R.id.tv_step3_body);
		tv_step4 = (TextView) findViewById(R.id.tv_step4_body);
		tv_step5 = (TextView) findViewById(R.id.tv_step5_body);
		
		lv_step2 = (LinearLayout) findViewById(R.id.step2_header);
		lv_step3 = (LinearLayout) findViewById(R.id.step3_header);
		lv_step4 = (LinearLayout) findViewById(R.id.step4_header);
		lv_step5 = (LinearLayout) findViewById(R.id.step5_header);
		lv_step6 = (LinearLayout) findViewById(R.id.step6_header);
		
		svMain = (ScrollView) findViewById(R.id.sv_main);
		lvbody6 = findViewById(R.id.step6_body);



		// A logged-in user skips the guest/register choice and the details load at once. Otherwise
		// nothing loads until a login succeeds.
		if (AppController.getInstance().isLogin) {
			rgUser.setVisibility(View.GONE);
			getCheckoutDetails();
		}
		rgUser.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				Log.d(TAG, "onCheckdChange");
				switch (checkedId) {

				case R.id.rb_Register:
					// Removes the billing header's listener. Headers get listeners again only in
					// setCheckoutDetails, after the details load.
					lv_step2.setOnClickListener(null);
					dialog = new Dialog(
							CheckOutActivity.this,
							R.style.FullHeightDialog);
					dialog.getWindow().setBackgroundDrawable(
							new ColorDrawable(Color.parseColor("#00000000")));
					dialog.setContentView(R.layout.login);
					dialog.setTitle("Animation Dialog");
					dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
					dialog.setCanceledOnTouchOutside(false);
					// All four dialog controls route to this activity's onClick, which tells them
					// apart by view id.
					dialog.findViewById(R.id.btnSingIn).setOnClickListener(
							CheckOutActivity.this);
					dialog.findViewById(R.id.img_cancel).setOnClickListener(
							CheckOutActivity.this);
					dialog.findViewById(R.id.tv_forget_pass)
							.setOnClickListener(CheckOutActivity.this);
					dialog.findViewById(R.id.tv_sign_up).setOnClickListener(
							CheckOutActivity.this);
					dialog.show();

					break;
				default:
					break;
				}
			}

		});

		
		// Looks up the platform's action bar title view by resource name, since that view is not
		// part of this layout, so its text color can be set.
		final int titleId = getResources().getIdentifier("action_bar_title", "id", "android");
		TextView tvTitle = (TextView) findViewById(titleId);
		tvTitle.setTextColor(Color.parseColor("#4E6A9F"));
		getActionBar().setBackgroundDrawable(
				new ColorDrawable(Color.parseColor("#ffffff")));
		getActionBar().setIcon(R.drawable.ic_launcher);
		getActionBar().setTitle("Checkout");
	}


	@Override
	public void onClick(View v) {
		// One handler serves both the login dialog controls and the step headers. The header cases
		// are reachable only after setCheckoutDetails attaches this listener.
		switch (v.getId()) {
		case R.id.img_cancel:
			dialog.dismiss();
			break;
		case R.id.tv_forget_pass:
			startActivity(new Intent(this, ForgetPassword.class));
			break;
		case R.id.btnSingIn:
			EditText ev_email = (EditText) dialog.findViewById(R.id.etEmail);
			EditText ev_pass = (EditText) dialog.findViewById(R.id.etPass);
			String mail = ev_email.getText().toString();
			String pass = ev_pass.getText().toString();

			// Login is attempted only when both fields are non-empty. Otherwise an error text is
			// shown and no request is sent.
			if (mail.equals("") || pass.equals("")) {
				new ErrorParser(this)
						.showTextError(" Warning: Your account has exceeded allowed number of login attempts. Please try again in 1 hour");
			} else {
				doLogin(mail, pass);
			}

			break;
		case R.id.tv_sign_up:
			startActivity(new Intent(this, SignUp.class));
			break;

		case R.id.step2_header:
			// Address pickers open only for a logged-in user. Request code 4 marks billing and 5
			// marks delivery, so onActivityResult can tell the results apart.
			if (AppController.getInstance().isLogin) {
			
				Intent intent=new Intent(this, SelectAddress.class);
				intent.putExtra("ActivityName", "BillingAdddress");
				startActivityForResult(intent, 4);
			}
			break;
		case R.id.step3_header:
			if (AppController.getInstance().isLogin) {
			
				Intent deliveryIntent=new Intent(this, SelectAddress.class);
				deliveryIntent.putExtra("ActivityName", "DeliveryAddress");
				startActivityForResult(deliveryIntent, 5);
			}
			break;
		case R.id.step4_header:
		// Passes the first review order's shipping methods and current selection as JSON strings.
		// If jobjCheckout is still null or lacks these keys, the exception is caught and printed
		// and nothing opens.
		try
			{
		
		Intent shippingIntent = new Intent(this, DeliveryMethod.class);
		shippingIntent.putExtra("shipping_methods", jobjCheckout.getJSONArray("review_orders").getJSONObject(0).getJSONArray("shipping_methods").toString());
		shippingIntent.putExtra("selected_shipping_method_id",jobjCheckout.getJSONArray("review_orders").getJSONObject(0).getString("selected_shipping_method_id"));
		startActivityForResult(shippingIntent, 6);
			}
		catch(Exception e)
		{
			e.printStackTrace();
		}
			break;
		case R.id.step5_header:
		try
			{
		// The payment picker receives the whole payment_methods array as a string. Its result
		// comes back as code 7 and goes to conform_Click.
		Intent paymentIntent = new Intent(this, PaymentMethod.class);
		paymentIntent.putExtra("payment_methods", jobjCheckout.getJSONArray("payment_methods").toString());
		startActivityForResult(paymentIntent, 7);
			}
		catch(Exception e)
		{
			e.printStackTrace();
		}
			break;
		}
	}
	
	/**
	 * Final pay call for the paypalwpp path, run after the redirect step returns with request code
	 * 8. It sends the token saved by CheckoutConfirm. On a success result it reloads the cart,
	 * which leads back to the home screen; otherwise it shows the server's err_msg.
	 */
	private void SUCCESS( )
	{
		RequestParams param = new RequestParams();
		param.put("method", "KanCart.ShoppingCart.PayPalEC.Pay");
		param.put("session", AppController.getInstance().sessionKey);
		param.put("language", Const.strLanguage);
		param.put("format", "JSON");
		param.put("currency", Const.strCurrencyCode);
		param.put("token",Token);
		
		AppController.getInstance().client.post("https://shop.example/zencartapi/kc_server.php", param, new AsyncHttpResponseHandler() {

					@Override
					public void onFailure(int arg0, Header[] arg1, byte[] arg2,
							Throwable arg3) {
						Log.d(TAG, "onFailure");
						new ErrorParser(CheckOutActivity.this).showTextError(getString(R.string.request_failed));
					}

					@Override
					public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
						Log.d(TAG, "onsuccess");
						try {
							String res = new String(arg2);
							Log.d(TAG, "response" + res);
							JSONObject jobj = new JSONObject(res);
							if (jobj.getString("result").equals(
									"success")) {
								jobj = jobj.getJSONObject("info");
								Toast.makeText(CheckOutActivity.this,
										"SUCCESSFULLY ORDER CONFIRM", Toast.LENGTH_SHORT).show();
								getCart();
								
							} else {
								jobj = jobj.getJSONObject("info");
								new ErrorParser(CheckOutActivity.this)
										.showTextError(jobj
												.getString("err_msg"));
							}
						} catch (Exception e) {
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
	
	/**
	 * Sizes a ListView tall enough to show every row, because it sits inside a ScrollView. Each
	 * row is built and measured, the heights are summed, and one divider is added between each
	 * pair of rows. For example, three rows of 100 px with 2 px dividers give 300 + 2 × 2 = 304
	 * px.
	 */
	private static void getListViewSize(ListView myListView) {
	    ListAdapter myListAdapter = myListView.getAdapter();
	    if (myListAdapter == null) {
	        //nothing to measure
	        return;
	    }
	    //sum the heights of all rows to get the final size
	    int totalHeight = 0;
	    for (int size = 0; size < myListAdapter.getCount(); size++) {
	        View listItem = myListAdapter.getView(size, null, myListView);
	        // Passing 0 for both specs means UNSPECIFIED mode with size zero, so each row reports
	        // its natural height.
	        listItem.measure(0, 0);
	        Log.d("view "+size+" size", listItem.getMeasuredHeight()+"");
	        totalHeight += listItem.getMeasuredHeight();
	    }
	    Log.d("height of listItem:", totalHeight+"");
	    //setting listview height to fit all rows
	    ViewGroup.LayoutParams params = myListView.getLayoutParams();
	    params.height = totalHeight + (myListView.getDividerHeight() * (myListAdapter.getCount() - 1));
	    myListView.setLayoutParams(params);

	}
	
	
	
	/**
	 * Handles the payment picker's result bundle. It shows the chosen method's title in step 5 and
	 * keeps the card fields when the code is authorizenet_aim. It builds the order summary from
	 * cart_items in jobjCheckout's first review order and from price_infos. The confirm button
	 * then sends the chosen method and comment to CheckoutConfirm. Any parse error is caught and
	 * printed, leaving the summary unfilled.
	 */
	private void conform_Click(Bundle bandle)
	{
	
		try
		{
			
			PaymentMethodModel SelectedPaymentMethod= parser.getPaymentMethod(bandle.getString("SelectedPaymentMethod"));
			String Comment = bandle.getString("Comments");
			tv_step5.setText(SelectedPaymentMethod.pm_title);
			if(SelectedPaymentMethod.pm_code.equals("authorizenet_aim"))
			{
				// Stored on the activity so CheckoutConfirm can read them later, when the confirm
				// button is pressed.
				strCardOwner = bandle.getString("cardOwner");
				strCardNumber = bandle.getString("cardNumber");
				expiryYear = bandle.getString("expiryYear");
				expiryMonth = bandle.getString("expiryMonth");
				strCardCvc = bandle.getString("cardCVC");
			}
			lvbody6.setVisibility(View.VISIBLE);
			ListView lvCartItems = (ListView) findViewById(R.id.lvcart);
			
			String strItem = jobjCheckout.getJSONArray("review_orders").getJSONObject(0).getString("cart_items");
			String strTotal = jobjCheckout.getJSONArray("price_infos").toString();

			CartItemsAdapter cartItemAdapter = new CartItemsAdapter(this,
					parser.getCartItems(strItem),
					parser.getCartTotal(strTotal));
			lvCartItems.setAdapter(cartItemAdapter);

			
			
			 // The listener is replaced on every payment result, so confirm uses the latest method
			 // and comment.
			 findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					CheckoutConfirm(SelectedPaymentMethod,Comment);
				}
			});
			 
			getListViewSize(lvCartItems);
			 // The scroll is posted to the view's queue so it runs after the new list height is
			 // laid out. Scrolling immediately could stop short of the confirm button.
			 svMain.post (new Runnable(){
			        @Override
			        public void run( ) {
			        	svMain.fullScroll( ScrollView.FOCUS_DOWN );
			        }
			    });
		 }
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Fetches the checkout detail for the current session. On a success result, the info object
	 * becomes jobjCheckout and the steps are redrawn; otherwise err_msg is shown. A network
	 * failure is only logged, which leaves the headers without listeners.
	 */
	private void getCheckoutDetails() {
		RequestParams param = new RequestParams();
		param.put("method", "KanCart.ShoppingCart.Checkout.Detail");
		param.put("session", AppController.getInstance().sessionKey);
		param.put("language", Const.strLanguage);
		param.put("format", "JSON");
		param.put("currency", Const.strCurrencyCode);
		AppController.getInstance().client.post("https://shop.example/zencartapi/kc_server.php", param,
				new AsyncHttpResponseHandler() {

					@Override
					public void onFailure(int arg0, Header[] arg1, byte[] arg2,
							Throwable arg3) {
						Log.d(TAG, "onFailure");
					}

					@Override
					public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
						Log.d(TAG, "onsuccess");
						try {
							String res = new String(arg2);
							Log.d(TAG, "response" + res);
							JSONObject jobj = new JSONObject(res);
							if (jobj.getString("result").equals(
									"success")) {
								jobjCheckout = jobj
										.getJSONObject("info");
								setCheckoutDetails();
								
							} else {
								jobj = jobj.getJSONObject("info");
								new ErrorParser(CheckOutActivity.this)
										.showTextError(jobj
												.getString("err_msg"));
							}
						} catch (Exception e) {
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
	
	/**
	 * Redraws steps 2–4 from jobjCheckout, then enables the five step headers. The listeners are
	 * set last, so if any key is missing the exception skips them and the headers stay
	 * unclickable.
	 */
	private void setCheckoutDetails()
	{
		try
		{

   Log.d(TAG,"setCheckoutDetails");
			SetAddress(true,jobjCheckout.getJSONObject("billing_address"));	
			SetAddress(false,jobjCheckout.getJSONObject("shipping_address"));
			// Step 4 shows the first review order's selected_shipping_methods string exactly as
			// given.
			tv_step4.setText(jobjCheckout.getJSONArray("review_orders").getJSONObject(0).getString("selected_shipping_methods"));
			lv_step2.setOnClickListener(this);
			lv_step3.setOnClickListener(this);
			lv_step4.setOnClickListener(this);
			lv_step5.setOnClickListener(this);
			lv_step6.setOnClickListener(this);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Formats a place as lines ending in ", \n": name, address1, an optional address2, then "city
	 * - postcode". The flag picks the billing body (step 2) or the delivery body (step 3).
	 */
	private void SetAddress(boolean ForBilling,JSONObject jobjAddress)
	{
		Place place =parser.getPlace(jobjAddress);

		String strAddress = "";
		strAddress += place.firstname+" "+place.lastname+", \n";
		strAddress += place.address1+", \n";
		// The address2 line is added only when it is non-empty, so an empty address2 gives one
		// line fewer.
		if(!place.address2.equals("")) strAddress += place.address2+", \n";
		strAddress += place.city+" - "+place.postcode+", \n";
	// Email, telephone and fax are appended only when an email is present. The fax value ends the
	// text without a trailing separator.
	if(place.email!=null && !place.email.equals(""))
		{
			strAddress += place.email +" "+ place.telephone +", \n"+  place.fax ;
		}
		if(ForBilling)tv_step2.setText(strAddress);
		else tv_step3.setText(strAddress);
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "return Result");
		// A cancelled or failed picker leaves the screen unchanged.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// Codes 4–6 match the requests sent from onClick: billing, delivery and shipping
			// method. Each returns a full updated checkout as CheckoutJson, which replaces the
			// snapshot and triggers a redraw.
			case 4:
				try
				{
					jobjCheckout = new JSONObject(data.getStringExtra("CheckoutJson"));
					setCheckoutDetails();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 5:
				try
				{
					jobjCheckout = new JSONObject(data.getStringExtra("CheckoutJson"));
					setCheckoutDetails();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				break;
				case 6:
				try
				{
				jobjCheckout = new JSONObject(data.getStringExtra("CheckoutJson"));
				setCheckoutDetails();
				}
				catch (Exception e) {
				e.printStackTrace();
				}
				break;
				case 7:
					conform_Click(data.getExtras());
					break;
				// Code 8 comes back from the paymentStep activity after the redirect flow; the
				// final pay call follows.
				case 8:
					Toast.makeText(CheckOutActivity.this,
							"PAY SUCCESSFULLY", Toast.LENGTH_SHORT).show();
					SUCCESS();
					break;
				default:
					break;
			}
			 
		}
	}
	
	/**
	 * Token comes from the paypalwpp confirm response and is sent back by SUCCESS. The card fields
	 * below are filled by conform_Click for authorizenet_aim and sent by CheckoutConfirm.
	 */
	private String Token ;
	private String strCardOwner = null;
	private String strCardNumber = null;
	private String strCardCvc = null;
	private String expiryMonth = null;
	private String expiryYear = null;
	/**
	 * Posts the order-done request with the method code and comment. paypalwpp adds redirect and
	 * flow parameters, authorizenet_aim adds the stored card fields, and other codes add neither.
	 * On success, paypalwpp saves the token and opens paymentStep with the redirect url as request
	 * 8; other methods show a toast and reload the cart.
	 */
	private void CheckoutConfirm(final PaymentMethodModel SelectedPaymentMethod,String Comment)
	{
		RequestParams param = new RequestParams();
		param.put("method", "KanCart.Checkout.Done");
		param.put("session", AppController.getInstance().sessionKey);
		param.put("language", Const.strLanguage);
		param.put("format", "JSON");
		param.put("currency", Const.strCurrencyCode);
		param.put("payment_method", SelectedPaymentMethod.pm_code);
		param.put("comments", Comment);
		if(SelectedPaymentMethod.pm_code.equals("paypalwpp"))
		{
			param.put("return_url", "http://shop.example/");
			param.put("cancel_url", "http://shop.example/");
			param.put("markflow", "1");
			param.put("clearSess", "1");
			param.put("stage", "final");
		}
		else
			if(SelectedPaymentMethod.pm_code.equals("authorizenet_aim"))
				{
					param.put("authorizenet_aim_cc_owner", strCardOwner);
					param.put("authorizenet_aim_cc_number", strCardNumber);
					param.put("authorizenet_aim_cc_expires_month", expiryMonth);
					param.put("authorizenet_aim_cc_expires_year", expiryYear);
					param.put("authorizenet_aim_cc_cvv", strCardCvc);
				}
	
		AppController.getInstance().client.post("https://shop.example/zencartapi/kc_server.php", param,
				new AsyncHttpResponseHandler() {

					@Override
					public void onFailure(int arg0, Header[] arg1, byte[] arg2,
							Throwable arg3) {
						Log.d(TAG, "onFailure");
						new ErrorParser(CheckOutActivity.this).showTextError(getString(R.string.request_failed));
					}

					@Override
					public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
						Log.d(TAG, "onsuccess");
						try {
							String res = new String(arg2);
							Log.d(TAG, "CheckoutConfirm response" + res);
							JSONObject jobj = new JSONObject(res);
							if (jobj.getString("result").equals(
									"success")) {
								jobj = jobj.getJSONObject("info");
								if(SelectedPaymentMethod.pm_code.equals("paypalwpp"))
								{
									Token=jobj.getString("token");
									String paypal_redirect_url=jobj.getString("paypal_redirect_url");
									Intent i=new Intent(CheckOutActivity.this, paymentStep.class);
									i.putExtra("paypal_redirect_url", paypal_redirect_url);
									startActivityForResult(i, 8);
								}
								else
								{
								Toast.makeText(CheckOutActivity.this,
										"SUCCESSFULLY ORDER CONFIRM", Toast.LENGTH_SHORT).show();
								getCart();
								}
								
							} else {
								jobj = jobj.getJSONObject("info");
								new ErrorParser(CheckOutActivity.this)
										.showTextError(jobj
												.getString("err_msg"));
							}
						} catch (Exception e) {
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
	
	/**
	 * Reloads the cart, sending the session only when logged in. On success it stores the new item
	 * count in AppController, starts NavigationDrawer as a fresh task, and finishes this screen. A
	 * network failure is ignored.
	 */
	private void getCart() {
		RequestParams param = new RequestParams();
		param.put("method", "KanCart.ShoppingCart.Get");
		if (AppController.getInstance().isLogin) {
			param.put("session", AppController.getInstance().sessionKey);

		}
		param.put("language", Const.strLanguage);
		param.put("format", "JSON");
		param.put("currency", Const.strCurrencyCode);
		AppController.getInstance().client.post("https://shop.example/zencartapi/kc_server.php", param,
				new AsyncHttpResponseHandler() {

					@Override
					public void onFailure(int arg0, Header[] arg1, byte[] arg2,
							Throwable arg3) {

					}

					@Override
					public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
						try {
							String res = new String(arg2);
							JSONObject jobj = new JSONObject(res);
							Log.d(TAG, "response: " + res);
							if (jobj.getString("result").equals(
									"success")) {
								jobj = jobj.getJSONObject("info");
								Cart cart = new CartGetter()
										.getCartItems(jobj.toString());
								AppController.getInstance().cartItem = cart.cart_items_count;

								Intent intent = new Intent(CheckOutActivity.this,
										NavigationDrawer.class);
								// NEW_TASK combined with CLEAR_TASK ends every activity in the
								// task, so Back cannot return to checkout.
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(intent);
								finish();
							} else {
								jobj = jobj.getJSONObject("info");
								new ErrorParser(CheckOutActivity.this)
										.showTextError(jobj
												.getString("err_msg"));
							}
						} catch (Exception e) {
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

	/**
	 * Logs in with the dialog's credentials. On success it records login state, session key and
	 * username in AppController and saves the email and password in private shared preferences. It
	 * then closes the dialog, hides the user type choice and loads the checkout details, which
	 * need the new session key.
	 */
	private void doLogin(String email, String password) {
		RequestParams param = new RequestParams();
		param.put("method", "KanCart.User.Login");
		param.put("email", email);
		param.put("pwd", password);
		param.put("language", Const.strLanguage);
		param.put("format", "JSON");
		param.put("currency", Const.strCurrencyCode);
		AppController.getInstance().client.post("https://shop.example/zencartapi/kc_server.php", param,
				new AsyncHttpResponseHandler() {

					@Override
					public void onFailure(int arg0, Header[] arg1, byte[] arg2,
							Throwable arg3) {
						Log.d(TAG, "onFailure");
					}

					@Override
					public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
						try {
							JSONObject jobj = new JSONObject(new String(arg2));
							if (jobj.getString("result").equals("success")) {
								jobj = jobj.getJSONObject("info");
								AppController.getInstance().isLogin = true;
								AppController.getInstance().sessionKey = jobj.getString("sessionkey");
								AppController.getInstance().UNAME = jobj.getString("username");
								getSharedPreferences(getResources().getString(R.string.login_Preference), MODE_PRIVATE).edit()
										.putString(getResources().getString(R.string.pre_email), email)
										.putString(getResources().getString(R.string.pre_pass), password).commit();
								dialog.dismiss();
								rgUser.setVisibility(View.GONE);
								getCheckoutDetails();
							} else {
								jobj = jobj.getJSONObject("info");
								new ErrorParser(CheckOutActivity.this)
										.showTextError(jobj.getString("err_msg"));
							}
						} catch (Exception e) {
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
	private void getInitData(boolean LoadFirst) {
	}

	

	/**
	 * Adapter for the summary list: cart items first, then price totals, in one row sequence.
	 */
	private class CartItemsAdapter extends BaseAdapter {
		Context context;
		ArrayList<CartItems> cartItems;
		ArrayList<Total> cartTotal;

		public CartItemsAdapter(Context c, ArrayList<CartItems> CartItems,
				ArrayList<Total> mArray) {
			context = c;
			cartItems = CartItems;
			cartTotal = mArray;
		}

		@Override
		public int getCount() {
			// Row count is items plus totals, so 2 items and 3 totals give 5 rows.
			return cartItems.size() + cartTotal.size();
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
			int temp_pos;
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v;
			// Positions below the item count are cart rows. The rest map to totals by subtracting
			// that count, so position 3 with 2 items is total index 1.
			if (position < cartItems.size()) {
				// A new view is inflated for every row and convertView is ignored. getListViewSize
				// also calls this method with a null convertView.
				v = inflater.inflate(R.layout.single_cart, null, false);
				TextView tvName = (TextView) v
						.findViewById(R.id.tvCartItem_name);
				TextView tvOptions = (TextView) v
						.findViewById(R.id.tvCartItem_Options);
				TextView tvPrice = (TextView) v
						.findViewById(R.id.tvCartItem_Price);
				TextView tvUnitPrice = (TextView) v
						.findViewById(R.id.tvCartItem_unitPrice);
				TextView tvQty = (TextView) v.findViewById(R.id.tvCartItem_Qty);

				tvName.setText(cartItems.get(position).item_title.trim());
				tvName.setSingleLine(true);
				tvName.setEllipsize(TextUtils.TruncateAt.END);
				tvOptions.setText(cartItems.get(position).display_skus);
				// Row total is unit price times quantity, e.g. 2.50 × 3 = 7.50. It is then
				// prefixed with the currency string, formatted, and parsed as HTML.
				double total = cartItems.get(position).item_price * cartItems
						.get(position).qty;
				tvPrice.setText(Html.fromHtml(Const.strCurrency
						+ Const.format.format(total)));
				tvQty.setText(String.valueOf(cartItems.get(position).qty));
				tvUnitPrice.setText(Html.fromHtml(Const.strCurrency
						+ Const.format.format(cartItems.get(position).item_price)));

			} else {
				// rows after the cart items show the price totals
				temp_pos = position - cartItems.size();
				v = inflater.inflate(R.layout.cart1, null, false);

				TextView tvName = (TextView) v.findViewById(R.id.tv_label);
				TextView tvValue = (TextView) v
						.findViewById(R.id.tv_label_value);
				// Each total row shows its label trimmed and its price prefixed with the currency
				// string, formatted the same way as the item prices.
				tvValue.setText(Html.fromHtml(Const.strCurrency
						+ Const.format.format((cartTotal.get(temp_pos).price))));
				tvName.setText(cartTotal.get(temp_pos).name.trim());

			}
			return v;
		}
	}

	
}
