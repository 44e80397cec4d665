/*
 * Lets the user tick options of one filter group and stores the choice in the shared
 * SelectedFilter list in AppController. The intent supplies the option strings ("filters") and the
 * group name ("FilterGroupName"). Any earlier choice for that group is copied into
 * UserselectedFilter so the matching checkboxes start ticked. Ticking or unticking changes only
 * that local list: Done replaces the group's entry in a copy of SelectedFilter and sets RESULT_OK,
 * while Cancel finishes without touching shared state.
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
import com.CalnoNor.volley.AppController;
import com.CalnoNor.volley.Const;

import java.util.ArrayList;

public class FilterActivity extends Activity {

	private String TAG = FilterActivity.class.getSimpleName();
	private ArrayList<String> strFilterArray;
	private ArrayList<String> UserselectedFilter = new ArrayList<String>();
	private Intent intent;
	private String filter_group_name = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LayoutInflater inflater = (LayoutInflater) getActionBar()
				.getThemedContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
		View customActionBarView = inflater.inflate(
				R.layout.actionbar_custom_view_done_cancel, null);

		// Show the custom action bar view and hide the normal Home icon and
		// title.
		customActionBarView.findViewById(R.id.actionbar_done)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Works on a copy so the shared list is swapped in whole at the end. The
						// loop stops right after removing an element, so the for-each iterator is
						// not advanced over the changed list.
						ArrayList<FilterGroup> fgs = new ArrayList<FilterGroup>();
						fgs.addAll(AppController.getInstance().SelectedFilter);
						for (FilterGroup filterGroup : fgs) {
							if (filterGroup.option_name
									.equals(filter_group_name)) {
								fgs.remove(filterGroup);
								break;
							}
						}

						// The new group holds the local list itself and is appended at the end. A
						// group with no ticked options is still stored, with an empty value list.
						FilterGroup fg = new FilterGroup();
						fg.option_value = UserselectedFilter;
						Log.d(TAG, "At the Done filter size :: "+UserselectedFilter.size());
						fg.option_name = filter_group_name;
						fgs.add(fg);
						AppController.getInstance().SelectedFilter = fgs;
						Intent returnIntent = new Intent();

						setResult(RESULT_OK, returnIntent);
						finish();
					}
				});
		customActionBarView.findViewById(R.id.actionbar_cancel)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						finish();
					}
				});

		final ActionBar actionBar = getActionBar();

		// DISPLAY_SHOW_HOME and DISPLAY_SHOW_TITLE are in the mask but not the value, so they are
		// cleared and only the custom view shows.
		actionBar
				.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
						ActionBar.DISPLAY_SHOW_CUSTOM
								| ActionBar.DISPLAY_SHOW_HOME
								| ActionBar.DISPLAY_SHOW_TITLE);

		actionBar.setCustomView(customActionBarView,
				new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));

		setContentView(R.layout.shop_categories);

		ListView lvFilter = (ListView) findViewById(R.id.lvShopItems);

		intent = getIntent();
		// Both extras are needed: the option list is used at once, and the group name is compared
		// in Done and in getView.
		strFilterArray = intent.getStringArrayListExtra("filters");
		Log.d(TAG, "SIze:" + strFilterArray.size());
		lvFilter.setAdapter(new FilterAdapter(strFilterArray));

		filter_group_name = intent.getStringExtra("FilterGroupName");
		for (FilterGroup filterGroup : AppController.getInstance().SelectedFilter) {
			Log.d(TAG, "Filter Group NAME "+filter_group_name);
			Log.d(TAG, "Filter Group NAME 1"+filterGroup.option_name);
			if (filterGroup.option_name.equals(filter_group_name)) {
				Log.d(TAG, "MATCH");

				
				// Copied so that ticking or unticking here does not change the stored group until
				// Done.
				UserselectedFilter = new ArrayList<String>(filterGroup.option_value);
				Log.d(TAG, "UserselectedFilter size "+UserselectedFilter.size());
				break;
			}
		}

	}

	public class FilterAdapter extends BaseAdapter {
		private ArrayList<String> filters;
		private Context context = FilterActivity.this;

		public FilterAdapter(ArrayList<String> filters) {
			this.filters = filters;
			Log.d(TAG, filter_group_name);
			
		}

		@Override
		public int getCount() {

			return filters.size();
		}

		@Override
		public Object getItem(int po) {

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
			View v = inflater.inflate(R.layout.single_option_checkbox, null,
					false);
			final CheckBox checkbox = (CheckBox) v.findViewById(R.id.chk);
			// Every row is inflated fresh, so the tick state is rebuilt from UserselectedFilter on
			// each bind. It is set before the listener is attached, so it does not fire the
			// listener.
			for (String selectedFilter : UserselectedFilter) {
				if (selectedFilter.equals(filters.get(position)))
					checkbox.setChecked(true);
			}
			// Price options are "from--to" strings. For example, "10--20" is shown as the currency
			// symbol, 10, " -- ", the symbol, then 20. An option without "--" makes substring
			// throw.
			if (filter_group_name.equals("fltPrice")) {
				String filterName = filters.get(position);
				String tPrice = filterName.substring(0,
						filterName.indexOf("--"));
				String fPrice = filterName.substring(filterName.indexOf("--") + 2);

				checkbox.setText(Html.fromHtml(Const.strCurrency + tPrice
						+ " -- " + Const.strCurrency + fPrice));
			} else {
				checkbox.setText(filters.get(position));
			}

			checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {

					if (isChecked) {
						// Adds only when the option is absent, so the list holds no duplicates.
						if (!Iscontains(filters.get(position), false)) {
							Log.d(TAG, "add  filter :: "+filters.get(position));
							UserselectedFilter.add(filters.get(position));
						}
					} else {
						// Iscontains with true deletes the first match as a side effect; the log
						// runs only when something was removed.
						if (Iscontains(filters.get(position), true)) {
							Log.d(TAG, "remove filter :: "+filters.get(position));
						}
					}

				}
			});

			return v;
		}

	}

	/**
	 * Searches UserselectedFilter in order for strName and returns whether it was found. When
	 * ForRemove is true the first match is removed, and the loop stops at once so the shifted
	 * elements are not skipped or misread.
	 */
	private boolean Iscontains(String strName, boolean ForRemove) {
		boolean comp = false;
		for (int i = 0; i < UserselectedFilter.size(); i++) {
			if (UserselectedFilter.get(i).equals(strName)) {
				comp = true;
				if (ForRemove)
					UserselectedFilter.remove(i);
				break;
			}
		}
		return comp;
	}
}
