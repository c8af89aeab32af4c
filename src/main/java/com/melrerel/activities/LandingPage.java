package com.melrerel.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melrerel.MelrerelManager;
import com.melrerel.utils.Utils;

/**
 * 
 * This activity shows the landing page of a push: the String extra "url" (http or https, see
 * PushActions.openURLFromPush) loaded in a WebView, with a close icon.
 * 
 * 
 */
@SuppressLint("SetJavaScriptEnabled")
public class LandingPage extends MelrerelBaseActivity {

	WebView webView;

	/**
	 * Layout and view ids are looked up by name through MelrerelManager.getResourceId rather than
	 * taken from R constants.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// requestWindowFeature must run before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater mInflater = this.getLayoutInflater();
		View landingPageLayout = mInflater.inflate(
				MelrerelManager.getResourceId("landing_page"), null);

		webView = (WebView) landingPageLayout
				.findViewById(MelrerelManager.getResourceId("landing_page_webview"));
		setContentView(landingPageLayout);

		// Without a "url" extra, or without the web view in the layout, nothing is loaded and the
		// screen stays empty until closed.
		String url = getIntent().getStringExtra("url");
		if (webView != null && url != null) {
			// JavaScript is switched on before the load starts so the page's scripts run.
			webView.getSettings().setJavaScriptEnabled(true);
			// With a WebViewClient, followed links stay inside this WebView rather than opening
			// another app.
			webView.setWebViewClient(new WebViewClient());
			Utils.Debug("LandingPage loading url: " + url);
			webView.loadUrl(url);
		}
	}

	@Override
	public void onBackPressed() {

		// Back does the same thing as the close icon; no view is passed.
		close(null);

	}

	/**
	 * Close icon pressed (android:onClick of landing_page_close_icon). Close the LandingPage activity.
	 */
	public void close(View view) {

		finish();

	}

}
