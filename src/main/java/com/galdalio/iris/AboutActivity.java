/*
 * Shows the bundled licenses.html asset in a WebView that fills the activity; because
 * shouldOverrideUrlLoading returns false, tapped links load inside that same WebView.
 */
package com.galdalio.iris;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class AboutActivity extends Activity {
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		WebView webView = new WebView(this);
		webView.loadUrl("file:///android_asset/licenses.html");
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return false;
			}
		});
		setContentView(webView);
	}
}
