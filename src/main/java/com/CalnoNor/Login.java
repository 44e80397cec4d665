package com.CalnoNor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.CalnoNor.JSONParser.CartGetter;
import com.CalnoNor.JSONParser.ErrorParser;
import com.CalnoNor.interfaces.ICartOperation;
import com.CalnoNor.model.CartOperation;
import com.CalnoNor.volley.AppController;
import com.CalnoNor.volley.Const;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

public class Login extends Activity implements View.OnClickListener {
    private EditText etEmail, etPass;
    private ProgressDialog pDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        pDialog = new ProgressDialog(this);
        pDialog.setMessage(getResources().getString(R.string.loading));
        pDialog.setCancelable(false);
        etEmail = (EditText) findViewById(R.id.etEmail);
        etPass = (EditText) findViewById(R.id.etPass);
        findViewById(R.id.btnSingIn).setOnClickListener(this);
        findViewById(R.id.img_cancel).setOnClickListener(this);
        findViewById(R.id.tv_forget_pass).setOnClickListener(this);
        findViewById(R.id.tv_sign_up).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_cancel:
                finish();
                break;
            case R.id.tv_forget_pass:
                startActivity(new Intent(this, ForgetPassword.class));
                break;
            case R.id.tv_sign_up:
                startActivityForResult(new Intent(this, SignUp.class), 1);
                break;
            case R.id.btnSingIn:
                String mail = etEmail.getText().toString().trim();
                String pass = etPass.getText().toString().trim();
                if (mail.equals("") || pass.equals("")) {
                    new ErrorParser(this).showTextError("* A required field was not filled ! ");
                } else {
                    doLogin(mail, pass);
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // SignUp has registered and logged in
        if (requestCode == 1 && resultCode == RESULT_OK) {
            getCart();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void doLogin(final String email, final String password) {
        RequestParams params = new RequestParams();
        params.put("method", "KanCart.User.Login");
        params.put("email", email);
        params.put("pwd", password);
        params.put("language", Const.strLanguage);
        params.put("format", "JSON");
        params.put("currency", Const.strCurrencyCode);
        AppController.getInstance().client.post("https://shop.example/api/kc_server.php", params, new AsyncHttpResponseHandler() {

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
                        jobj = jobj.getJSONObject("info");
                        AppController.getInstance().isLogin = true;
                        AppController.getInstance().sessionKey = jobj.getString("sessionkey");
                        AppController.getInstance().UNAME = jobj.getString("username");
                        SharedPreferences sp = getSharedPreferences(getResources().getString(R.string.login_Preference), MODE_PRIVATE);
                        SharedPreferences.Editor ed = sp.edit();
                        ed.putString(getResources().getString(R.string.pre_email), email);
                        ed.putString(getResources().getString(R.string.pre_pass), password);
                        ed.commit();
                        getCart();
                    } else {
                        jobj = jobj.getJSONObject("info");
                        new ErrorParser(Login.this).showTextError(jobj.getString("err_msg"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                new ErrorParser(Login.this).showTextError(getString(R.string.request_failed));
            }

            @Override
            public void onFinish() {
                pDialog.dismiss();
            }
        });
    }

    // The user's cart goes back to the caller as "strCart" (the cart info JSON)
    private void getCart() {
        CartOperation cart_operation = new CartOperation(this);
        cart_operation.setCartListener(new ICartOperation() {

            @Override
            public void onCartChanged(String strCart) {
                try {
                    AppController.getInstance().cartItem = new CartGetter().getCartItems(strCart).cart_items_count;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Intent returnIntent = new Intent();
                returnIntent.putExtra("strCart", strCart);
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        });
        cart_operation.getCart();
    }
}
