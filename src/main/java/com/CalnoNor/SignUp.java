/*
 * Collects a new customer's personal details, address and password, then runs a three-step chain
 * of server calls: register the account, log in with the same email and password, and add the
 * entered address under the returned session. Each step is an asynchronous form post whose success
 * handler starts the next step, so the chain advances only on a "success" result and otherwise
 * stops with an error message. The country list comes from the shared AppController cache, or is
 * fetched once and cached there, and the spinner index chosen later maps back into that same list
 * to pick a country id. One ProgressDialog is shown by each request's onStart and dismissed in its
 * onFinish; on final success the activity returns RESULT_OK and closes.
 */
package com.CalnoNor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.CalnoNor.JSONParser.CountryGetter;
import com.CalnoNor.JSONParser.ErrorParser;
import com.CalnoNor.model.Country;
import com.CalnoNor.volley.AppController;
import com.CalnoNor.volley.Const;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener, so the three section headers and both buttons registered in
 * doInitControl share one onClick switch keyed on view id.
 */
public class SignUp extends Activity implements View.OnClickListener {
    private TextView lable1, lable2, lable3;
    /**
     * Collapsible address and password sections; doRegistration forces them visible when a field
     * inside them is missing, so the marked field can be seen.
     */
    LinearLayout lv_address, lv_pass;

    private Button btnCancel, btnSubmit;

    private EditText editTextFname, editTextLName, editTextEmail,
            editTextTelphone, editTextFax, editTextPinCode, editTextAdd1,
            editTextAdd2, editTextCompany, editTextState, editTextCity,
            editTextpass1, editTextpass2;
    private Switch swNewsLetter;
    private Spinner spCountry;
    private ProgressDialog pDialog;
    /**
     * Country names in the same order as countries, so one spinner position indexes both arrays.
     */
    String[] countryArray;
    /**
     * Refers to the same list as AppController's cache once loaded; AddAddress reads country_id
     * from it by spinner position.
     */
    ArrayList<Country> countries;
    private String TAG = SignUp.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_up);
        // Views must be bound before setAdapter can run, because it writes to spCountry.
        doInitControl();
        // One dialog is reused by every request on this screen; it is not cancelable, so the user
        // cannot dismiss it while a post is running.
        pDialog = new ProgressDialog(this);
        pDialog.setMessage(getResources().getString(R.string.loading));
        pDialog.setCancelable(false);
        // A null cache means no country list has been stored yet; a non-null but empty list skips
        // the fetch and leaves the spinner with no entries.
        countries = AppController.getInstance().countries;
        if (countries == null) {
            Log.d(TAG, "country array null");
            RequestParams params = new RequestParams();
            params.put("method", "KanCart.Countries.Get");
            params.put("language", Const.strLanguage);
            params.put("format", "JSON");
            params.put("currency", Const.strCurrencyCode);
            // The request carries the method name, the app-wide language and currency from Const,
            // and asks for a JSON reply.
            AppController.getInstance().client.post("http://shop.example/api/kc_server.php", params, new AsyncHttpResponseHandler() {

                @Override
                public void onStart() {
                    // called before request is started
                    pDialog.show();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] res) {
                    try {
                        String response = new String(res);
                        // Any exception while parsing, caching or binding falls into the catch
                        // below and shows the generic failure text instead of crashing.
                        countries = new CountryGetter().getCountry(response);
                        // The list is cached app-wide before the adapter is built, so later visits
                        // to this screen take the else branch and skip the request.
                        AppController.getInstance().countries = countries;
                        setAdapter();
                    } catch (Exception e) {
                        e.printStackTrace();
                        new ErrorParser(SignUp.this).showTextError(getString(R.string.request_failed));
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers,
                                      byte[] responseBody, Throwable error) {
                    new ErrorParser(SignUp.this).showTextError(getString(R.string.request_failed));
                }

                @Override
                public void onFinish() {
                    // Runs after either onSuccess or onFailure, so the dialog closes on both
                    // paths.
                    pDialog.dismiss();
                }
            });
        } else {
            Log.d(TAG, "country array not null");
            setAdapter();
        }
    }

    /**
     * Copies each country's name into countryArray in list order and binds it to the spinner; for
     * example, a list of three countries gives spinner positions 0 to 2 that index the same
     * Country entries. Requires countries to be non-null.
     */
    public void setAdapter() {
        countryArray = new String[countries.size()];
        for (int i = 0; i < countries.size(); i++) {
            countryArray[i] = countries.get(i).country_name;
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                SignUp.this, R.layout.textview_for_spinner, countryArray);
        spCountry.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_label1:
                LinearLayout lv_Personal = (LinearLayout) findViewById(R.id.lv_personal);
                // isShown is false both when the section itself is gone and when an ancestor is
                // hidden, so a click in either state makes the section visible.
                if (lv_Personal.isShown()) {
                    lv_Personal.setVisibility(View.GONE);
                } else {
                    lv_Personal.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.btn_cancel:
                // Closes without calling setResult, so the caller receives the default canceled
                // result.
                finish();
                break;
            case R.id.tv_label2:
                if (lv_address.isShown()) {
                    lv_address.setVisibility(View.GONE);
                } else {
                    lv_address.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.tv_label3:
                if (lv_pass.isShown()) {
                    lv_pass.setVisibility(View.GONE);
                } else {
                    lv_pass.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.btn_signup:
                doRegistration();
                break;

        }
    }

    /**
     * Reads and trims every field, marks each empty required one, and only when all pass and both
     * passwords match starts the register request. Fax, second address line and company are
     * optional, so leaving them blank still passes.
     */
    private void doRegistration() {
        String FNAME, LNAME, EMAIL, TELEPHONE, FAX, PASSWORD1, PASSWORD2, ADDRESS1, ADDRESS2, CITY, STATE, POSTAL_CODE, COMPANY;
        // Stays true only if every check below passes; the checks are independent, so all missing
        // fields are marked in one pass instead of stopping at the first.
        boolean validation_flag = true;
        FNAME = editTextFname.getText().toString().trim();
        LNAME = editTextLName.getText().toString().trim();
        EMAIL = editTextEmail.getText().toString().trim();
        TELEPHONE = editTextTelphone.getText().toString().trim();
        FAX = editTextFax.getText().toString().trim();
        PASSWORD1 = editTextpass1.getText().toString().trim();
        PASSWORD2 = editTextpass2.getText().toString().trim();
        ADDRESS1 = editTextAdd1.getText().toString().trim();
        ADDRESS2 = editTextAdd2.getText().toString().trim();
        CITY = editTextCity.getText().toString().trim();
        POSTAL_CODE = editTextPinCode.getText().toString().trim();
        COMPANY = editTextCompany.getText().toString().trim();
        STATE = editTextState.getText().toString().trim();
        // Check for required fields
        if (FNAME.equals("")) {
            appayValidation(editTextFname);
            validation_flag = false;
        }
        if (LNAME.equals("")) {
            appayValidation(editTextLName);
            validation_flag = false;
        }
        if (EMAIL.equals("")) {
            appayValidation(editTextEmail);
            validation_flag = false;
        }
        if (TELEPHONE.equals("")) {
            appayValidation(editTextTelphone);
            validation_flag = false;
        }
        if (ADDRESS1.equals("")) {
            // Opens the address section in case the user collapsed it, so the red hint is visible.
            lv_address.setVisibility(View.VISIBLE);
            appayValidation(editTextAdd1);
            validation_flag = false;
        }
        if (CITY.equals("")) {
            lv_address.setVisibility(View.VISIBLE);
            appayValidation(editTextCity);
            validation_flag = false;
        }
        if (POSTAL_CODE.equals("")) {
            lv_address.setVisibility(View.VISIBLE);
            appayValidation(editTextPinCode);
            validation_flag = false;
        }
        if (STATE.equals("")) {
            lv_address.setVisibility(View.VISIBLE);
            appayValidation(editTextState);
            validation_flag = false;
        }
        // The spinner has no selection when no countries were bound; no field is marked for this
        // case, only the address section is opened.
        if (spCountry.getSelectedItemPosition() == Spinner.INVALID_POSITION) {
            lv_address.setVisibility(View.VISIBLE);
            validation_flag = false;
        }

        if (PASSWORD1.equals("")) {
            // Opens the password section so the marked password field is visible.
            lv_pass.setVisibility(View.VISIBLE);
            appayValidation(editTextpass1);
            validation_flag = false;
        }
        if (PASSWORD2.equals("")) {
            lv_pass.setVisibility(View.VISIBLE);
            appayValidation(editTextpass2);
            validation_flag = false;
        }

        if (validation_flag) {
            // Checked only once all required fields are present; the early return means the
            // mismatch message replaces the generic one.
            if (!PASSWORD1.equals(PASSWORD2)) {
                new ErrorParser(this).showTextError("Password confirmation does not match password!");
                return;
            }

        }

        // If all required fields are filled, send the registration request

        if (!validation_flag) {
            // One summary message covers all missing fields, which are marked individually by
            // their red hints.
            new ErrorParser(this).showTextError("* A required field was not filled ! ");
        } else if (validation_flag) {
            // Only account fields go into the register call; company, city, address lines, state
            // and country are carried forward to dologin and then AddAddress.
            RequestParams params = new RequestParams();
            params.put("method", "KanCart.User.Register");
            params.put("email", EMAIL);
            params.put("pwd", PASSWORD1);
            params.put("fax", FAX);
            params.put("telephone", TELEPHONE);
            params.put("firstname", FNAME);
            params.put("lastname", LNAME);
            // The switch state is sent as the string flag "1" when on and "0" when off.
            if (swNewsLetter.isChecked()) {
                params.put("newsletter", "1");
            } else {
                params.put("newsletter", "0");
            }
            params.put("postcode", POSTAL_CODE);
            params.put("language", Const.strLanguage);
            params.put("format", "JSON");
            params.put("currency", Const.strCurrencyCode);
            AppController.getInstance().client.post("https://shop.example/api/kc_server.php", params, new AsyncHttpResponseHandler() {

                @Override
                public void onStart() {
                    // called before request is started
                    pDialog.show();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] res) {
                    try {
                        String response = new String(res);
                        Log.d("sign up", response);
                        JSONObject jobj = new JSONObject(response);
                        // The same email and first password go straight to dologin, so the new
                        // account is signed in without asking the user again.
                        if (jobj.getString("result").equals("success")) {
                            dologin(EMAIL, PASSWORD1, FNAME, LNAME, COMPANY, FAX, TELEPHONE, POSTAL_CODE, CITY, ADDRESS1, ADDRESS2, STATE);
                        } else {
                            // A non-success reply is read as info.err_msg; if either key is absent
                            // the JSONException is caught below and only its stack trace is
                            // printed.
                            jobj = jobj.getJSONObject("info");
                            new ErrorParser(SignUp.this).showTextError(jobj.getString("err_msg"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers,
                                      byte[] responseBody, Throwable error) {
                    new ErrorParser(SignUp.this).showTextError(getString(R.string.request_failed));
                }

                @Override
                public void onFinish() {
                    pDialog.dismiss();
                }
            });
        }
    }

    /**
     * Logs in with the just-registered credentials; on success it sets the logged-in flag, session
     * key and user name in AppController, saves the email and password to private
     * SharedPreferences, then calls AddAddress with the address fields passed through unchanged.
     */
    private void dologin(final String email, final String password, final String FNAME, final String LNAME, final String COMPANY, final String FAX, final String TELEPHONE, final String POSTAL_CODE, final String CITY, final String ADDRESS1, final String ADDRESS2, final String STATE) {
        RequestParams params = new RequestParams();
        params.put("method", "KanCart.User.Login");
        params.put("email", email);
        params.put("pwd", password);
        params.put("language", Const.strLanguage);
        params.put("format", "JSON");
        params.put("currency", Const.strCurrencyCode);
        AppController.getInstance().client.post("https://shop.example/api/kc_server.php", params, new AsyncHttpResponseHandler() {

            @SuppressWarnings("deprecation")
            @Override
            public void onStart() {
                // called before request is started
                pDialog.show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] res) {
                try {
                    String response = new String(res);
                    JSONObject jobj = new JSONObject(response);
                    if (jobj.getString("result").equals("success")) {
                        jobj = jobj.getJSONObject("info");
                        AppController.getInstance().isLogin = true;
                        // AddAddress reads this session key back from AppController, so it must be
                        // stored before that call.
                        AppController.getInstance().sessionKey = jobj.getString("sessionkey");
                        AppController.getInstance().UNAME = jobj.getString("username");
                        // The preference file name and both keys come from string resources, so
                        // other screens can read the same values through those resources.
                        SharedPreferences sp = getSharedPreferences(getResources().getString(R.string.login_Preference), MODE_PRIVATE);
                        SharedPreferences.Editor ed = sp.edit();
                        ed.putString(getResources().getString(R.string.pre_email), email);
                        ed.putString(getResources().getString(R.string.pre_pass), password);
                        // commit writes synchronously, so the credentials are saved before the
                        // address request starts.
                        ed.commit();
                        AddAddress(FNAME, LNAME, COMPANY, FAX, TELEPHONE, POSTAL_CODE, CITY, ADDRESS1, ADDRESS2, STATE);
                    } else {
                        jobj = jobj.getJSONObject("info");
                        new ErrorParser(SignUp.this).showTextError(jobj.getString("err_msg"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                new ErrorParser(SignUp.this).showTextError(getString(R.string.request_failed));
            }

            @Override
            public void onFinish() {
                pDialog.dismiss();
            }
        });
    }

    /**
     * Adds the entered address to the new account using the session key set by dologin; suffix and
     * gender are sent as the fixed values "mr" and "m".
     */
    private void AddAddress(String FNAME, String LNAME,
                            String COMPANY, String FAX, String TELEPHONE,
                            String POSTAL_CODE, String CITY,
                            String ADDRESS1, String ADDRESS2, String STATE) {
        RequestParams params = new RequestParams();
        params.put("method", "KanCart.User.Address.Add");
        params.put("session", AppController.getInstance().sessionKey);
        params.put("language", Const.strLanguage);
        params.put("format", "JSON");
        params.put("currency", Const.strCurrencyCode);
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
        // The spinner position indexes countries directly because setAdapter built the spinner
        // from that list in the same order; for example, position 2 sends
        // countries.get(2).country_id converted to a string.
        params.put("country_id", countries.get(spCountry.getSelectedItemPosition()).country_id + "");
        AppController.getInstance().client.post("https://shop.example/api/kc_server.php", params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                // called before request is started
                pDialog.show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] res) {
                try {
                    String response = new String(res);
                    JSONObject jobj = new JSONObject(response);
                    Log.d("Add Address", response);
                    // Success here ends the whole chain: the caller gets RESULT_OK with an empty
                    // intent and this screen closes.
                    if (jobj.getString("result").equals("success")) {
                        Intent returnIntent = new Intent();
                        setResult(RESULT_OK, returnIntent);
                        finish();
                    } else {
                        jobj = jobj.getJSONObject("info");
                        new ErrorParser(SignUp.this).showTextError(jobj.getString("err_msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                new ErrorParser(SignUp.this).showTextError(getString(R.string.request_failed));
            }

            @Override
            public void onFinish() {
                pDialog.dismiss();
            }
        });
    }

    /**
     * Marks an empty field by clearing it and turning its hint red, so the hint text itself acts
     * as the warning.
     */
    private void appayValidation(EditText editText) {
        editText.setText("");
        editText.setHintTextColor(Color.RED);
        editText.setFocusable(true);
    }

    /**
     * Binds the views and registers this activity as the click listener for the three section
     * headers and the two buttons; the personal section is looked up in onClick instead of being
     * kept in a field.
     */
    private void doInitControl() {
        lv_address = (LinearLayout) findViewById(R.id.lv_address);
        lv_pass = (LinearLayout) findViewById(R.id.lv_password);

        lable1 = (TextView) findViewById(R.id.tv_label1);
        lable1.setOnClickListener(this);
        lable2 = (TextView) findViewById(R.id.tv_label2);
        lable2.setOnClickListener(this);
        lable3 = (TextView) findViewById(R.id.tv_label3);
        lable3.setOnClickListener(this);

        btnCancel = (Button) findViewById(R.id.btn_cancel);
        btnSubmit = (Button) findViewById(R.id.btn_signup);
        btnCancel.setOnClickListener(this);
        btnSubmit.setOnClickListener(this);

        editTextFname = (EditText) findViewById(R.id.et_fname);
        editTextLName = (EditText) findViewById(R.id.et_lname);

        editTextEmail = (EditText) findViewById(R.id.et_Email);
        editTextTelphone = (EditText) findViewById(R.id.et_tel);
        editTextFax = (EditText) findViewById(R.id.et_fax);
        editTextCompany = (EditText) findViewById(R.id.et_company);

        editTextAdd1 = (EditText) findViewById(R.id.et_address1);
        editTextAdd2 = (EditText) findViewById(R.id.et_Address2);
        editTextCity = (EditText) findViewById(R.id.et_city);
        editTextPinCode = (EditText) findViewById(R.id.et_pin);

        editTextpass1 = (EditText) findViewById(R.id.et_pass1);
        editTextpass2 = (EditText) findViewById(R.id.et_pass2);
        editTextState = (EditText) findViewById(R.id.et_state);

        swNewsLetter = (Switch) findViewById(R.id.switch_newsLetter);
        spCountry = (Spinner) findViewById(R.id.sp_country);
    }
}
