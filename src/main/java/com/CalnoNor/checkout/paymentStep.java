package com.CalnoNor.checkout;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.CalnoNor.R;

/**
 * Shows the PayPal page "paypal_redirect_url". PayPal comes back to the return_url that
 * CheckOutActivity sent ("http://shop.example/") with a PayerID when paid: RESULT_OK. Without
 * one (cancelled), or on back, it closes without RESULT_OK.
 */
public class paymentStep extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.payment_step);
		WebView webView = (WebView) findViewById(R.id.wv_payment);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith("http://shop.example/")) {
					if (url.contains("PayerID=")) setResult(RESULT_OK);
					finish();
					return true;
				}
				return false;
			}
		});
		webView.loadUrl(getIntent().getStringExtra("paypal_redirect_url"));
	}
}
