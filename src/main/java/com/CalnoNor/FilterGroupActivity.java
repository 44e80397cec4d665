/*
 * Shows the filter groups parsed from a JSON string in the launching intent, with a price group
 * put first when price ranges are present, and opens a picker for the tapped group. Pickers store
 * their choices in the shared AppController SelectedFilter list. When a picker returns RESULT_OK
 * under request code 13, the adapter's copy of that list is refreshed and the tapped row's summary
 * is rewritten. Apply and Reset both finish with RESULT_OK and an empty intent, so the caller
 * reads the picks from the shared list.
 */
package com.CalnoNor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.CalnoNor.model.FilterGroup;
import com.CalnoNor.model.PriceFilter;
import com.CalnoNor.volley.AppController;
import com.CalnoNor.volley.Const;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;
import org.json.JSONObject;

public class FilterGroupActivity extends Activity implements View.OnClickListener{

	String TAG=FilterGroupActivity.class.getSimpleName();
	
	ArrayList<String> strArrayValue = new ArrayList<String>();
	
	ListView lvFilter;
	
	/**
	 * Row of the last tapped group, set before the picker starts; onActivityResult and
	 * getViewByPosition use it to find the row to update.
	 */
	int SelectedPosition=0;
	
	FilterGroup filterPrice=new FilterGroup();
	
	ArrayList<FilterGroup> filterGroups=new ArrayList<FilterGroup>();
	
	String name1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filter_activity);
		Log.d("Enter", "FilterGroupActivity");
		// Must run before the adapter is built, because getCount and getView read filterGroups.
		initFilter();
		
		lvFilter=(ListView)findViewById(R.id.lv_filter);
		lvFilter.setAdapter(new FilterAdapter(FilterGroupActivity.this));
		lvFilter.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				try{
				SelectedPosition=pos;
					// The price group sends its ranges in merge_array to the price picker, and
					// every other group sends its option_value list to the general picker. Both
					// use request code 13, the only code onActivityResult handles.
					if(filterGroups.get(pos).option_name.equals("fltPrice")){
					Intent Filterintent = new Intent(FilterGroupActivity.this, FilterPriceActivity.class);
					Filterintent.putExtra("FilterGroupName", filterGroups.get(pos).option_name);
					Filterintent.putExtra("filters1",filterGroups.get(pos).merge_array);
					startActivityForResult(Filterintent, 13);
				}else{
				Intent Filterintent = new Intent(FilterGroupActivity.this, FilterActivity.class);
				Filterintent.putExtra("filters", filterGroups.get(pos).option_value);
				Filterintent.putExtra("FilterGroupName", filterGroups.get(pos).option_name);
				startActivityForResult(Filterintent, 13);
				}
				}catch(Exception e){
					e.printStackTrace();
				}
				
			}
			
		});
		
		findViewById(R.id.tv_apply_filter).setOnClickListener(this);
		findViewById(R.id.tv_reset).setOnClickListener(this);
		
	}

	private void initFilter() {
		// The extra holds an Attributes array that Jackson maps to FilterGroup objects, plus an
		// optional merge_array of price ranges. Errors are only logged: if readValue fails,
		// filterGroups stays empty and the list shows no rows.
		String strFilterGroup=getIntent().getStringExtra("filters");
		try {
			JSONObject jobj=new JSONObject(strFilterGroup);
			 ObjectMapper objectMapper = new ObjectMapper();
			 JSONArray jarray=jobj.getJSONArray("Attributes");
		     filterGroups = objectMapper.readValue(
		    		 jarray.toString(),
		    		 objectMapper.getTypeFactory().constructCollectionType(List.class, FilterGroup.class));
		     Log.d("MENU", jobj.toString());
		     // The price ranges are shown as an extra group at the top of the list
		     if(jobj.has("merge_array")){
		     JSONArray jarrayPrice=jobj.getJSONArray("merge_array");
		     FilterGroup filterPrice=new FilterGroup();
		     filterPrice.option_name="fltPrice";
		     ArrayList<PriceFilter> PriceArray=new ArrayList<PriceFilter>();

		     for (int i = 0; i < jarrayPrice.length(); i++) {
					JSONObject jsonObject = jarrayPrice
							.getJSONObject(i);
					PriceFilter filter = new PriceFilter(jsonObject.optString(
							"Price_Filter"), jsonObject.optString(
							"view_price"));
					PriceArray.add(filter);
		     }
		     filterPrice.merge_array=PriceArray;
		     // Index 0 puts the price group first and moves every Attributes group down by one.
		     filterGroups.add(0, filterPrice);
		     }
		}catch (Exception e) {Log.d(TAG,"Exception "+e.toString());}
	}

	@Override
	public void onClick(View v) {
		Intent returnIntent = new Intent();
		switch (v.getId()) {
		// Reset empties the shared selection before returning, so the caller sees no filters.
		// Apply leaves the selection as the pickers stored it.
		case R.id.tv_reset:
			AppController.getInstance().SelectedFilter.clear();
			setResult(RESULT_OK, returnIntent);
			finish();
			break;
		case R.id.tv_apply_filter:
			setResult(RESULT_OK,returnIntent);
			finish();
			break;

		default:
			break;
		}
		 
	}
	
	public class FilterAdapter extends BaseAdapter {

		Context context;
		Typeface font,font_light;
		/**
		 * This copy is taken when the adapter is built, and taken again by onActivityResult when a
		 * picker saves, so a redrawn row shows the saved picks. onActivityResult also updates the
		 * tapped row itself.
		 */
		ArrayList<FilterGroup> savedFilters=new ArrayList<FilterGroup>(AppController.getInstance().SelectedFilter);


		public FilterAdapter(Context c) {
			this.context = c;
			font=Typeface.createFromAsset(context.getAssets(),
					"fonts/HelveticaNeueLTPro-Roman.otf");
			font_light=Typeface.createFromAsset(context.getAssets(),
					"fonts/HelveticaNeueLTPro-Lt.otf");

		}

		@Override
		public int getCount() {
			return filterGroups.size();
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// A new row is inflated on every call and convertView is ignored, so each row reflects
			// current data.
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(R.layout.filergroup_layout,
					null, false);
			TextView FilterGroupName = (TextView) v
					.findViewById(R.id.tvshop_single_category_name);
			// substring(3) drops the first three characters, so fltPrice shows as Price. A name
			// shorter than three characters makes substring throw.
			FilterGroupName.setText(filterGroups.get(position).option_name.substring(3));
			FilterGroupName.setTypeface(font);
			TextView FilterName = (TextView) v
					.findViewById(R.id.tvshop_single_category_results);
			String text = "";
			// Uses the saved group with the same name as the row's summary; rows with no saved
			// group keep the layout's default text.
			for (FilterGroup filterGroup : savedFilters) {
				if (filterGroup.option_name.equals(filterGroups.get(position).option_name)) {
					
					if (!filterGroup.option_name.equals("fltPrice")) {
						// i starts at 1, so only the last value, where i equals size, gets no
						// separator: Red and Blue give Red, Blue.
						int i = 1;
						int size = filterGroup.option_value.size();
						for (String filter : filterGroup.option_value) {
							if (i == size) {
								text += filter;
							} else {
								text += filter + ", ";
							}
							i++;
						}

						FilterName.setText(text);
						break;
					}else{
						// Each view_price is split at its first --, so 10--20 gives tPrice 10 and
						// fPrice 20, shown as currency 10 -- currency 20. Every entry but the last
						// has a comma added first, so fPrice becomes 20 plus a comma and space,
						// which separates the ranges. An empty merge_array leaves the row text
						// untouched.
						ArrayList<PriceFilter> selectedFilters=filterGroup.merge_array;
						String priceText="";
						int i = 1;
						int size = selectedFilters.size();
						for (PriceFilter filter : selectedFilters) {
							if (i == size) {
								text=filter.view_price;
								String tPrice=text.substring(0,filter.view_price.indexOf("--"));
								String fPrice=text.substring(filter.view_price.indexOf("--")+2);
								priceText+=Html.fromHtml(Const.strCurrency+tPrice+" -- "+Const.strCurrency+fPrice);
							} else {
								text=filter.view_price+", ";
								String tPrice=text.substring(0,filter.view_price.indexOf("--"));
								String fPrice=text.substring(filter.view_price.indexOf("--")+2);
								priceText+=Html.fromHtml(Const.strCurrency+tPrice+" -- "+Const.strCurrency+fPrice);
								
							}
							FilterName.setText(priceText);
							i++;

						}
						break;
					}
				}	
				

			}
			
			FilterName.setTypeface(font_light);
			
			return v;
		}
	}
	
	 @Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data){
		  // A cancelled picker finishes without setResult, so its code is RESULT_CANCELED and
		  // nothing here runs.
		  if ((resultCode == RESULT_OK) && (requestCode == 13)) {
			  Log.d(TAG, "onActivityResult");
			  ((FilterAdapter) lvFilter.getAdapter()).savedFilters=new ArrayList<FilterGroup>(AppController.getInstance().SelectedFilter);
			  for (FilterGroup filterGroup : AppController.getInstance().SelectedFilter) {
				if(filterGroup.option_name.equals(filterGroups.get(SelectedPosition).option_name)){
					if(filterGroup.option_name.equals("fltPrice")){
						ArrayList<PriceFilter> selectedFilters=filterGroup.merge_array;
				  String text="";
				int i = 1;
				int size = selectedFilters.size();
				// If the row is scrolled off screen, this is a freshly built view and its text is
				// not displayed; the refreshed snapshot covers that row when it is next drawn.
				TextView FilterName =(TextView) getViewByPosition().findViewById(R.id.tvshop_single_category_results);
				
					for (PriceFilter filter : selectedFilters) {
						String price_text="";
						if (i == size) {
							price_text = filter.view_price;
						} else {
							price_text=filter.view_price+", ";
						}
						// Uses the same split at -- as getView, on price_text, which carries the
						// comma for every entry but the last.
						text+=Html.fromHtml(Const.strCurrency+price_text.substring(0,price_text.indexOf("--"))+" -- "+
								Const.strCurrency+price_text.substring(price_text.indexOf("--")+2));
						FilterName.setText(text);
						i++;

					}
					return;
					}
				  
				  ArrayList<String> selectedFilters = filterGroup.option_value;
					String text = "";
					int i = 1;
					int size = selectedFilters.size();
					TextView FilterName = (TextView) getViewByPosition()
							.findViewById(R.id.tvshop_single_category_results);
					for (String filter : selectedFilters) {
						if (i == size) {
							text += filter;
						} else {
							text += filter + ", ";
						}
						i++;
					}

					FilterName.setText(text);
					return;
				}
			}
		  }
		}
	 /**
	  * With first visible position 4 and three children, positions 4 to 6 are on screen, so
	  * position 5 maps to child 1, and position 8 gets a new view from the adapter.
	  */
	 public View getViewByPosition() {
		  final int firstListItemPosition = lvFilter.getFirstVisiblePosition();
		  final int lastListItemPosition = firstListItemPosition +lvFilter.getChildCount() - 1;
		 
		  if (SelectedPosition < firstListItemPosition || SelectedPosition > lastListItemPosition ) {
		  return lvFilter.getAdapter().getView(SelectedPosition, null, lvFilter);
		  } else {
		   final int childIndex = SelectedPosition - firstListItemPosition;
		   return lvFilter.getChildAt(childIndex);
		  }
		}

}
