/*
 * Shows one shop category as a scrolling list, either of its products fetched from the remote
 * catalogue API or, when the category has none or its id is "0", of its subcategories.
 * onCreateView picks the mode, getItems loads page 1 and installs a product adapter plus an
 * endless-scroll listener, and loadMore appends further pages to the same list. Sorting and
 * filtering rebuild the request parameters (sortUrl, FiltrUrl) and reload from page 1. The adapter
 * draws two entries per row or one per row depending on the shared Const.VIEW_TYPE. Tapping a
 * subcategory opens a new instance of this fragment.
 */
package com.CalnoNor;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.CalnoNor.JSONParser.ErrorParser;
import com.CalnoNor.JSONParser.ItemsInitiator;
import com.CalnoNor.listener.EndlessScrollListener;
import com.CalnoNor.model.Category;
import com.CalnoNor.model.Item;
import com.CalnoNor.volley.AppController;
import com.CalnoNor.volley.Const;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.MemoryPolicy;

import java.util.ArrayList;

import org.apache.http.Header;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Fragment that also serves as the click listener for the sort and filter buttons.
 */
public class ShopActivity extends Fragment implements OnClickListener {

	private static String TAG = ShopActivity.class.getSimpleName();
	private ListView lvShopItems;
	private ProgressDialog pDialog;
	/**
	 * Products from the last page-1 load; the product adapter holds this same list, so loadMore
	 * appends to it in place.
	 */
	private ArrayList<Item> items;
	private ShopItemsAdapter shopItemsAdapter;
	private LinearLayout LLViewType, LLHeaderOption, LLSort, LLFilter;
	private ImageView IVViewType;
	/**
	 * Filter description from the last product response, handed to the filter screen as the
	 * "filters" extra.
	 */
	private String StringFilterObject;

	/**
	 * Labels for the sort dialog; each index must match the case in onClick that maps it to an
	 * order_by value, so reorder both together.
	 */
	private String[] Sort_type = { "Product Name", "Product Name - desc",
			"Price - low to high", "Price - high to low", "Model",
			"Date Added - New to Old", "Date Added - Old to New" };

	/**
	 * True only after the last page-1 load returned at least one product; paging and sorting are
	 * ignored otherwise.
	 */
	private boolean IsCategoryHaveProduct = false;

	/**
	 * Set by the constructor and again from getActivity in onCreateView, because a recreated
	 * fragment runs only the no-arg constructor.
	 */
	private NavigationDrawer context;
	private String Current_CategoryID;
	private ArrayList<Category> categories;
	/**
	 * JSON of the selected filters, sent as product_filter only when non-empty; written in
	 * onActivityResult.
	 */
	private String FiltrUrl = "";
	/**
	 * order_by value sent with every request; a single space until a sort option is chosen.
	 */
	private String sortUrl = " ";

	/**
	 * Used when the framework recreates the fragment; all state then comes from the arguments
	 * bundle.
	 */
	public ShopActivity() {
	}

	/**
	 * Sets the activity title to name, or to the app name when name is null, so context must be
	 * non-null here.
	 */
	public ShopActivity(NavigationDrawer context, String Current_CategoryID,
			ArrayList<Category> categories, String name) {
		this.context = context;
		this.categories = categories;
		this.Current_CategoryID = Current_CategoryID;
		// Copied into arguments so onCreateView can rebuild the same category after recreation.
		Bundle args = new Bundle();
		args.putString("Current_CategoryID", Current_CategoryID);
		args.putSerializable("categories", categories);
		setArguments(args);

		if (name != null) {
			context.setTitle(name);
		} else {
			context.setTitle(context.getResources().getString(
					R.string.app_name));
		}

		// Each newly opened category starts with no selected filters, matching the empty FiltrUrl.
		AppController.getInstance().SelectedFilter.clear();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Fields are re-read here rather than trusted from the constructor, so both construction
		// paths end in the same state.
		context = (NavigationDrawer) getActivity();
		Current_CategoryID = getArguments().getString("Current_CategoryID");
		categories = (ArrayList<Category>) getArguments().getSerializable("categories");
		View v = inflater.inflate(R.layout.shop, container, false);

		// One non-cancelable dialog is shared by getItems and loadMore; their handlers show it on
		// start and dismiss it on finish.
		pDialog = new ProgressDialog(context);
		pDialog.setMessage(getResources().getString(R.string.loading));
		pDialog.setCancelable(false);

		lvShopItems = (ListView) v.findViewById(R.id.lvShopItems);
		lvShopItems.setEmptyView(v.findViewById(R.id.empty));
		LLViewType = (LinearLayout) v.findViewById(R.id.ll_view_type);
		LLHeaderOption = (LinearLayout) v.findViewById(R.id.ll_header_option);
		LLSort = (LinearLayout) v.findViewById(R.id.ll_sort);
		LLFilter = (LinearLayout) v.findViewById(R.id.ll_filter);

		IVViewType = (ImageView) v.findViewById(R.id.iv_view_type);

		// The icon reflects the current mode; any value other than 0 or 1 leaves the layout's
		// default.
		if (Const.VIEW_TYPE == 0) {
			IVViewType.setImageResource(R.drawable.listview);
		} else if (Const.VIEW_TYPE == 1) {
			IVViewType.setImageResource(R.drawable.gridview);
		}

		try {
			// Id "0" skips the request and lists the given subcategories directly.
			if (Current_CategoryID.equals("0")) {
				IsCategoryHaveProduct = false;
				setCategoryIfProductNull(categories);
			} else {
				getItems(Current_CategoryID, categories);
			}
		} catch (Exception e) {
			// Any exception while starting the load is only logged; the view is still returned.
			Log.d(TAG, "Exception :: " + e.toString());
		}

		LLViewType.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (Const.VIEW_TYPE == 0) {
					Const.VIEW_TYPE = 1;
					IVViewType.setImageResource(R.drawable.gridview);
				} else {
					Const.VIEW_TYPE = 0;
					IVViewType.setImageResource(R.drawable.listview);
				}
				// Redraws with the new mode, so getCount switches between pair rows and single
				// rows. The adapter exists only once a load has shown a list.
				if (shopItemsAdapter != null)
					shopItemsAdapter.notifyDataSetChanged();
			}
		});

		// Both buttons are told apart by view id in onClick.
		LLSort.setOnClickListener(this);
		LLFilter.setOnClickListener(this);

		return v;
	}

	/**
	 * Switches to subcategory mode: header shown, sort and filter hidden, and a category adapter
	 * replaces the list's adapter.
	 */
	private void setCategoryIfProductNull(ArrayList<Category> cat) {
		LLHeaderOption.setVisibility(View.VISIBLE);
		LLFilter.setVisibility(View.GONE);
		LLSort.setVisibility(View.GONE);

		shopItemsAdapter = new ShopItemsAdapter(cat);
		lvShopItems.setAdapter(shopItemsAdapter);
	}

	/**
	 * Requests page 1 of Category_id and rebuilds the list; Tempcat is the fallback shown when no
	 * products come back, and is null for sort and filter reloads.
	 */
	private void getItems(final String Category_id,
			final ArrayList<Category> Tempcat) {
		RequestParams params = new RequestParams();
		params.put("method", "KanCart.Items.Get");
		params.put("cid", Category_id + "");
		params.put("language", Const.strLanguage);
		params.put("format", "JSON");
		params.put("currency", Const.strCurrencyCode);
		params.put("client", "mobilesite");

		// Always page 1, 20 per page; later pages come from loadMore with the same page size.
		params.put("page_no", 1);
		params.put("page_size", 20);
		params.put("order_by", sortUrl);
		Log.d("order_by", sortUrl);

		// An empty FiltrUrl leaves product_filter out of the request entirely.
		if (!FiltrUrl.equals("")) {
			params.put("product_filter", FiltrUrl);
			Log.d("product_filter", FiltrUrl);
		}
		Log.d(TAG, "here1");

		AppController.getInstance().client.post(
				"http://api.example/demo/calnonor/zenapp/zencartapi/kc_server.php",
				params, new AsyncHttpResponseHandler() {

					@Override
					public void onStart() {
						pDialog.show();
					}

					@Override
					public void onFinish() {
						pDialog.dismiss();
					}

					@Override
					public void onFailure(int arg0, Header[] arg1, byte[] arg2,
							Throwable arg3) {
						// Any failed request only shows a generic message; the current list stays
						// as it was.
						new ErrorParser(context).showTextError(context.getString(R.string.request_failed));
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] response) {
						try {
							// Decoded with the platform default charset.
							final String res = new String(response);
							final ItemsInitiator itemInit = new ItemsInitiator(
									context);
							items = itemInit.getItems(res);
							// Kept for the filter button, which does nothing while this string is
							// empty.
							StringFilterObject = itemInit.StringFilterObject;

							// No products: fall back to subcategories if given, else clear the
							// list, and mark the category as productless.
							if (items.size() == 0) {
								// Null after a sort or filter reload, so an empty result there
								// blanks the list rather than showing categories.
								if (Tempcat != null) {
									setCategoryIfProductNull(Tempcat);
								} else {
									lvShopItems.setAdapter(null);
								}

								IsCategoryHaveProduct = false;
							} else {
								IsCategoryHaveProduct = true;
								LLFilter.setVisibility(View.VISIBLE);
								LLSort.setVisibility(View.VISIBLE);

								// A new adapter on every page-1 load, built over the freshly
								// parsed list.
								shopItemsAdapter = new ShopItemsAdapter(items,
										false);
								lvShopItems.setAdapter(shopItemsAdapter);

								// Replaces any earlier scroll listener on this list.
								lvShopItems
										.setOnScrollListener(new EndlessScrollListener(
												LLHeaderOption) {

											@Override
											public void onLoadMore(int page,
													int totalItemsCount) {
												Log.d(TAG, "Page :: " + page
														+ " totalItemsCount : "
														+ totalItemsCount);

												// Checked at call time, so a later empty reload
												// stops paging even if this listener is still
												// attached.
												if (IsCategoryHaveProduct)
													loadMore(page, Category_id);
											}
										});
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * Fetches one further page and appends it to items; page comes from the scroll listener, and
	 * the other parameters repeat those of getItems so sort and filter stay applied.
	 */
	private void loadMore(final int page, String Category_id) {
		RequestParams params = new RequestParams();
		params.put("method", "KanCart.Items.Get");
		params.put("cid", Category_id + "");
		params.put("language", Const.strLanguage);
		params.put("format", "JSON");
		params.put("currency", Const.strCurrencyCode);
		params.put("client", "mobilesite");

		params.put("page_no", page);
		params.put("page_size", 20);
		params.put("order_by", sortUrl);
		Log.d("order_by", sortUrl);

		if (!FiltrUrl.equals("")) {
			params.put("product_filter", FiltrUrl);
			Log.d("product_filter", FiltrUrl);
		}
		Log.d(TAG, "here1");

		AppController.getInstance().client.post(
				"http://api.example/demo/calnonor/zenapp/zencartapi/kc_server.php",
				params, new AsyncHttpResponseHandler() {

					@Override
					public void onStart() {
						pDialog.show();
					}

					@Override
					public void onFinish() {
						pDialog.dismiss();
					}

					@Override
					public void onFailure(int arg0, Header[] arg1, byte[] arg2,
							Throwable arg3) {
						new ErrorParser(context).showTextError(context.getString(R.string.request_failed));
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] response) {
						try {
							final String res = new String(response);
							final ItemsInitiator itemInit = new ItemsInitiator(
									context);
							ArrayList<Item> temp_items = itemInit.getItems(res);

							for (Item item : temp_items) {
								Log.d("more Load", "" + item.item_title);
							}
							// Appending to the shared list is what makes the adapter see the new
							// products.
							items.addAll(temp_items);

							Log.d(TAG, "Size::" + items.size());

							// getCount reads the list directly, but getGridView's second-column
							// test uses size, so it must be refreshed before redrawing.
							shopItemsAdapter.updateSize(items.size());
							shopItemsAdapter.notifyDataSetChanged();

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * Serves either products or subcategories, chosen by isCategory, and draws rows for the mode
	 * held in Const.VIEW_TYPE at each call.
	 */
	private class ShopItemsAdapter extends BaseAdapter {

		ArrayList<Item> items;
		ArrayList<Category> category_items;
		/**
		 * Entry count used by getGridView to decide whether a row has a second entry; set at
		 * construction and by updateSize.
		 */
		int size;
		boolean isCategory = false;
		Typeface font, font_light;

		/**
		 * Product mode; isCategory keeps its false default here.
		 */
		public ShopItemsAdapter(ArrayList<Item> items, boolean isCategory) {
			this.items = items;
			size = items.size();

			font = Typeface.createFromAsset(context.getAssets(),
					"fonts/HelveticaNeueLTPro-Roman.otf");
			font_light = Typeface.createFromAsset(context.getAssets(),
					"fonts/HelveticaNeueLTPro-Lt.otf");
		}

		/**
		 * Subcategory mode; size never changes afterwards, as categories are not paged.
		 */
		public ShopItemsAdapter(ArrayList<Category> category_items) {
			isCategory = true;

			this.category_items = category_items;
			size = category_items.size();

			font = Typeface.createFromAsset(context.getAssets(),
					"fonts/HelveticaNeueLTPro-Roman.otf");
			font_light = Typeface.createFromAsset(context.getAssets(),
					"fonts/HelveticaNeueLTPro-Lt.otf");
		}

		@Override
		public boolean isEmpty() {
			return super.isEmpty();
		}

		/**
		 * Two-per-row mode rounds up: 5 entries give 5/2+1 = 3 rows, 4 entries give 2.
		 */
		@Override
		public int getCount() {
			// In grid mode each row shows two entries
			if (Const.VIEW_TYPE == 0) {
				if (!isCategory) {
					int size = items.size();
					return size % 2 == 1 ? size / 2 + 1 : size / 2;
				} else {
					int size = category_items.size();
					return size % 2 == 1 ? size / 2 + 1 : size / 2;
				}
			} else if (Const.VIEW_TYPE == 1) {
				return isCategory ? category_items.size() : items.size();
			}

			return 0;
		}

		public void updateSize(int Size) {
			size = Size;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Dispatches on the current mode; with a VIEW_TYPE other than 0 or 1 it returns null.
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View v = null;
			if (Const.VIEW_TYPE == 0) {
				v = getGridView(position, convertView, parent);

				// Only the first row gets extra padding, 90 px above and 10 px below.
				if (position == 0) {
					v.setPadding(0, 90, 0, 10);
				}
			} else if (Const.VIEW_TYPE == 1) {
				v = getListView(position, convertView, parent);

				if (position == 0) {
					v.setPadding(0, 90, 0, 10);
				}
			}

			return v;
		}

		/**
		 * Builds one row holding entries position*2 and position*2+1.
		 */
		private View getGridView(final int position, View convertView,
				ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A fresh row is inflated on every call instead of reusing convertView, so settings
			// such as a visible strike-through price or a hidden second column never carry over to
			// another position.
			View v = inflater.inflate(R.layout.shop_single_item_gridview,
					null, false);

			LinearLayout llSingleItemCol1 = (LinearLayout) v
					.findViewById(R.id.llsingle_item_col1);
			ImageView ivImage1 = (ImageView) v
					.findViewById(R.id.ivshop_single_image1);
			TextView tvName1 = (TextView) v
					.findViewById(R.id.tvshop_single_name1);
			TextView tvPrice1 = (TextView) v
					.findViewById(R.id.tvshop_single_price1);
			TextView tvPrice1Special = (TextView) v
					.findViewById(R.id.tvshop_single_price1_special);
			RatingBar rbRate1 = (RatingBar) v
					.findViewById(R.id.rbshop_single_rate1);

			LinearLayout llSingleItemCol2 = (LinearLayout) v
					.findViewById(R.id.llsingle_item_col2);
			ImageView ivImage2 = (ImageView) v
					.findViewById(R.id.ivshop_single_image2);
			TextView tvName2 = (TextView) v
					.findViewById(R.id.tvshop_single_name2);
			TextView tvPrice2 = (TextView) v
					.findViewById(R.id.tvshop_single_price2);
			TextView tvPrice2Special = (TextView) v
					.findViewById(R.id.tvshop_single_price2_special);
			RatingBar rbRate2 = (RatingBar) v
					.findViewById(R.id.rbshop_single_rate2);

			tvName1.setTypeface(font);
			tvName2.setTypeface(font);
			tvPrice1.setTypeface(font);
			tvPrice2.setTypeface(font);

			// Products open the detail screen; subcategories open a new fragment for that child,
			// which also sets the title and clears the selected filters.
			llSingleItemCol1.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (!isCategory) {
						Intent intent = new Intent(context,
								SingleProductDrawerActivity.class);
						intent.putExtra("item_id",
								items.get(position * 2).item_id);
						intent.putExtra("item_name",
								items.get(position * 2).item_title);
						startActivity(intent);
					} else {
						Fragment fragment = new ShopActivity(context, category_items
								.get(position * 2).cid
								+ "", category_items.get(position * 2).categories,
								category_items.get(position * 2).name);
						context.setFragment(fragment,
								category_items.get(position * 2).name);
					}
				}
			});

			String image_name1 = null;
			String name1 = null;

			if (!isCategory) {
				name1 = items.get(position * 2).item_title;
				tvName1.setText(name1);

				tvPrice1.setText(Html.fromHtml(Const.strCurrency
						+ Const.format.format(items.get(position * 2).price)));
				rbRate1.setRating(items.get(position * 2).rating_score);

				image_name1 = items.get(position * 2).thumbnail_pic_url;

				// When the price differs from the original price, the original is shown struck
				// through next to it.
				if (items.get(position * 2).price != items.get(position * 2).original_price) {
					tvPrice1Special.setPaintFlags(tvPrice1Special
							.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
					tvPrice1Special.setVisibility(View.VISIBLE);
					tvPrice1Special.setText(Html
							.fromHtml(Const.strCurrency
									+ Const.format
											.format(items.get(position * 2).original_price)));
				}
			} else {
				name1 = category_items.get(position * 2).name;
				tvName1.setText(name1);

				image_name1 = category_items.get(position * 2).thumb_image;
				tvPrice1.setVisibility(View.GONE);
				tvPrice2.setVisibility(View.GONE);
				rbRate1.setVisibility(View.GONE);
				rbRate2.setVisibility(View.GONE);
			}

			// Loaded to fit the view with the placeholder meanwhile; the memory cache is neither
			// read nor written.
			if (image_name1 != null)
				AppController
						.getInstance()
						.picasso
						.load(image_name1)
						.fit()
						.memoryPolicy(MemoryPolicy.NO_CACHE,
								MemoryPolicy.NO_STORE)
						.placeholder(R.drawable.logo1).into(ivImage1);

			// Skips the second entry when it would be past the end: with size 5, row 2 holds index
			// 4, and 4+1 equals 5, so only the first column is filled.
			if (position * 2 + 1 != size) {
				Log.d(TAG, "size :" + size);
				String name2, image_name2;
				if (!isCategory) {
					name2 = items.get(position * 2 + 1).item_title;
					tvName2.setText(name2);
					tvPrice2.setText(Html
							.fromHtml(Const.strCurrency
									+ Const.format.format(items.get(
											position * 2 + 1).price)));
					rbRate2.setRating(items.get(position * 2 + 1).rating_score);

					image_name2 = items.get(position * 2 + 1).thumbnail_pic_url;

					if (items.get(position * 2 + 1).original_price != items.get(
							position * 2 + 1).price) {
						tvPrice2Special.setPaintFlags(tvPrice2Special
								.getPaintFlags()
								| Paint.STRIKE_THRU_TEXT_FLAG);
						tvPrice2Special.setVisibility(View.VISIBLE);
						tvPrice2Special
								.setText(Html.fromHtml(Const.strCurrency
										+ Const.format.format(items.get(
												position * 2 + 1).original_price)));
					}
				} else {
					name2 = category_items.get(position * 2 + 1).name;
					tvName2.setText(name2);

					image_name2 = category_items.get(position * 2 + 1).thumb_image;
				}

				if (image_name2 != null)
					AppController
							.getInstance()
							.picasso
							.load(image_name2)
							.placeholder(R.drawable.logo1)
							.fit()
							.memoryPolicy(MemoryPolicy.NO_CACHE,
									MemoryPolicy.NO_STORE).into(ivImage2);

				llSingleItemCol2.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if (!isCategory) {
							Intent intent = new Intent(context,
									SingleProductDrawerActivity.class);
							intent.putExtra("item_id",
									items.get(position * 2 + 1).item_id);
							intent.putExtra("item_name",
									items.get(position * 2 + 1).item_title);
							startActivity(intent);
						} else {
							Fragment fragment = new ShopActivity(context, category_items
									.get(position * 2 + 1).cid
									+ "", category_items.get(position * 2 + 1).categories,
									category_items.get(position * 2 + 1).name);
							context.setFragment(fragment,
									category_items.get(position * 2 + 1).name);
						}
					}
				});
			}

			// For an odd count the last row's second column stays laid out but invisible, e.g. row
			// 2 of 5, keeping the first column at half width.
			if (position == size / 2 && size % 2 == 1) {
				llSingleItemCol2.setVisibility(View.INVISIBLE);
			}

			return v;
		}

		/**
		 * Builds one row for entry position, with the same fields and click behaviour as the first
		 * grid column.
		 */
		private View getListView(final int position, View convertView,
				ViewGroup parent) {
			LayoutInflater Layoutinflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = Layoutinflater.inflate(
					R.layout.shop_single_item_listview, null, false);

			LinearLayout llSingleItemCol1 = (LinearLayout) v
					.findViewById(R.id.llsingle_item_col1);
			ImageView ivImage1 = (ImageView) v
					.findViewById(R.id.ivshop_single_image1);

			TextView tvName1 = (TextView) v
					.findViewById(R.id.tvshop_single_name1);

			TextView tvPrice1 = (TextView) v
					.findViewById(R.id.tvshop_single_price1);

			TextView tvPrice1Special = (TextView) v
					.findViewById(R.id.tvshop_single_price1_special);

			RatingBar rbRate1 = (RatingBar) v
					.findViewById(R.id.rbshop_single_rate1);

			String image_name1;

			tvName1.setTypeface(font);
			tvPrice1.setTypeface(font);

			// Indexes by position directly, since each row holds one entry here.
			llSingleItemCol1.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (!isCategory) {
						Intent intent = new Intent(context,
								SingleProductDrawerActivity.class);
						intent.putExtra("item_id", items.get(position).item_id);
						intent.putExtra("item_name",
								items.get(position).item_title);
						startActivity(intent);
					} else {
						Fragment fragment = new ShopActivity(context,
								category_items.get(position).cid + "",
								category_items.get(position).categories,
								category_items.get(position).name);
						context.setFragment(fragment,
								category_items.get(position).name);
					}
				}
			});

			if (!isCategory) {
				String name = items.get(position).item_title;
				tvName1.setText(name);

				tvPrice1.setText(Html.fromHtml(Const.strCurrency
						+ Const.format.format(items.get(position).price)));
				rbRate1.setRating(items.get(position).rating_score);

				image_name1 = items.get(position).thumbnail_pic_url;

				if (items.get(position).original_price != items.get(position).price) {
					tvPrice1Special.setPaintFlags(tvPrice1Special
							.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
					tvPrice1Special.setVisibility(View.VISIBLE);
					tvPrice1Special.setText(Html
							.fromHtml(Const.strCurrency
									+ Const.format
											.format(items.get(position).original_price)));
				}
			} else {
				String name = category_items.get(position).name;
				tvName1.setText(name);

				image_name1 = category_items.get(position).thumb_image;

				tvPrice1.setVisibility(View.GONE);
				rbRate1.setVisibility(View.GONE);
			}

			if (image_name1 != null)
				AppController
						.getInstance()
						.picasso
						.load(image_name1)
						.memoryPolicy(MemoryPolicy.NO_CACHE,
								MemoryPolicy.NO_STORE).fit()
						.placeholder(R.drawable.logo1).into(ivImage1);

			return v;
		}

	}

	/**
	 * Sort opens a dialog of Sort_type choices; filter opens the filter screen with the last
	 * response's filter description.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_sort:
			final Dialog dialog = new Dialog(context, R.style.FullHeightDialog);
			dialog.setContentView(R.layout.view_product_color_popup);
			ListView lvColor = (ListView) dialog
					.findViewById(R.id.lvColorPopup_color);

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
					android.R.layout.simple_list_item_1, Sort_type);
			lvColor.setAdapter(adapter);

			lvColor.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int pos, long arg3) {
					// Sorting applies only while products are shown; otherwise the dialog just
					// closes.
					if (IsCategoryHaveProduct) {
						String params = "";
						switch (pos) {
						case 0:
							params = "bestmatch:asc";
							break;
						case 1:
							params = "bestmatch:desc";
							break;
						case 2:
							params = "price:asc";
							break;
						case 3:
							params = "price:desc";
							break;
						case 4:
							params = "model:asc";
							break;
						case 5:
							params = "newarrival:desc";
							break;
						case 6:
							params = "newarrival:asc";
							break;
						}
						// e.g. choosing "Price - high to low" (index 3) sends order_by
						// "price:desc" and reloads from page 1.
						sortUrl = params;
						// Null fallback: an empty sorted result clears the list instead of showing
						// subcategories.
						getItems(Current_CategoryID, null);
					}
					dialog.dismiss();
				}
			});
			dialog.show();

			break;

		case R.id.ll_filter:

			// Empty until a product load has supplied a filter description.
			if (!StringFilterObject.equals("")) {
				Intent Filterintent = new Intent(context,
						FilterGroupActivity.class);
				Filterintent.putExtra("filters", StringFilterObject);
				// Request code 13 is the one checked in onActivityResult.
				startActivityForResult(Filterintent, 13);
			}
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Apply and Reset both answer RESULT_OK; Reset has emptied SelectedFilter
		if (requestCode == 13 && resultCode == Activity.RESULT_OK) {
			try {
				// Selected filters are serialized to JSON with Jackson; an empty selection gives
				// "", which drops product_filter from the next request.
				FiltrUrl = AppController.getInstance().SelectedFilter.isEmpty() ? ""
						: new ObjectMapper().writeValueAsString(AppController.getInstance().SelectedFilter);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Reloads page 1 with the new filter and the current sort.
			getItems(Current_CategoryID, null);
		}
	}
}
