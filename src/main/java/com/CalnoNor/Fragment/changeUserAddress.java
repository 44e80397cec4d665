package com.CalnoNor.Fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.CalnoNor.JSONParser.CountryGetter;
import com.CalnoNor.JSONParser.ErrorParser;
import com.CalnoNor.JSONParser.UserGetter;
import com.CalnoNor.R;
import com.CalnoNor.model.Country;
import com.CalnoNor.model.Place;
import com.CalnoNor.volley.AppController;
import com.CalnoNor.volley.Const;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONObject;

public class changeUserAddress extends Activity implements View.OnClickListener {

	private EditText editTextFname, editTextLName, editTextTelphone,
			editTextFax, editTextPinCode, editTextAdd1, editTextAdd2,
			editTextCompany, editTextState, editTextCity;
	private Spinner spCountry;
	private ProgressDialog pDialog;
	ArrayList<Country> countries;
	private String operation;
	private int AddressId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_user_address);
		doInitControl();
		pDialog = new ProgressDialog(this);
		pDialog.setMessage(getResources().getString(R.string.loading));
		pDialog.setCancelable(false);
		operation = getIntent().getStringExtra("operation");
		AddressId = getIntent().getIntExtra("address_id", 0);
		countries = AppController.getInstance().countries;
		if (countries == null) {
			RequestParams params = new RequestParams();
			params.put("method", "KanCart.Countries.Get");
			params.put("language", Const.strLanguage);
			params.put("format", "JSON");
			params.put("currency", Const.strCurrencyCode);
			AppController.getInstance().client.post("http://shop.example/kc_server.php", params,
					new AsyncHttpResponseHandler() {

						@Override
						public void onStart() {
							pDialog.show();
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers, byte[] res) {
							try {
								String response = new String(res);
								countries = new CountryGetter().getCountry(response);
								AppController.getInstance().countries = countries;
								setAdapter();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {
							new ErrorParser(changeUserAddress.this).showTextError(getString(R.string.request_failed));
						}

						@Override
						public void onFinish() {
							pDialog.dismiss();
						}
					});
		} else {
			setAdapter();
		}
	}

	// Fills the country list; an edited address is loaded once the list is there
	public void setAdapter() {
		String[] countryArray = new String[countries.size()];
		for (int i = 0; i < countries.size(); i++) {
			countryArray[i] = countries.get(i).country_name;
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				changeUserAddress.this, R.layout.textview_for_spinner, countryArray);
		spCountry.setAdapter(adapter);
		if (operation.equals("Edit")) {
			AddressOperation("KanCart.User.Addresses.Get", null);
		}
	}

	private void setPlace(Place place) {
		editTextFname.setText(place.firstname);
		editTextLName.setText(place.lastname);
		editTextCompany.setText(place.company);
		editTextTelphone.setText(place.telephone);
		editTextFax.setText(place.fax);
		editTextAdd1.setText(place.address1);
		editTextAdd2.setText(place.address2);
		editTextCity.setText(place.city);
		editTextPinCode.setText(place.postcode);
		editTextState.setText(place.state);
		for (int i = 0; i < countries.size(); i++) {
			if (countries.get(i).country_id == place.country_id)
				spCountry.setSelection(i);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancel:
			finish();
			break;
		case R.id.btn_save:
			doSave();
			break;
		}
	}

	private void doSave() {
		String FNAME, LNAME, TELEPHONE, FAX, ADDRESS1, ADDRESS2, CITY, STATE, POSTAL_CODE, COMPANY;
		boolean validation_flag = true;
		FNAME = editTextFname.getText().toString().trim();
		LNAME = editTextLName.getText().toString().trim();
		TELEPHONE = editTextTelphone.getText().toString().trim();
		FAX = editTextFax.getText().toString().trim();
		ADDRESS1 = editTextAdd1.getText().toString().trim();
		ADDRESS2 = editTextAdd2.getText().toString().trim();
		CITY = editTextCity.getText().toString().trim();
		POSTAL_CODE = editTextPinCode.getText().toString().trim();
		COMPANY = editTextCompany.getText().toString().trim();
		STATE = editTextState.getText().toString().trim();
		// Check for required fields
		for (EditText required : new EditText[] { editTextFname, editTextLName, editTextTelphone,
				editTextAdd1, editTextCity, editTextPinCode, editTextState }) {
			if (required.getText().toString().trim().equals("")) {
				appayValidation(required);
				validation_flag = false;
			}
		}
		if (spCountry.getSelectedItemPosition() == Spinner.INVALID_POSITION)
			validation_flag = false;
		if (!validation_flag) {
			new ErrorParser(this).showTextError("* A required field was not filled ! ");
		} else {
			RequestParams params = new RequestParams();
			params.put("suffix", "mr");
			params.put("gender", "m");
			params.put("firstname", FNAME);
			params.put("lastname", LNAME);
			params.put("company", COMPANY);
			params.put("fax", FAX);
			params.put("telephone", TELEPHONE);
			params.put("postcode", POSTAL_CODE);
			params.put("city", CITY);
			params.put("address1", ADDRESS1);
			params.put("address2", ADDRESS2);
			params.put("state", STATE);
			params.put("country_id", countries.get(spCountry.getSelectedItemPosition()).country_id + "");
			if (operation.equals("Edit")) {
				params.put("address_book_id", AddressId + "");
				AddressOperation("KanCart.User.Address.Update", params);
			} else {
				AddressOperation("KanCart.User.Address.Add", params);
			}
		}
	}

	private void AddressOperation(final String method, RequestParams params) {
		if (params == null)
			params = new RequestParams();
		params.put("method", method);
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
					public void onSuccess(int statusCode, Header[] headers, byte[] res) {
						try {
							String response = new String(res);
							JSONObject jobj = new JSONObject(response);
							if (jobj.getString("result").equals("success")) {
								if (method.equals("KanCart.User.Addresses.Get")) {
									// the address being edited
									for (Place place : new UserGetter().getPlaces(jobj.getJSONObject("info"))) {
										if (place.address_book_id == AddressId)
											setPlace(place);
									}
								} else {
									setResult(RESULT_OK);
									finish();
								}
							} else {
								jobj = jobj.getJSONObject("info");
								new ErrorParser(changeUserAddress.this).showTextError(jobj.getString("err_msg"));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						new ErrorParser(changeUserAddress.this).showTextError(getString(R.string.request_failed));
					}

					@Override
					public void onFinish() {
						pDialog.dismiss();
					}
				});
	}

	private void appayValidation(EditText editText) {
		editText.setText("");
		editText.setHintTextColor(Color.RED);
		editText.setFocusable(true);
	}

	private void doInitControl() {
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		findViewById(R.id.btn_save).setOnClickListener(this);
		editTextFname = (EditText) findViewById(R.id.et_fname);
		editTextLName = (EditText) findViewById(R.id.et_lname);
		editTextTelphone = (EditText) findViewById(R.id.et_tel);
		editTextFax = (EditText) findViewById(R.id.et_fax);
		editTextCompany = (EditText) findViewById(R.id.et_company);
		editTextAdd1 = (EditText) findViewById(R.id.et_address1);
		editTextAdd2 = (EditText) findViewById(R.id.et_Address2);
		editTextCity = (EditText) findViewById(R.id.et_city);
		editTextPinCode = (EditText) findViewById(R.id.et_pin);
		editTextState = (EditText) findViewById(R.id.et_state);
		spCountry = (Spinner) findViewById(R.id.sp_country);
	}
}
