/*
 * Sends cart requests to the shop server and hands the results to an ICartOperation listener.
 * getCart, RemoveCart and doChangeQuantity each build form parameters and add the session key only
 * when AppController reports a login. Each then posts through the shared async client and reuses
 * the same non-cancelable progress dialog, shown in onStart and dismissed in onFinish. On a
 * success result the info object is passed as JSON text to onCartChanged; otherwise the server's
 * err_msg, or a generic request-failed string, is shown through ErrorParser. setCartListener must
 * be called before any request succeeds.
 */
package com.CalnoNor.model;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import com.CalnoNor.JSONParser.ErrorParser;
import com.CalnoNor.R;
import com.CalnoNor.interfaces.ICartOperation;
import com.CalnoNor.volley.AppController;
import com.CalnoNor.volley.Const;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONObject;

public class CartOperation {
    private String TAG = CartOperation.class.getSimpleName();
    private ProgressDialog pDialog;
    private Context context;
    public ArrayList<CartItems> cartItems;
     boolean flag;
    ArrayList<Option> cartOption;
    ICartOperation cartListener;
    /**
     * The Context is kept for error messages and string lookups, and it also backs the single
     * progress dialog that all three requests share.
     */
    public CartOperation(Context c){
        pDialog = new  ProgressDialog(c);
        pDialog.setMessage("Loading...");
        pDialog.setCancelable(false);
        context = c;
    }
    /**
     * The only way to set the receiver of cart JSON. Without it, the success branch throws inside
     * the try and the user sees the request-failed message instead.
     */
    public void setCartListener(ICartOperation cartListenr){
        this.cartListener = cartListenr;
    }
    /**
     * Removes the cart row whose id is key. Language and currency are read from Const at call
     * time, so changes made before the call apply to this request.
     */
    public void RemoveCart(String key ) {
        RequestParams params = new RequestParams();
        params.put("method", "KanCart.ShoppingCart.Remove");
        // Only logged-in users send the session key; guest requests omit the parameter entirely.
        if (AppController.getInstance().isLogin) {
            params.put("session", AppController.getInstance().sessionKey);
        }
        params.put("cart_item_id", key);
        params.put("language", Const.strLanguage);
        params.put("format", "JSON");
        params.put("currency", Const.strCurrencyCode);

        AppController.getInstance().client.post("https://shop.example/demo/calnonor/zenapp/zencartapi/kc_server.php", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String res;
                try {
                    JSONObject jobj;
                    res = new String(response);
                    jobj = new JSONObject(res);
                    // A body like {"result":"success","info":{...}} passes only the inner info
                    // object, as text, to the listener; any other result reads info.err_msg
                    // instead.
                    if (jobj.getString("result").equals("success")) {
                        jobj = jobj.getJSONObject("info");
                        cartListener.onCartChanged(jobj.toString());
                    }
                    else {
                        jobj = jobj.getJSONObject("info");
                        new ErrorParser(context).showTextError(jobj.getString("err_msg"));
                    }

                } catch (Exception e) {
                    // JSON error
                    e.printStackTrace();
                    // Reached on non-JSON bodies, on missing result or info keys, or when
                    // onCartChanged itself throws, since the listener runs inside this try.
                    new ErrorParser(context).showTextError(context.getString(R.string.request_failed));

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Network and HTTP errors get the same generic message as parse errors; the status
                // code is not shown.
                new ErrorParser(context).showTextError(context.getString(R.string.request_failed));
            }

            @Override
            public void onStart() {
                // onStart and onFinish bracket every request, so the non-cancelable dialog blocks
                // input until the response is handled. Overlapping requests share this one dialog,
                // and the first to finish dismisses it.
                pDialog.show();
            }

            @Override
            public void onFinish() {
                pDialog.dismiss();
            }
        });

    }

    /**
     * Sets the cart row key to quantity, sending the int as text, so 3 becomes "3". No range check
     * is done, so 0 or a negative value goes to the server as is. The response is handled as in
     * RemoveCart.
     */
    public void doChangeQuantity(String key, int quantity) {
        RequestParams params = new RequestParams();
        params.put("method", "KanCart.ShoppingCart.Update");
        if (AppController.getInstance().isLogin) {
            params.put("session", AppController.getInstance().sessionKey);
        }
        params.put("cart_item_id", key);
        params.put("qty", quantity + "");
        params.put("language", Const.strLanguage);
        params.put("format", "JSON");
        params.put("currency", Const.strCurrencyCode);
        AppController.getInstance().client.post("https://shop.example/demo/calnonor/zenapp/zencartapi/kc_server.php", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String res;
                try {
                    JSONObject jobj;
                    res = new String(response);
                    jobj = new JSONObject(res);
                    if (jobj.getString("result").equals("success")) {
                        jobj = jobj.getJSONObject("info");
                        cartListener.onCartChanged(jobj.toString());
                    }
                    else {
                        jobj = jobj.getJSONObject("info");
                        new ErrorParser(context).showTextError(jobj.getString("err_msg"));
                    }
                } catch (Exception e) {
                    // JSON error
                    e.printStackTrace();
                    new ErrorParser(context).showTextError(context.getString(R.string.request_failed));

                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                new ErrorParser(context).showTextError(context.getString(R.string.request_failed));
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
     * Fetches the whole cart with no item parameters. The raw response is logged at debug level
     * before it is parsed.
     */
    public void getCart() {
        RequestParams params = new RequestParams();
        params.put("method", "KanCart.ShoppingCart.Get");
        if (AppController.getInstance().isLogin) {
            params.put("session", AppController.getInstance().sessionKey);
            Log.d(TAG,"Session key set");
        }
        params.put("language", Const.strLanguage);
        params.put("format", "JSON");
        params.put("currency", Const.strCurrencyCode);
        AppController.getInstance().client.post("https://shop.example/demo/calnonor/zenapp/zencartapi/kc_server.php", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String res;
                try {
                    JSONObject jobj;
                    res = new String(response);
                    jobj = new JSONObject(res);
                    Log.d(TAG,"response: "+res);
                    if (jobj.getString("result").equals("success")) {
                        jobj = jobj.getJSONObject("info");
                        cartListener.onCartChanged(jobj.toString());
                    }
                    else {
                        jobj = jobj.getJSONObject("info");
                        new ErrorParser(context).showTextError(jobj.getString("err_msg"));
                    }


                } catch (Exception e) {
                    // JSON error
                    e.printStackTrace();
                    new ErrorParser(context).showTextError(context.getString(R.string.request_failed));

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                new ErrorParser(context).showTextError(context.getString(R.string.request_failed));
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
}
