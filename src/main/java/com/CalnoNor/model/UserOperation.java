/*
 * Logs the user out on the shop server and then wipes local login state. doLogout posts a logout
 * request, adding the session key when logged in. Only a success result triggers clean-up: the
 * stored user record, cart count, login flag, login preference file and TinyDB data are cleared.
 * The app then restarts at NavigationDrawer in a fresh task.
 */
package com.CalnoNor.model;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.CalnoNor.JSONParser.ErrorParser;
import com.CalnoNor.NavigationDrawer;
import com.CalnoNor.R;
import com.CalnoNor.utils.TinyDB;
import com.CalnoNor.volley.AppController;
import com.CalnoNor.volley.Const;
import com.colintmiller.simplenosql.NoSQL;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

public class UserOperation {
    private String TAG = "Logout";
    private ProgressDialog pDialog;
    Context context;
    SharedPreferences sp;
    public UserOperation(Context c) {
        this.context = c;
        pDialog = new ProgressDialog(c);
        pDialog.setMessage(c.getResources().getString(R.string.loading));
        pDialog.setCancelable(false);
        // Opens the login preference file, named by a string resource, that doLogout clears on
        // success.
        sp = context.getSharedPreferences(context.getResources().getString(R.string.login_Preference), Context.MODE_PRIVATE);
    }
    public void doLogout() {
        RequestParams params = new RequestParams();
        params.put("method", "KanCart.User.Logout");
        if (AppController.getInstance().isLogin) {
            params.put("session", AppController.getInstance().sessionKey);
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
                    // Any other result leaves every local value untouched, so the app still treats
                    // the user as logged in.
                    if (jobj.getString("result").equals("success")){
                        Toast.makeText(context, "Sussesfully logout", Toast.LENGTH_SHORT).show();
                        NoSQL.with(context).using(user.class).bucketId("User").delete();
                        AppController.getInstance().cartItem = 0;
                        AppController.getInstance().isLogin = false;
                        // commit writes synchronously, so the cleared preferences are on disk
                        // before the new activity starts.
                        SharedPreferences.Editor ed = sp.edit();
                        ed.clear();
                        ed.commit();
                        TinyDB tinydb = new TinyDB(context);
                        tinydb.clear();
                        Intent i = new Intent(context,NavigationDrawer.class);
                        // CLEAR_TASK combined with NEW_TASK drops the existing activity stack, so
                        // Back cannot return to screens from the logged-in session.
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                | Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(i);

                    }

                } catch (Exception e) {
                    // JSON error
                    e.printStackTrace();
                    // Because clean-up runs inside this try, an exception partway through leaves
                    // the later steps undone and shows the request-failed message.
                    new ErrorParser(context).showTextError(context.getString(R.string.request_failed));

                }


            }

            // Network and HTTP failures show nothing, and onFinish still dismisses the dialog.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {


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
