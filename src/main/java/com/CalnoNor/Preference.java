/*
 * Lets the user pick a currency and a display language from lists sent by the server. Tapping a
 * row first makes sure that list's JSON text is in memory, and fetches it by POST through the
 * shared HTTP client when the cached string is null or empty. It then opens a dialog backed by the
 * inner adapter. Choosing an entry writes it into the static Const fields, which later requests
 * and price labels read, and into the shared preferences file, then updates the row label. Any
 * choice marks the screen as changed, so leaving it restarts the navigation screen instead of
 * simply going back.
 */
package com.CalnoNor;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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

import com.CalnoNor.JSONParser.ErrorParser;
import com.CalnoNor.JSONParser.UserGetter;
import com.CalnoNor.model.Currency;
import com.CalnoNor.model.Language;
import com.CalnoNor.volley.AppController;
import com.CalnoNor.volley.Const;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONObject;

public class Preference extends Activity implements
        android.view.View.OnClickListener {
    /**
     * sp and ed are created once in onCreate, and the same editor is reused for every commit made
     * by the two pick handlers.
     */
    private SharedPreferences sp;
    private SharedPreferences.Editor ed;
    private TextView tvCurrency, tvLanguage;
    private ProgressDialog pDialog;
    /**
     * strCurrency and strLanguage hold the raw JSON text of the server's "info" object. They start
     * null, so the first tap on each row always sends a request, and later taps reuse the stored
     * text without one.
     */
    private String strCurrency, strCurrencycode, strLanguage;

    private UserGetter parser;
    static String TAG = Preference.class.getSimpleName();
    /**
     * Set to true by any currency or language pick and never cleared here, so one change is enough
     * for onBackPressed to take the restart path.
     */
    private boolean IsUpdateData = false;

    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preference);
        parser = new UserGetter();
        // One progress dialog is made up front and shared by both request handlers, which show it
        // in onStart and dismiss it in onFinish.
        pDialog = new ProgressDialog(this);
        pDialog.setMessage(getResources().getString(R.string.loading));
        pDialog.setCancelable(false);
        // The file name comes from a string resource, so other screens must use the same resource
        // to read these keys.
        sp = getSharedPreferences(getResources().getString(R.string.login_Preference), MODE_PRIVATE);
        ed = sp.edit();
        tvCurrency = (TextView) findViewById(R.id.tv_currency);
        tvLanguage = (TextView) findViewById(R.id.tv_language);
        findViewById(R.id.ll_currency).setOnClickListener(this);
        findViewById(R.id.ll_language).setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        // After a change, the navigation screen is started in a fresh task: CLEAR_TASK with
        // NEW_TASK removes every activity in the current task, so the main screen is rebuilt, and
        // the IsChanges extra tells it why. Without a change, the default back behaviour just
        // finishes this screen.
        if (IsUpdateData) {
            Intent intent = new Intent(this, NavigationDrawer.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("IsChanges", true);
            startActivity(intent);
            finish();
        } else {
            super.onBackPressed();
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_language:
                GetLanguage();
                break;
            case R.id.ll_currency:
                GetCurrency();
                break;
        }
    }

    private void initCurrency() {
        // Parses the cached JSON each time the dialog opens, so the list always matches the last
        // successful fetch.
        final ArrayList<Currency> currencys = parser.getCurrency(strCurrency);
        final Dialog dialogCurrency = new Dialog(this, R.style.FullHeightDialog);
        dialogCurrency.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.parseColor("#4184F3")));
        dialogCurrency.setContentView(R.layout.language_dailog_view);
        ((TextView) dialogCurrency.findViewById(R.id.tv_dialog_header))
                .setText(getResources().getString(R.string.select_currency));
        ListView listCurrency = ((ListView) dialogCurrency
                .findViewById(R.id.list_language));
        listCurrency.setAdapter(new LanguageAdapter(currencys));
        // Touches outside the list do not close the dialog, though the back key still cancels it
        // under the default Dialog settings.
        dialogCurrency.setCanceledOnTouchOutside(false);
        dialogCurrency.show();
        listCurrency.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // position indexes currencys directly because the adapter shows that same list in
                // the same order.
                IsUpdateData = true;
                // Const.strCurrency is put before every formatted price, and Const.strCurrencyCode
                // is sent as the "currency" parameter of later requests, so both take effect at
                // once.
                Const.strCurrency = currencys.get(position).currency_symbol;
                Const.strCurrencyCode = currencys.get(position).currency_code;
                ed.putString(
                        getResources().getString(R.string.pre_currency),
                        currencys.get(position).currency_symbol);
                ed.putString(
                        getResources().getString(R.string.pre_currencyCode),
                        currencys.get(position).currency_code);
                // commit writes synchronously before the dialog closes, and its boolean result is
                // not checked.
                ed.commit();
                // Html.fromHtml lets a symbol sent as an HTML entity, such as "&#36;", display as
                // its character.
                String strCurrency = currencys.get(position).currency_symbol
                        + " " + currencys.get(position).description;

                tvCurrency.setText(Html.fromHtml(strCurrency));
                dialogCurrency.dismiss();
            }
        });
    }

    private void GetCurrency() {
        // null_status is true when the cached text is null or empty, and in both cases a request
        // is sent and the dialog opens only from onSuccess. With cached text the dialog opens at
        // once and no request is made.
        boolean null_status = false;
        if (strCurrency != null) {
            if (strCurrency.equals("")) {
                null_status = true;
            } else {
                initCurrency();
            }
        } else {
            null_status = true;
        }
        if (null_status) {
            RequestParams params = new RequestParams();
            params.put("method", "KanCart.Currencies.Get");
            // Sends the current currency code and language, both read from Const at the moment of
            // the tap.
            params.put("currency", Const.strCurrencyCode);
            params.put("language", Const.strLanguage);
            params.put("format", "JSON");
            AppController.getInstance().client
                    .post("https://shop.example/api/kc_server.php", params,
                            new AsyncHttpResponseHandler() {
                                @Override
                                public void onFailure(int statusCode,
                                                      Header[] headers, byte[] responseBody,
                                                      Throwable error) {

                                }

                                @Override
                                public void onSuccess(int statusCode,
                                                      Header[] headers, byte[] response) {
                                    try {
                                        // Decodes the body with the platform default charset
                                        // before JSON parsing.
                                        String res = new String(response);
                                        JSONObject jobj = new JSONObject(res);
                                        Log.d(TAG, res);
                                        // A body like {"result":"success","info":{...}} caches the
                                        // "info" object and opens the dialog. Any other result
                                        // reads "info"."err_msg" and shows that instead.
                                        if (jobj.getString("result").equals(
                                                "success")) {
                                            jobj = jobj.getJSONObject("info");
                                            strCurrency = jobj.toString();
                                            initCurrency();
                                        } else {
                                            jobj = jobj.getJSONObject("info");
                                            new ErrorParser(Preference.this)
                                                    .showTextError(jobj
                                                            .getString("err_msg"));
                                        }
                                    } catch (Exception e) {
                                        // Bad JSON, a missing key or a null body all end here and
                                        // show the generic request-failed message, and the dialog
                                        // is not opened.
                                        e.printStackTrace();
                                        new ErrorParser(Preference.this).showTextError(getString(R.string.request_failed));
                                    }
                                }

                                @Override
                                public void onStart() {
                                    pDialog.show();
                                }

                                public void onFinish() {
                                    // dismiss() keeps the same ProgressDialog instance for the next
                                    // request's onStart to show again.
                                    pDialog.dismiss();

                                }

                            });
        }

    }

    /**
     * Serves both dialogs. The constructor used decides which of the two lists is filled and sets
     * IsLanguage, and the other list stays null, so every method checks the flag before touching a
     * list.
     */
    private class LanguageAdapter extends BaseAdapter {
        private Context context;
        ArrayList<Currency> currencys;
        ArrayList<Language> languages;
        boolean IsLanguage = true;

        public LanguageAdapter(ArrayList<Currency> currencys) {
            this.currencys = currencys;
            context = Preference.this;
            IsLanguage = false;
        }

        /**
         * The boolean argument only selects this overload, and IsLanguage becomes true whatever
         * value is passed.
         */
        public LanguageAdapter(ArrayList<Language> languages, boolean flag) {
            this.languages = languages;
            context = Preference.this;
            IsLanguage = true;
        }

        @Override
        public int getCount() {
            return IsLanguage ? languages.size() : currencys.size();
        }

        @Override
        public Object getItem(int position) {
            // getItem and getItemId return fixed values, and the click handlers index their own
            // lists by position instead.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row view is inflated on every call without reusing convertView, so no text
            // from an earlier row carries over.
            View v = ((LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.single_languge_item, null, false);
            TextView tv_name = (TextView) v.findViewById(R.id.tv_language);
            if (IsLanguage) {
                tv_name.setText(languages.get(position).language_name);
            } else {
                String strCurrency = currencys.get(position).currency_symbol
                        + " " + currencys.get(position).description;
                tv_name.setText(Html.fromHtml(strCurrency));
            }
            return v;
        }

    }

    private void initLanguage() {
        // Uses the same dialog layout as the currency picker. Only the header text, the adapter
        // mode and the background differ.
        final ArrayList<Language> languages = parser.getLanguages(strLanguage);
        final Dialog dialogLanguage = new Dialog(this, R.style.FullHeightDialog);
        dialogLanguage.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.parseColor("#00000000")));
        dialogLanguage.setContentView(R.layout.language_dailog_view);
        ((TextView) dialogLanguage.findViewById(R.id.tv_dialog_header))
                .setText(getResources().getString(R.string.select_language));
        ListView listLanguage = ((ListView) dialogLanguage
                .findViewById(R.id.list_language));
        listLanguage.setAdapter(new LanguageAdapter(languages, true));
        dialogLanguage.setCanceledOnTouchOutside(false);
        dialogLanguage.show();
        listLanguage.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                IsUpdateData = true;
                // Only the language code is stored, and later requests send Const.strLanguage as
                // their "language" parameter. The visible row shows the language name.
                Const.strLanguage = languages.get(position).language_code;

                ed.putString(
                        getResources().getString(R.string.pre_language),
                        languages.get(position).language_code);
                ed.commit();
                tvLanguage.setText(languages.get(position).language_name);
                dialogLanguage.dismiss();
            }
        });

    }

    private void GetLanguage() {
        // Same cache-or-fetch choice as GetCurrency: a null or empty strLanguage sends the
        // request, otherwise the dialog opens straight away.
        boolean null_status = false;
        if (strLanguage != null) {
            if (strLanguage.equals("")) {
                null_status = true;
            } else {
                initLanguage();
            }
        } else {
            null_status = true;
        }
        if (null_status) {
            RequestParams params = new RequestParams();
            params.put("method", "KanCart.Languages.Get");
            params.put("language", Const.strLanguage);
            params.put("format", "JSON");
            AppController.getInstance().client
                    .post("https://shop.example/api/kc_server.php", params,
                            new AsyncHttpResponseHandler() {
                                @Override
                                public void onFailure(int statusCode,
                                                      Header[] headers, byte[] responseBody,
                                                      Throwable error) {

                                }

                                @Override
                                public void onSuccess(int statusCode,
                                                      Header[] headers, byte[] response) {
                                    try {
                                        String res = new String(response);
                                        Log.d(TAG, "lan " + res);
                                        JSONObject jobj = new JSONObject(res);

                                        if (jobj.getString("result").equals(
                                                "success")) {
                                            jobj = jobj.getJSONObject("info");
                                            // The "info" object is kept as text and parsed again
                                            // by initLanguage on each opening.
                                            strLanguage = jobj.toString();
                                            initLanguage();

                                        } else {
                                            jobj = jobj.getJSONObject("info");
                                            new ErrorParser(Preference.this)
                                                    .showTextError(jobj
                                                            .getString("err_msg"));
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        // Any parse failure or missing key shows the generic
                                        // request-failed message instead of the list.
                                        new ErrorParser(Preference.this).showTextError(getString(R.string.request_failed));
                                    }
                                }

                                @Override
                                public void onStart() {
                                    pDialog.show();
                                }

                                public void onFinish() {
                                    pDialog.dismiss();

                                }

                            });
        }

    }
}
