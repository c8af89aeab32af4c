/*
 * Shows a web page whose address is the more-apps base URL followed by the app id, in a
 * full-screen WebView with JavaScript on, hiding the progress bar once a page finishes and showing
 * an error panel on a load failure. Back and close both return to the Inbox, clearing the
 * activities above it.
 */
package com.melrerel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.melrerel.activities.Inbox;
import com.melrerel.utils.Utils;

@SuppressLint("SetJavaScriptEnabled")
public class MoreApps extends Activity {
	WebView webView;
	ProgressBar progressBar;
	RelativeLayout errorMessage;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = getLayoutInflater();
		RelativeLayout moreAppsLayout = (RelativeLayout) inflater.inflate(
				MelrerelManager.getResourceId("moreapps_layout"), null);
		// Only webView is null-checked below; progressBar and errorMessage are used directly by
		// showErrorMessage.
		webView = (WebView) moreAppsLayout.findViewById(MelrerelManager
				.getResourceId("moreapps_webview"));
		progressBar = (ProgressBar) moreAppsLayout.findViewById(MelrerelManager
				.getResourceId("moreapps_progress_bar"));
		errorMessage = (RelativeLayout) moreAppsLayout
				.findViewById(MelrerelManager
						.getResourceId("moreapps_error_message"));
		if (webView != null) {
			WebSettings webSettings = webView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			// The id is appended with no separator, so a base of X and id 42 gives X42.
			webView.loadUrl(MelrerelManager.getMoreAppsUrl() + MelrerelManager.getAppId());
			// The app cache is switched off after the first load has been started.
			webView.getSettings().setAppCacheEnabled(false);

			setContentView(moreAppsLayout);

			webView.setWebViewClient(new WebViewClient() {

				// Every link followed is loaded in this WebView rather than handed to another app.
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					view.loadUrl(url);
					return false;
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					if (progressBar != null) {
						progressBar.setVisibility(View.GONE);
					}
				}

				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {

					Utils.Debug("MoreApps error, error code:" + errorCode);
					super.onReceivedError(view, errorCode, description,
							failingUrl);
					showErrorMessage();
				}
			});

		}

	}

	/**
	 * Hides both the progress bar and the page, so a failed load shows only the error layout until
	 * the user leaves.
	 */
	private void showErrorMessage() {
		progressBar.setVisibility(View.GONE);
		webView.setVisibility(View.GONE);
		errorMessage.setVisibility(View.VISIBLE);

	}

	@Override
	public void onBackPressed() {
		close(null);
	}

	/**
	 * Both exits go to the Inbox with CLEAR_TOP, so an existing Inbox instance is reused and
	 * screens above it are removed.
	 */
	public void close(View view) {
		Intent backIntent = new Intent(this, Inbox.class);
		// Clear the activity stack on return back to Inbox
		backIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(backIntent);
		finish();
	}
}
