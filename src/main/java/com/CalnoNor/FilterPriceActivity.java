/*
 * Lets the user tick price ranges for one filter group and writes the ticks to the shared
 * AppController SelectedFilter list only when Done is pressed. onCreate reads the ranges from the
 * filters1 extra and the group name from FilterGroupName, then seeds the working list from a saved
 * group of that name. Checkboxes edit only the working list. Done swaps a rebuilt group into a new
 * SelectedFilter list and returns RESULT_OK. Cancel finishes without setting a result.
 */
package com.CalnoNor;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.CalnoNor.model.FilterGroup;
import com.CalnoNor.model.PriceFilter;
import com.CalnoNor.volley.AppController;
import com.CalnoNor.volley.Const;

import java.util.ArrayList;

public class FilterPriceActivity extends Activity {
	
	private String TAG = FilterPriceActivity.class.getSimpleName();
	private ArrayList<PriceFilter> strFilterArray;
	private String filter_group_name="";
	private Intent intent;
	/**
	 * Ticked ranges are matched by their Price_Filter string, so a range counts as ticked when any
	 * entry has the same value.
	 */
	private ArrayList<PriceFilter> UserselectedFilter = new ArrayList<PriceFilter>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		
		LayoutInflater inflator =(LayoutInflater) getActionBar().getThemedContext().getSystemService(LAYOUT_INFLATER_SERVICE);
		View v = inflator.inflate(R.layout.actionbar_custom_view_done_cancel, null);
		v.findViewById(R.id.actionbar_done).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Works on a copy, so other screens keep the old list until the reference is
				// swapped. The break right after remove means the for-each iterator is never used
				// after the change.
				ArrayList<FilterGroup> fgs=new ArrayList<FilterGroup>(AppController.getInstance().SelectedFilter);
				for (FilterGroup filterGroup : fgs) {
					if(filterGroup.option_name.equals(filter_group_name)){
						fgs.remove(filterGroup);
						break;
					}
				}
				// The new group holds only option_name and merge_array and goes at the end of the
				// list. An empty tick list still replaces the old group.
				FilterGroup fg=new FilterGroup();
				fg.merge_array=UserselectedFilter;
				Log.d(TAG,"At the Done filter size :: "+UserselectedFilter.size());
				fg.option_name=filter_group_name;
				fgs.add(fg);
				AppController.getInstance().SelectedFilter = fgs;
				Intent returnIntent = new Intent();
				setResult(RESULT_OK, returnIntent);
				 finish();
				
			}
		});
		v.findViewById(R.id.actionbar_cancel).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
		ActionBar bar = getActionBar();
		// The mask covers custom, home and title, but only custom is set, so the bar shows just
		// the Done and Cancel view.
		bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
				ActionBar.DISPLAY_SHOW_CUSTOM |
				ActionBar.DISPLAY_SHOW_HOME |
				ActionBar.DISPLAY_SHOW_TITLE);
		ActionBar.LayoutParams params = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
		bar.setCustomView(v, params);
		
		setContentView(R.layout.shop_categories);
		ListView lvFilter=(ListView)findViewById(R.id.lvShopItems);
		
		
		intent = getIntent();
		strFilterArray = intent.getParcelableArrayListExtra("filters1");
		 filter_group_name=intent.getStringExtra("FilterGroupName"); 
		 // If no saved group matches, UserselectedFilter stays empty and every box starts
		 // unticked.
		 for (FilterGroup filterGroup : AppController.getInstance().SelectedFilter) {
			 Log.d(TAG, "Filter Group NAME "+filter_group_name);
			 Log.d(TAG, "Filter Group NAME 1"+filterGroup.option_name);
			 if(filterGroup.option_name.equals(filter_group_name)){
				 Log.d(TAG, "MATCH");
					// UserselectedFilter is a copy of the stored group's list, so ticking boxes
					// changes SelectedFilter only when Done is pressed.
					UserselectedFilter=new ArrayList<PriceFilter>(filterGroup.merge_array);
					Log.d(TAG, "UserselectedFilter size "+UserselectedFilter.size());
					break;
				}
			}
		 lvFilter.setAdapter(new FilterAdapter(strFilterArray));
	}
	
	public class FilterAdapter extends BaseAdapter{

		private Context context = FilterPriceActivity.this;
		private ArrayList<PriceFilter> filters;

		public FilterAdapter(ArrayList<PriceFilter> f) {
			this.filters = f;
			Log.d(TAG, filter_group_name);

		}

		@Override
		public int getCount() {
			return filters.size();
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
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(R.layout.single_option_checkbox, null,
					false);
			CheckBox checkbox=(CheckBox)v.findViewById(R.id.chk);
			checkbox.setText(filters.get(position).view_price);
			// Ticks are restored before the listener is attached, so restoring one does not run
			// the add path.
			for (PriceFilter filter : UserselectedFilter) {
				if(filter.Price_Filter.equals(filters.get(position).Price_Filter)){
					checkbox.setChecked(true);
				} 
			}
			String filterName=filters.get(position).view_price;
			// Replaces the raw text set above: 100--200 shows as currency 100 -- currency 200.
			String tPrice=filterName.substring(0,filterName.indexOf("--"));
			String fPrice=filterName.substring(filterName.indexOf("--")+2);
			checkbox.setText(Html.fromHtml(Const.strCurrency+tPrice+" -- "+Const.strCurrency+fPrice));
			checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if(isChecked){
							// The contains check keeps duplicate Price_Filter values out. On
							// untick, Iscontains with true does the removal itself.
							if(!Iscontains(filters.get(position), false)){
							Log.d(TAG, "add  filter :: "+filters.get(position));
							UserselectedFilter.add(filters.get(position));
							}
					}else{
							if(Iscontains(filters.get(position), true)){
							Log.d(TAG, "remove filter :: "+filters.get(position));
							}
						}
					}
			});
			return v;
		}

	}	
	
	// Looks up the filter by its Price_Filter value, removing it when ForRemove is set
	private boolean Iscontains(PriceFilter Filter,boolean ForRemove){
		// Stops at the first match, so each call removes at most one entry and never reads the
		// shifted indexes.
		boolean flag=false;
		for (int i = 0; i < UserselectedFilter.size(); i++) {
			if(UserselectedFilter.get(i).Price_Filter.equals(Filter.Price_Filter)){
				if (ForRemove) {
					UserselectedFilter.remove(i);
				}
				flag=true;
				break;
			}
		}
		return flag;
		
	}
	

}
