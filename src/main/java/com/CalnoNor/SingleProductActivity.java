/*
 * Shows one store product in the drawer activity's content area. It fetches the item's details by
 * id over HTTP, then fills the image pager, thumbnail strip, price, rating, description and
 * reviews, and builds a grid of tappable option cells from the item's SKU options. Tapping a cell
 * opens a dialog, and the choices are recorded in selectOption through addOptionInSelectedList or
 * add_option_select. When the app's status code is "0", checkValidation and then AddtoCart read
 * that list to post the cart request; otherwise the same button opens an email inquiry built from
 * the list. The heart icon posts a wishlist add or remove and mirrors the result into a locally
 * stored id list, and the detail response must arrive before item, the adapters or the icons are
 * usable, since they are created in its callback.
 */
package com.CalnoNor;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.CalnoNor.JSONParser.CartGetter;
import com.CalnoNor.JSONParser.ErrorParser;
import com.CalnoNor.JSONParser.ItemsDetailsGetter;
import com.CalnoNor.model.Cart;
import com.CalnoNor.model.Comment;
import com.CalnoNor.model.ItemDetails;
import com.CalnoNor.model.Option;
import com.CalnoNor.model.OptionValue;
import com.CalnoNor.utils.TinyDB;
import com.CalnoNor.views.HorizontalListView;
import com.CalnoNor.volley.AppController;
import com.CalnoNor.volley.Const;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.MemoryPolicy;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONObject;

public class SingleProductActivity extends Fragment {

	/**
	 * Host activity; it is reset from getActivity() in onCreateView, so the constructor's value
	 * only matters until then. It also receives the screen title and the updated cart.
	 */
	private SingleProductDrawerActivity context;
	/**
	 * Which of the two alternate panels (description or reviews) currently replaces the image
	 * pager; the click handlers keep at most one of them true.
	 */
	private Boolean infoVisible = false, commentVisible = false;
	private ScrollView svInfo;
	private TextView tvInfo, tvName, tvPrice, tvStatus, tvRating;
	private RatingBar rbRating;
	private ImageView ivThumbnail, ivLove;
	private ListView lvComments;
	/**
	 * Choices made so far, one Option per sku_id. Each is a fresh copy holding only the picked
	 * values, or the typed text in value for input mode. Validation, the cart request, the email
	 * body and the dialogs' pre-selection all read it.
	 */
	private ArrayList<Option> selectOption = new ArrayList<Option>();
	private static String TAG = SingleProductActivity.class.getSimpleName();
	private Button bSimilar, bAddToCart;
	/**
	 * Product id sent in the detail and wishlist requests and checked against the stored favorites
	 * list.
	 */
	private int id = 0;
	private SlideAdapter mAdapter;
	/**
	 * Root of the inflated layout, kept so BuildOptionLayout and the popup's dismiss handler can
	 * find the option container.
	 */
	private View v;
	/**
	 * Starts empty and is replaced by the parsed item on a successful detail response; the cart,
	 * email and similar-products actions all read that parsed copy.
	 */
	private ItemDetails item = new ItemDetails();

	private TinyDB tinydb;
	/**
	 * Favorite item ids loaded from TinyDB under "love_ids"; changed and written back only after
	 * the server confirms a wishlist change.
	 */
	private ArrayList<Integer> loveArray;
	private ProgressDialog pDialog;

	private ColorThumbsAdapter colorThumbsAdapter;
	private ColorItemsAdapter colorItemAdapter;
	/**
	 * Last shown Crouton, cancelled before a new one is shown so messages replace each other
	 * instead of queueing.
	 */
	private Crouton msg;
	private Style style;

	/**
	 * Empty constructor used when the system recreates the fragment; the id then comes from the
	 * arguments bundle.
	 */
	public SingleProductActivity() {
	}

	public SingleProductActivity(SingleProductDrawerActivity context, int id) {
		this.context = context;
		this.id = id;
		// The id also goes into the arguments so it survives recreation, when only the no-arg
		// constructor runs.
		Bundle args = new Bundle();
		args.putInt("id", id);
		setArguments(args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Both fields are reloaded here rather than taken from the constructor, because a
		// recreated fragment has neither of them set.
		context = (SingleProductDrawerActivity) getActivity();
		id = getArguments().getInt("id");
		View v = inflater.inflate(R.layout.view_product, container, false);
		this.v = v;

		pDialog = new ProgressDialog(context);
		pDialog.setMessage(getResources().getString(R.string.loading));
		pDialog.setCancelable(false);
		// The dialog cannot be cancelled, so the screen stays blocked until the detail request's
		// onFinish dismisses it.
		showProgressDialog();

		ViewPager mPager = (ViewPager) v.findViewById(R.id.pager);
		this.svInfo = (ScrollView) v.findViewById(R.id.svView_product_scroll_info);
		this.tvInfo = (TextView) v.findViewById(R.id.tvView_product_info);
		this.tvRating = (TextView) v.findViewById(R.id.tvView_Rating);
		this.tvName = (TextView) v.findViewById(R.id.tvView_product_name);
		this.tvPrice = (TextView) v.findViewById(R.id.tvView_product_price);
		this.tvStatus = (TextView) v.findViewById(R.id.tvView_product_status);
		this.rbRating = (RatingBar) v.findViewById(R.id.rbView_product_rating);
		this.ivThumbnail = (ImageView) v.findViewById(R.id.ivView_product_thumbnail);
		this.bSimilar = (Button) v.findViewById(R.id.bView_product_similar);
		this.bAddToCart = (Button) v.findViewById(R.id.bView_product_add_to_cart);

		// Any status code other than "0" turns the cart button into an inquiry button; the click
		// handler later branches on the same test.
		if (!AppController.getInstance().Status_code.equals("0")) {
			bAddToCart.setText("Contact Us");

		} else {
			bAddToCart.setText("Add To Cart");
		}

		Configuration croutonConfiguration = new Configuration.Builder().setDuration(2500).build();
		// One Crouton style, centred with a 2.5-second duration, shared by the cart and favorites
		// confirmations.
		style = new Style.Builder().setBackgroundColorValue(Color.parseColor("#6a89ae")).setGravity(Gravity.CENTER_HORIZONTAL).setPaddingInPixels(30).setConfiguration(croutonConfiguration).setTextSize(16).build();

		((ScrollView) v.findViewById(R.id.sc_main)).setOnTouchListener(new View.OnTouchListener() {

			// The outer scroll view takes scrolling back here: each touch on it clears any
			// disallow flag that the inner list or info pane set, so page scrolling resumes once
			// the finger leaves them. Here v is the scroll view itself, not the fragment's root
			// field.
			public boolean onTouch(View v, MotionEvent event) {
				// Let the parent of the comment list intercept touch events
				// again.
				v.findViewById(R.id.lvView_product_comments).getParent().requestDisallowInterceptTouchEvent(false);

				// Let the parent of the info scroll view intercept touch
				// events again.
				v.findViewById(R.id.svView_product_scroll_info).getParent().requestDisallowInterceptTouchEvent(false);

				return false;
			}
		});

		((ListView) v.findViewById(R.id.lvView_product_comments)).setOnTouchListener(new View.OnTouchListener() {
			// While the finger is on the reviews list, the outer scroll view must not take over
			// the gesture, or the list could never scroll inside it.
			public boolean onTouch(View v, MotionEvent event) {
				// Keep the parent from intercepting touch events.
				v.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});

		((ScrollView) v.findViewById(R.id.svView_product_scroll_info)).setOnTouchListener(new View.OnTouchListener() {
			// Same as above for the description pane; returning false leaves the pane's own
			// scrolling untouched.
			public boolean onTouch(View v, MotionEvent event) {
				// Keep the parent from intercepting touch events.
				v.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});

		Log.d(TAG, "Current Product ID::" + this.id);

		// Detail request parameters: the id is sent as a string, and language and currency come
		// from the app-wide settings.
		RequestParams params = new RequestParams();

		{
			params.put("item_id", this.id + "");
			params.put("method", "KanCart.Item.Get");
			params.put("language", Const.strLanguage);
			params.put("format", "JSON");
			params.put("currency", Const.strCurrencyCode);

			AppController.getInstance().client.post("http://shop.example/zencartapi/kc_server.php", params, new AsyncHttpResponseHandler() {

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					// A failed request only shows a generic message, and the screen keeps its
					// empty widgets.
					new ErrorParser(context).showTextError(context.getString(R.string.request_failed));
				}

				@Override
				public void onFinish() {
					// onFinish runs after both success and failure, so the blocking dialog always
					// closes.
					pDialog.dismiss();
				}

				@Override
				public void onStart() {
					pDialog.show();
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] response) {
					try {
						String res = new String(response);
						JSONObject jobj = new JSONObject(res);
						// A success reply carries the item under info.item. Any other result is
						// expected to hold err_msg under info, which the else branch shows.
						if (jobj.getString("result").equals("success")) {
							jobj = jobj.getJSONObject("info");
							jobj = jobj.getJSONObject("item");
							// ItemsDetailsGetter turns the item JSON into an ItemDetails; any
							// parsing failure lands in the catch below and shows the generic
							// error.
							item = new ItemsDetailsGetter().getItemDetails(jobj.toString());

							// The option grid is built first, so it exists before the user can
							// press add-to-cart, which validates against the selections made in
							// it.
							BuildOptionLayout();

							context.setTitle(item.item_title);

							// The pager and the thumbnail strip share item.add_images, so a page
							// index equals a thumbnail index. The two listeners below keep them in
							// step in both directions.
							mAdapter = new SlideAdapter(item.add_images);
							mPager.setAdapter(mAdapter);

							mPager.setOnPageChangeListener(new OnPageChangeListener() {
								public void onPageScrollStateChanged(int state) {

								}

								public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

								}

								// Swiping the pager moves the highlight in the thumbnail strip.
								public void onPageSelected(int pos) {
									colorThumbsAdapter.setSelectedItem(pos);
									colorThumbsAdapter.notifyDataSetChanged();
								}

							});

							// Similar products open as a new fragment in the host, which is handed
							// the parsed item.
							bSimilar.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									context.setFragment(new SimilarActivity(context, item));
								}
							});

							// Color thumbnail
							HorizontalListView lvColorOptions = ((HorizontalListView) v.findViewById(R.id.lvView_product_color_options));
							// With no extra images the strip is hidden and colorThumbsAdapter
							// stays null.
							if (item.add_images != null) {
								colorThumbsAdapter = new ColorThumbsAdapter(context, item.add_images);
								colorThumbsAdapter.setSelectedItem(0);
								lvColorOptions.setAdapter(colorThumbsAdapter);
							} else {
								lvColorOptions.setVisibility(View.GONE);
							}

							lvColorOptions.setOnItemClickListener(new OnItemClickListener() {
								// Tapping a thumbnail highlights it and moves the pager to the
								// same index.
								public void onItemClick(AdapterView<?> parent, View v, int pos, long ID) {
									colorThumbsAdapter.setSelectedItem(pos);
									colorThumbsAdapter.notifyDataSetChanged();
									mPager.setCurrentItem(pos);
								}
							});

							String image_name = item.thumbnail_pic_url;
							// NO_CACHE and NO_STORE make Picasso neither read from nor write to
							// its memory cache for this image, so it is loaded afresh each time.
							AppController.getInstance().picasso.load(image_name).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).fit().placeholder(R.drawable.logo1).into(ivThumbnail);

							rbRating.setRating(item.rating_score);

							// The description is HTML text rendered with Html.fromHtml; a null
							// description leaves the pane empty.
							if (item.detail_description != null) {
								tvInfo.setText(Html.fromHtml(item.detail_description));
							}
							tvRating.setText(item.rating_count + "");
							tvName.setText(item.item_title);
							// The price text is the currency string plus the shared number format,
							// passed through Html.fromHtml so markup in the currency string is
							// rendered.
							tvPrice.setText(Html.fromHtml(Const.strCurrency + Const.format.format(item.price)));
							tvStatus.setText(item.item_status);
							// Prices are compared as stored. When they differ, the original price
							// appears struck through beside the current one.
							if (item.original_price != item.price) {
								TextView tvPriceSpecial = (TextView) v.findViewById(R.id.tvView_product_price_special);
								tvPriceSpecial.setPaintFlags(tvPriceSpecial.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
								tvPriceSpecial.setVisibility(View.VISIBLE);
								tvPriceSpecial.setText(Html.fromHtml(Const.strCurrency + Const.format.format(item.original_price)));
							}

							// adding comments
							lvComments = ((ListView) v.findViewById(R.id.lvView_product_comments));
							// Without reviews the list keeps no adapter and shows nothing when
							// opened.
							if (item.reviews_array != null) {
								lvComments.setAdapter(new CommentsItemsAdapter(context, item.reviews_array));
							}

							final ImageView ivInfo = (ImageView) v.findViewById(R.id.ivView_product_info);
							final ImageView ivComment = (ImageView) v.findViewById(R.id.ivView_product_comment);
							ivLove = (ImageView) v.findViewById(R.id.ivView_product_love);

							// Info toggles between the description pane and the pager. Opening it
							// also hides the reviews and clears commentVisible, so the two panels
							// are never shown together.
							ivInfo.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
									if (!infoVisible) {
										mPager.setVisibility(View.GONE);
										svInfo.setVisibility(View.VISIBLE);
										lvComments.setVisibility(View.GONE);
										commentVisible = false;
										infoVisible = true;
										ivInfo.setBackgroundColor(Color.parseColor("#E9ECFA"));
										ivComment.setBackgroundColor(Color.parseColor("#ffffff"));
									} else {
										mPager.setVisibility(View.VISIBLE);
										svInfo.setVisibility(View.GONE);
										commentVisible = false;
										infoVisible = false;
										ivInfo.setBackgroundColor(Color.parseColor("#ffffff"));
										ivComment.setBackgroundColor(Color.parseColor("#ffffff"));
									}
								}
							});

							// Mirrors the info handler for the reviews list: opening it hides the
							// pager and the description, and closing it brings the pager back.
							ivComment.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
									if (!commentVisible) {
										mPager.setVisibility(View.GONE);
										svInfo.setVisibility(View.GONE);
										lvComments.setVisibility(View.VISIBLE);
										infoVisible = false;
										commentVisible = true;
										ivInfo.setBackgroundColor(Color.parseColor("#ffffff"));
										ivComment.setBackgroundColor(Color.parseColor("#E9ECFA"));
									} else {
										mPager.setVisibility(View.VISIBLE);
										lvComments.setVisibility(View.GONE);
										commentVisible = false;
										infoVisible = false;
										ivInfo.setBackgroundColor(Color.parseColor("#ffffff"));
										ivComment.setBackgroundColor(Color.parseColor("#ffffff"));
									}
								}
							});

							// marking favorites
							tinydb = new TinyDB(context);
							// loveArray holds Integer objects, and contains(id) autoboxes id, so
							// the check compares values. The heart starts red only when this
							// product is already stored.
							loveArray = tinydb.getListInt("love_ids", context);
							Log.d(TAG, "love array size" + loveArray.size());
							for (int h = 0; h < loveArray.size(); h++)
								Log.d(TAG, "love array " + h + " " + loveArray.get(h));

							if (loveArray.contains(id)) {
								ivLove.setImageResource(R.drawable.love_red);
							}

							ivLove.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {

									// A user who is not logged in is sent to the login screen.
									// isLogin is read again below, so the wishlist call goes out
									// only for a user who was already logged in.
									if (!AppController.getInstance().isLogin) {
										Intent i = new Intent(context, Login.class);
										startActivity(i);

									}
									if (AppController.getInstance().isLogin) {

										// The stored list decides the direction: present means
										// remove, absent means add. The icon and the list change
										// only after the server replies.
										if (loveArray.contains(id)) {

											WishListOperation("KanCart.Wishlist.Remove");

										} else {
											WishListOperation("KanCart.Wishlist.Add");
										}
									}

								}
							});

							bAddToCart.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {

									// Inquiry mode: instead of adding to the cart, an email draft
									// is built from the product title and the options chosen so
									// far.
									if (!AppController.getInstance().Status_code.equals("0")) {
										String str = "";

										Intent email = new Intent(android.content.Intent.ACTION_SEND);

										// set the type to 'email'
										email.setType("text/rfc822");
										String to[] = { "sales@shop.example" };
										email.putExtra(Intent.EXTRA_EMAIL, to);

										for (int i = 0; i < selectOption.size(); i++) {
											Option op = selectOption.get(i);

											str = str + "\n" + op.name + " : ";

											if (op.value != null) {
												if (op.name.equals("Line 2")) {
													str = str + op.value;
												}
											} else if (op.values != null) {
												for (int j = 0; j < op.values.size(); j++) {
													OptionValue opValue = op.values.get(j);

													if (op.values.size() - 1 != j) {

														str = str + opValue.name + ",";
													} else {
														str = str + opValue.name;
													}

												}
											}

										}
										email.putExtra(android.content.Intent.EXTRA_SUBJECT, "Calnonor Mobile Application-Product Inquiry");
										email.putExtra(Intent.EXTRA_TEXT, " Product_name : " + item.item_title + str);

										startActivity(email);
									} else {
										// Normal mode: the cart request is sent only when every
										// required select option has a choice.
										if (checkValidation()) {
											AddtoCart();
										}
									}
								}
							});
						} else {
							// On a non-success result the server's err_msg is shown. A parse
							// failure or a missing key falls to the catch, which shows the generic
							// message.
							jobj = jobj.getJSONObject("info");
							new ErrorParser(context).showTextError(jobj.getString("err_msg"));
						}
					} catch (Exception e) {
						e.printStackTrace();
						new ErrorParser(context).showTextError(context.getString(R.string.request_failed));
					}

				}

			});
		}

		return v;
	}

	/**
	 * Walks the item's own option list, not the selections, so an option the user never touched is
	 * still caught. Only options whose mode is exactly "select" and that disallow blanks are
	 * checked; radio, multiple_select and input options pass regardless. It stops at the first
	 * missing option, so one press shows at most one error.
	 */
	private boolean checkValidation() {
		boolean flag = true;

		Log.d("checkValidation", "selectOption size :: " + selectOption.size());
		for (Option option : item.skus) {
			if (option.mode.matches("select")) {
				if (!option.allow_blank) {
					if (!checkOptionID(option.sku_id)) {
						flag = false;
						String ErrorMsg = option.name + " required!";
						new ErrorParser(context).showTextError(ErrorMsg);
						break;
					}

				}
			}
		}
		Log.d(TAG, "validation :: " + flag);
		return flag;
	}

	/**
	 * True only when selectOption holds an entry with this sku_id that has at least one value. For
	 * example, a multiple-select entry whose last box was unticked has an empty list and returns
	 * false.
	 */
	private boolean checkOptionID(String id) {
		boolean flag = false;
		for (Option selectedOption : selectOption) {
			if (selectedOption.sku_id.equals(id)) {
				if (selectedOption.values.size() >= 1) {
					flag = true;
					break;
				}
			}
		}

		return flag;
	}

	/**
	 * Posts one unit of the current item, with the chosen options encoded as a JSON array string
	 * in the skus parameter. The session is added only for logged-in users.
	 */
	public void AddtoCart() {
		RequestParams params = new RequestParams();

		params.put("method", "KanCart.ShoppingCart.Add");
		if (AppController.getInstance().isLogin) {
			Log.d("session", AppController.getInstance().sessionKey);
			params.put("session", AppController.getInstance().sessionKey);
		}
		params.put("item_id", item.item_id + "");
		params.put("language", Const.strLanguage);
		params.put("format", "JSON");
		params.put("currency", Const.strCurrencyCode);
		params.put("qty", "1");

		// The array is built by hand. For example, a select option with sku_id 3 and chosen value
		// ids 5 and 7 becomes {"sku_id": "3", ..., "value": "5,7"}, with several ids joined by
		// commas inside one string. With no selections the result is "[]".
		String skuJson = "[";
		for (int i = 0; i < selectOption.size(); i++) {
			skuJson += "{";
			skuJson += " \"sku_id\": \"" + selectOption.get(i).sku_id + "\",";
			skuJson += " \"name\": \"" + selectOption.get(i).name + "\",";
			skuJson += " \"mode\": \"" + selectOption.get(i).mode + "\",";
			skuJson += " \"allow_blank\": " + selectOption.get(i).allow_blank + ",";

			// Every non-input mode reads the values list, which addOptionInSelectedList always
			// fills. Input entries created by add_option_select have only value set.
			if (!selectOption.get(i).mode.equals("input")) {
				skuJson += " \"value\": \"";
				for (int j = 0; j < selectOption.get(i).values.size(); j++) {
					OptionValue optionValue = selectOption.get(i).values.get(j);
					skuJson += optionValue.value_id;
					if (j != selectOption.get(i).values.size() - 1) {
						skuJson += ",";
					}
				}
				skuJson += "\"";
			} else {
				// typed text is escaped so quotes can't break the JSON
				skuJson += " \"value\": " + JSONObject.quote(selectOption.get(i).value);
			}
			// A comma follows each object except the last, which keeps the array valid.
			if (i == selectOption.size() - 1) {
				skuJson += "}";
			} else {
				skuJson += "},";
			}
		}
		skuJson += "]";

		Log.d(TAG, "Sku: " + skuJson);
		params.put("skus", skuJson);

		AppController.getInstance().client.post("https://shop.example/zencartapi/kc_server.php", params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				new ErrorParser(context).showTextError(context.getString(R.string.request_failed));
			}

			@Override
			public void onFinish() {
				pDialog.dismiss();
			}

			@Override
			public void onStart() {
				pDialog.show();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				try {
					String res = new String(response);
					JSONObject jobj = new JSONObject(res);
					if (jobj.getString("result").equals("success")) {
						// Any earlier confirmation is cancelled so the new message shows at once.
						if (msg != null) {
							msg.cancel();
						}
						msg = Crouton.makeText(context, item.item_title + " has been added to your shopping cart", style);
						msg.show();

						Toast.makeText(context, item.item_title + " added in cart", Toast.LENGTH_LONG).show();

						jobj = jobj.getJSONObject("info");
						// The info object of a success reply holds the whole updated cart. It
						// replaces the host's cart, and the host then refreshes its cart display.
						Cart c = new CartGetter().getCartItems(jobj.toString());
						context.cart = c;
						context.UpdateCart();
					} else {
						jobj = jobj.getJSONObject("info");
						new ErrorParser(context).showTextError(jobj.getString("err_msg"));
					}
				} catch (Exception e) {
					// Parse errors here are only logged; the user sees no message.
					e.printStackTrace();
				}
			}

		});
	}

	/**
	 * Guarded show: a second call while the dialog is up does nothing.
	 */
	private void showProgressDialog() {
		if (!pDialog.isShowing())
			pDialog.show();
	}

	private void hideProgressDialog() {
		if (pDialog.isShowing())
			pDialog.dismiss();
	}

	/**
	 * Builds the option grid into the lvoption container. It keeps only options with one of the
	 * four pickable modes, then lays them out three per row; each cell shows the option name with
	 * a drop-down mark and opens showPopUp on tap.
	 */
	private void BuildOptionLayout() {

		ArrayList<Option> temp = new ArrayList<Option>();
		// keep only options that can be selected or typed in
		{
			for (int p = 0; p < item.skus.size(); p++) {
				// matches requires the whole mode string to be one of the four alternatives, so
				// any other mode is left out of the grid.
				if (item.skus.get(p).mode.matches("multiple_select|select|radio|input")) {
					temp.add(item.skus.get(p));
				}
			}
		}
		// build view according to size of array, three options per row
		{
			int rowCount, lastRowCount;
			// The row count rounds up. Seven options give 7 % 3 = 1, so 3 rows holding 3, 3 and 1.
			// Six options give remainder 0, so 2 full rows with lastRowCount set to 3. Zero
			// options give no rows at all.
			lastRowCount = temp.size() % 3;
			if (lastRowCount == 0) {
				rowCount = temp.size() / 3;
				lastRowCount = 3;
			} else {
				rowCount = (temp.size() / 3) + 1;
			}

			LinearLayout lv_outer = (LinearLayout) v.findViewById(R.id.lvoption);

			for (int i = 0; i < rowCount; i++) {

				int rowOptions;
				if (!((i + 1) == rowCount)) {
					rowOptions = 3;
				} else {
					rowOptions = lastRowCount;
				}
				LinearLayout lv_inner = new LinearLayout(context);
				LinearLayout.LayoutParams lp_inner = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
				lv_inner.setOrientation(LinearLayout.HORIZONTAL);
				lv_inner.setLayoutParams(lp_inner);

				for (int j = 0; j < rowOptions; j++) {
					// Index into temp of this cell (row i, column j), captured as final for the
					// click listener.
					final int position = j + (i * 3);

					// build separator

					View v = new View(context);
					// Each cell is paired with a 1-pixel-wide vertical divider.
					ViewGroup.LayoutParams lpView = new ViewGroup.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT);
					v.setBackgroundColor(getResources().getColor(R.color.vertical_divider_welcome));
					v.setLayoutParams(lpView);

					LinearLayout row = new LinearLayout(context);
					// Weight 1 on every cell splits the row width evenly among its cells.
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
					row.setOrientation(LinearLayout.VERTICAL);
					row.setPadding(0, 5, 0, 0);
					row.setLayoutParams(params);
					row.setGravity(Gravity.CENTER);

					LayoutParams lpTView = new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

					// Child 0 of the cell shows the current choice. It starts as the option name
					// and is overwritten once something is picked.
					TextView tv_value = new TextView(context);
					tv_value.setText(temp.get(position).name);
					tv_value.setTextColor(Color.parseColor("#717171"));
					tv_value.setTextSize(18);
					tv_value.setLayoutParams(lpTView);

					row.addView(tv_value);

					LayoutParams lpTView1 = new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					// Child 1 holds the option name, hidden, so the dismiss handler in showPopUp
					// can find the cell for an option even after child 0 shows a choice.
					TextView tv_name = new TextView(context);
					tv_name.setText(temp.get(position).name);
					tv_name.setTextColor(Color.parseColor("#a3a3a3"));
					tv_name.setTextSize(14);
					tv_name.setLayoutParams(lpTView1);
					tv_name.setVisibility(View.GONE);

					row.addView(tv_name);

					LinearLayout.LayoutParams lpimg = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

					lpimg.gravity = Gravity.RIGHT;
					lpimg.setMargins(0, 0, 5, 5);

					ImageView imgView = new ImageView(context);
					imgView.setImageResource(R.drawable.drop_down_indicator);
					imgView.setLayoutParams(lpimg);

					row.addView(imgView);

					// Inserting each cell at index 0 and its divider at index 1 reverses the
					// order: after options A, B, C the row holds C, divider, B, divider, A,
					// divider. Cells therefore sit at even indices and dividers at odd ones, which
					// the dismiss handler relies on when it steps by two.
					lv_inner.addView(row, 0);
					lv_inner.addView(v, 1);

					row.setOnClickListener(new OnClickListener() {
						public void onClick(View view) {
							showPopUp(temp.get(position), position, view);
						}
					});

				}

				lv_outer.addView(lv_inner);
			}
		}
	}

	/**
	 * Opens a dialog for one option: input mode gets a text field, and every other mode gets a
	 * list of the option's values. Choices are recorded in selectOption, and the tapped cell's
	 * label is updated either directly or when the dialog closes.
	 */
	public void showPopUp(final Option options, final int pos, final View view) {
		// custom dialog
		final Dialog dialog = new Dialog(context, R.style.FullHeightDialog);
		// A fully transparent background, so only the custom layout's own shapes show.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));

		// Custom popup
		if (options.mode.equals("input")) {

			dialog.setContentView(R.layout.input_dialog_layout);
			final EditText tvValue = ((EditText) dialog.findViewById(R.id.edtValue));
			tvValue.setHint(options.name);

			dialog.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String Value = tvValue.getText().toString();
					// Empty text is ignored and the dialog stays open. Otherwise the text replaces
					// the cell's visible label and is stored as the option's typed value.
					if (!Value.equals("")) {
						TextView tvValue = (TextView) ((LinearLayout) view).getChildAt(0);
						tvValue.setText(Value);
						add_option_select(options, Value);
						dialog.dismiss();
					}
				}
			});

			dialog.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

		} else {
			dialog.setContentView(R.layout.view_product_color_popup);
			ListView lvColor = (ListView) dialog.findViewById(R.id.lvColorPopup_color);

			// A fresh adapter is made for each dialog, pre-checked from the current selections.
			colorItemAdapter = new ColorItemsAdapter(options);
			lvColor.setAdapter(colorItemAdapter);

			lvColor.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View itemView, int pos, long rowId) {

					// A row tap records the value and closes the dialog. For a multiple_select
					// option this toggles the value, so tapping a chosen value again removes it.
					addOptionInSelectedList(options, pos);

					dialog.dismiss();
				}
			});

			// Whenever the list dialog closes, the matching cell is found by scanning every row
			// and comparing the hidden name in child 1 with this option's name. Its visible label
			// is then set to the first chosen value, or back to the name when nothing is chosen.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface parent) {

					LinearLayout lv_outer = (LinearLayout) v.findViewById(R.id.lvoption);
					TextView tv_value;
					String name;
					boolean flag = false;
					Log.d(TAG, "Position " + pos + " size " + lv_outer.getChildCount());
					for (int i = 0; i < lv_outer.getChildCount(); i++) {

						LinearLayout lv_inner = (LinearLayout) lv_outer.getChildAt(i);
						// j advances by two to skip the divider views between cells.
						for (int j = 0; j < lv_inner.getChildCount(); j = j + 2) {

							LinearLayout row = (LinearLayout) lv_inner.getChildAt(j);
							tv_value = (TextView) row.getChildAt(0);
							name = ((TextView) row.getChildAt(1)).getText().toString();
							Log.d(TAG, "Name " + name + " i " + i);
							if (options.name.equals(name)) {
								if (setname(options) != "") {
									tv_value.setText(setname(options));
								} else {
									tv_value.setText(name);
								}
								flag = true;
							}

							if (flag == true) {
								break;
							}

						}
						if (flag == true) {

							break;
						}
					}
				}
			});
		}
		// show the dialog with its custom layout
		dialog.setCancelable(true);

		dialog.show();
		Log.d("Selection Size", selectOption.size() + "");

	}

	// Methods to add/remove option
	public void addOptionInSelectedList(Option options, int position) {
		// Records the value at position in options.values. If selectOption has no entry for this
		// sku_id, a copy of the option holding just that value is added. For radio and select, an
		// existing entry's values become that single value; other modes toggle it, e.g. chosen [S]
		// plus a tap on M gives [S, M], and a second tap on M gives [S] again. The values list is
		// always replaced by a new list rather than changed in place.
		boolean add_Flag = true;
		Option op;

		for (Option selectedOption : selectOption) {
			if (selectedOption.sku_id.equals(options.sku_id)) {
				add_Flag = false;
				if (options.mode.matches("radio|select")) {
					ArrayList<OptionValue> op_value = new ArrayList<OptionValue>();
					op_value.add(options.values.get(position));
					selectedOption.values = op_value;

				} else {
					// contains and remove compare against objects taken from the same
					// options.values list, so the same value tapped twice is matched.
					if (!selectedOption.values.contains(options.values.get(position))) {
						ArrayList<OptionValue> op_value = new ArrayList<OptionValue>(selectedOption.values);
						op_value.add(options.values.get(position));
						selectedOption.values = op_value;

					} else {
						ArrayList<OptionValue> op_value = new ArrayList<OptionValue>(selectedOption.values);
						op_value.remove(options.values.get(position));
						selectedOption.values = op_value;
					}
				}
				// There is at most one entry per sku_id, so the scan stops at the first match;
				// add_Flag ends false only when a match was found.
				break;
			} else {
				add_Flag = true;
			}

		}

		if (add_Flag) {
			op = new Option();
			op.sku_id = options.sku_id;
			op.name = options.name;
			op.mode = options.mode;
			op.allow_blank = options.allow_blank;
			ArrayList<OptionValue> op_value = new ArrayList<OptionValue>();
			op_value.add(options.values.get(position));
			op.values = op_value;
			selectOption.add(op);
		}
		Log.d("Selection Size", selectOption.size() + " option size " + options.values.size());

	}

	/**
	 * Same lookup for input options: the typed text overwrites value on an existing entry, or a
	 * new entry holding only that text is added, with its values list left unset.
	 */
	private void add_option_select(Option options, String Value) {
		boolean add_Flag = true;
		Option op;

		for (Option selectedOption : selectOption) {
			if (selectedOption.sku_id.equals(options.sku_id)) {
				add_Flag = false;

				selectedOption.value = Value;
				break;

			} else {
				add_Flag = true;
			}

		}

		if (add_Flag) {
			op = new Option();
			op.sku_id = options.sku_id;
			op.name = options.name;
			op.mode = options.mode;
			op.allow_blank = options.allow_blank;
			op.value = Value;
			selectOption.add(op);
		}

	}

	/**
	 * Finds the selection by option name rather than sku_id and returns the name of its first
	 * chosen value. It returns an empty string when there is no selection or its list is empty.
	 */
	public String setname(Option options) {
		String name = "";

		for (Option selectedOption : selectOption) {
			if (selectedOption.name.equals(options.name)) {
				if (selectedOption.values.size() != 0) {
					name = selectedOption.values.get(0).name;
				}
				break;
			}
		}
		return name;
	}

	/**
	 * method is either the add or the remove call. The product id and session are sent, and the
	 * reply decides the icon, the stored favorites list and the message.
	 */
	public void WishListOperation(final String method) {
		RequestParams params = new RequestParams();

		params.put("method", method);
		params.put("item_id", id + "");
		params.put("session", AppController.getInstance().sessionKey);
		params.put("language", Const.strLanguage);
		params.put("format", "JSON");
		params.put("currency", Const.strCurrencyCode);

		AppController.getInstance().client.post("https://shop.example/zencartapi/kc_server.php", params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

			}

			@Override
			public void onFinish() {
				pDialog.dismiss();
			}

			@Override
			public void onStart() {
				pDialog.show();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				try {

					String res = new String(response);
					JSONObject jobj = new JSONObject(res);
					if (jobj.getString("result").equals("success")) {

						if (method.equals("KanCart.Wishlist.Add")) {
							ivLove.setImageResource(R.drawable.love_red);

							// The local list is written only after the server accepts, so it
							// follows the server's wishlist.
							loveArray.add(id);

							tinydb.putListInt("love_ids", loveArray, context);

							if (msg != null) {
								msg.cancel();
							}
							msg = Crouton.makeText(context, item.item_title + " has been added to your Favorites", style);
							msg.show();

							Toast.makeText(context, "Successfully added in wishlist", Toast.LENGTH_SHORT).show();

						} else if (method.equals("KanCart.Wishlist.Remove")) {
							ivLove.setImageResource(R.drawable.love);
							// Wrapping id in an Integer makes remove delete that value; a plain
							// int would be taken as a list index.
							loveArray.remove(new Integer(id));
							tinydb.putListInt("love_ids", loveArray, context);

							if (msg != null) {
								msg.cancel();
							}

							msg = Crouton.makeText(context, item.item_title + " has been removed from your Favorites", style);
							msg.show();
						}
					} else {
						jobj = jobj.getJSONObject("info");
						// The server's error text comes from info.err_msg.
						new ErrorParser(getActivity()).showTextError(jobj.getString("err_msg"));
					}

				} catch (Exception e) {
					e.printStackTrace();

				}
			}

		});
	}

	// Adapter
	public class CommentsItemsAdapter extends BaseAdapter {
		Context context;
		ArrayList<Comment> comment = new ArrayList<Comment>();
		Typeface font, font_light;

		public CommentsItemsAdapter(Context c, ArrayList<Comment> comment) {
			this.context = c;
			this.comment = comment;
			font = Typeface.createFromAsset(context.getAssets(), "fonts/HelveticaNeueLTPro-Roman.otf");
			font_light = Typeface.createFromAsset(context.getAssets(), "fonts/HelveticaNeueLTPro-Lt.otf");
		}

		public int getCount() {
			return comment.size();
		}

		public Object getItem(int pos) {
			return null;
		}

		public long getItemId(int pos) {
			return 0;
		}

		/**
		 * Inflates a new row for every position without reusing convertView. Float.parseFloat
		 * throws when reviewsRating is not a number.
		 */
		public View getView(int pos, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(R.layout.single_comment_item, null, false);

			((TextView) v.findViewById(R.id.tvAuthorName)).setText(comment.get(pos).customersName);
			((TextView) v.findViewById(R.id.tvDate)).setText(comment.get(pos).dateAdded);
			((TextView) v.findViewById(R.id.tvCommentContent)).setText(comment.get(pos).reviewsText);
			float rating = Float.parseFloat(comment.get(pos).reviewsRating);
			((RatingBar) v.findViewById(R.id.rbCommnetRating)).setRating(rating);

			return v;
		}
	}

	/**
	 * List adapter for one option's values in the popup. Radio values show as radio buttons,
	 * multiple_select values as check boxes, and select values as plain text rows, whose recording
	 * is done by the row click listener in showPopUp.
	 */
	public class ColorItemsAdapter extends BaseAdapter {
		Option options;
		/**
		 * value_id of the checked radio value; stays "0" until a selection exists.
		 */
		String selectedPosition = "0";
		ArrayList<OptionValue> selectedCheckbox = new ArrayList<OptionValue>();
		Typeface font, font_light;

		public ColorItemsAdapter(Option options) {
			this.options = options;
			font = Typeface.createFromAsset(context.getAssets(), "fonts/HelveticaNeueLTPro-Roman.otf");
			font_light = Typeface.createFromAsset(context.getAssets(), "fonts/HelveticaNeueLTPro-Lt.otf");

			// Pre-selection from earlier choices: a multiple_select option takes the stored values
			// list, and a radio option takes the value_id of its first stored value. Because
			// addOptionInSelectedList swaps in new lists, selectedCheckbox keeps the list as it
			// was when this adapter was created.
			for (Option selectedOption : selectOption) {
				if (selectedOption.sku_id.equals(options.sku_id)) {
					if (options.mode.equals("multiple_select")) {
						selectedCheckbox = selectedOption.values;
					} else {
						if (options.mode.equals("radio")) {
							if (selectedOption.values.size() != 0) {
								selectedPosition = selectedOption.values.get(0).value_id;
							}
						}
					}
				}
			}

		}

		public int getCount() {
			return options.values.size();
		}

		public Object getItem(int pos) {
			return null;
		}

		public long getItemId(int pos) {
			return 0;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			final View v = inflater.inflate(R.layout.single_option_radio, null, false);

			if (options.mode.equals("radio")) {
				RadioButton radio = (RadioButton) v.findViewById(R.id.rdo);
				// The listener is attached after setChecked, so restoring state here does not
				// record a selection.
				radio.setChecked(options.values.get(position).value_id.equals(selectedPosition));
				radio.setText(options.values.get(position).name);

				radio.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					// Fires when the button changes state. It records this value as the only
					// choice and invalidates the list so every row redraws with just this one
					// checked.
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						selectedPosition = options.values.get(position).value_id;
						addOptionInSelectedList(options, position);
						notifyDataSetInvalidated();
					}
				});
			} else if (options.mode.equals("multiple_select")) {
				// Check boxes come from a separate layout, returned instead of v.
				final View v1 = inflater.inflate(R.layout.single_option_checkbox, null, false);

				CheckBox checkbox = (CheckBox) v1.findViewById(R.id.chk);
				checkbox.setChecked(selectedCheckbox.contains(options.values.get(position)));
				checkbox.setText(options.values.get(position).name);

				checkbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

						// Each change toggles the value in selectOption, matching the box's new
						// state as long as the two started in step.
						addOptionInSelectedList(options, position);
					}
				});
				return v1;
			} else if (options.mode.equals("select")) {

				final View v2 = inflater.inflate(R.layout.single_option_text_item, null, false);

				TextView option_name = ((TextView) v2.findViewById(R.id.tvSingleColor_color_name));
				option_name.setText(options.values.get(position).name);
				return v2;
			}

			// Radio rows end here; a mode outside the three handled ones also gets the bare radio
			// layout.
			return v;
		}
	}

	public class ColorThumbsAdapter extends BaseAdapter {
		ArrayList<String> imgs = new ArrayList<String>();
		Context context;
		/**
		 * Index of the highlighted thumbnail, set by the pager and thumbnail listeners before
		 * notifyDataSetChanged.
		 */
		private int selectedItem;

		public ColorThumbsAdapter(Context c, ArrayList<String> imgName) {
			this.context = c;
			this.imgs = imgName;
		}

		public void setSelectedItem(int pos) {
			selectedItem = pos;
		}

		public int getCount() {
			return imgs.size();
		}

		public Object getItem(int pos) {
			return null;
		}

		public long getItemId(int pos) {
			return 0;
		}

		public View getView(int pos, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View v = inflater.inflate(R.layout.single_thumbnail_color_item, null, false);

			final ImageView image = (ImageView) v.findViewById(R.id.ivSingleThumbNail_image);

			String image_name = imgs.get(pos);

			AppController.getInstance().picasso.load(image_name).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).fit().placeholder(R.drawable.logo1).into(image);

			// Rows are inflated afresh each time, so only the selected index gets the selector
			// background and every other thumbnail starts without it.
			if (pos == selectedItem) {
				image.setBackgroundResource(R.drawable.list_selector_thumbnail);
			}

			return v;
		}
	}

	private class SlideAdapter extends PagerAdapter {
		ArrayList<String> images = new ArrayList<String>();

		public SlideAdapter(ArrayList<String> arrayList) {
			images = arrayList;
		}

		@Override
		public int getCount() {
			return images.size();
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager drop and rebuild every page on a data change instead
			// of keeping old pages.
			return POSITION_NONE;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The page view itself is the key object returned by instantiateItem.
			return view.equals(object);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return "";
		}

		/**
		 * Each page is one image from the list, loaded without the memory cache. Tapping it opens
		 * ZoomInActivity with the whole list and this position, so the zoom view can start on the
		 * same image.
		 */
		@Override
		public Object instantiateItem(View pager, final int position) {

			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View v = inflater.inflate(R.layout.intro_single_slide, null, false);

			final ImageView image = (ImageView) v.findViewById(R.id.ivImageSlide);

			image.setScaleType(ImageView.ScaleType.FIT_CENTER);

			String image_name = images.get(position);

			AppController.getInstance().picasso.load(image_name).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).fit().placeholder(R.drawable.logo1).into(image);

			image.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {

					Intent intent = new Intent(context, ZoomInActivity.class);

					intent.putStringArrayListExtra("imgs", images);
					intent.putExtra("Pos", position);
					startActivity(intent);
				}
			});

			((ViewPager) pager).addView(v, 0);

			return v;
		}

		/**
		 * Removes the view that instantiateItem returned for that position.
		 */
		@Override
		public void destroyItem(View pager, int position, Object view) {
			((ViewPager) pager).removeView((View) view);
		}

		@Override
		public void finishUpdate(View view) {
		}

		@Override
		public void restoreState(Parcelable p, ClassLoader c) {
		}

		@Override
		public Parcelable saveState() {
			// No state is saved, so after recreation the pages are rebuilt from images.
			return null;
		}

		@Override
		public void startUpdate(View view) {
		}
	}
}
