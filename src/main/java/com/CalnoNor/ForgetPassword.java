package com.CalnoNor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.CalnoNor.JSONParser.ErrorParser;
import com.CalnoNor.volley.AppController;
import com.CalnoNor.volley.Const;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

public class ForgetPassword extends Activity implements View.OnClickListener {
    private EditText etEmail;
    private ProgressDialog pDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forget_password);
        pDialog = new ProgressDialog(this);
        pDialog.setMessage(getResources().getString(R.string.loading));
        pDialog.setCancelable(false);
        etEmail = (EditText) findViewById(R.id.etEmail);
        findViewById(R.id.btn_submit).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String mail = etEmail.getText().toString().trim();
        if (mail.equals("")) {
            new ErrorParser(this).showTextError("* A required field was not filled ! ");
        } else {
            doReset(mail);
        }
    }

    private void doReset(String email) {
        RequestParams params = new RequestParams();
        params.put("method", "KanCart.User.PasswordReset");
        params.put("email", email);
        params.put("language", Const.strLanguage);
        params.put("format", "JSON");
        params.put("currency", Const.strCurrencyCode);
        AppController.getInstance().client.post("http://shop.example/api/kc_server.php", params, new AsyncHttpResponseHandler() {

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
                        Toast.makeText(ForgetPassword.this, R.string.forget_sent, Toast.LENGTH_LONG).show();
                        finish();
                    } else {
                        jobj = jobj.getJSONObject("info");
                        new ErrorParser(ForgetPassword.this).showTextError(jobj.getString("err_msg"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                new ErrorParser(ForgetPassword.this).showTextError(getString(R.string.request_failed));
            }

            @Override
            public void onFinish() {
                pDialog.dismiss();
            }
        });
    }
}
