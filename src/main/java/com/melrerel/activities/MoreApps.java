/*
 * Shows a "more apps" page for this app in a full-screen web view with JavaScript enabled, using a
 * layout and view ids looked up by resource name. onCreate starts the page load and installs a
 * client that keeps followed links inside the same view, hides the progress bar when a page
 * finishes, and swaps the web view for an error panel when loading fails. The back key and the
 * close button both end the activity.
 */
package com.melrerel.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.melrerel.MelrerelManager;
import com.melrerel.utils.Utils;

/**
 * 
 * This activity is in charge of showing the More Apps page view
 * 
 * 
 */
@SuppressLint("SetJavaScriptEnabled")
public class MoreApps extends MelrerelBaseActivity {

	WebView webView;
	ProgressBar progressBar;
	RelativeLayout errorMessage;
	ImageView poweredImage;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = this.getLayoutInflater();
		RelativeLayout moreAppsLayout = (RelativeLayout) inflater.inflate(
				MelrerelManager.getResourceId("moreapps_layout"), null);

		webView = (WebView) moreAppsLayout
				.findViewById(MelrerelManager.getResourceId("moreapps_webview"));
		progressBar = (ProgressBar) moreAppsLayout
				.findViewById(MelrerelManager
						.getResourceId("moreapps_progress_bar"));
		errorMessage = (RelativeLayout) moreAppsLayout
				.findViewById(MelrerelManager
						.getResourceId("moreapps_error_message"));

		if (webView != null) {
			WebSettings webSettings = webView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			// The app id is appended straight after the base URL with no separator added, so the
			// base URL must already end where the id belongs.
			webView.loadUrl(MelrerelManager.getMoreAppsUrl()
					+ MelrerelManager.getAppId());
			webView.getSettings().setAppCacheEnabled(false);

			setContentView(moreAppsLayout);

			webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Loading the URL in this same view and returning false keeps navigation
					// inside the activity instead of handing the link to another app.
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

				// On a load failure the error code is logged and the page area is replaced by the
				// error panel.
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
	 * Used in order to display an error message in case a page could not be
	 * loaded to the webview.
	 */
	private void showErrorMessage() {

		// Hides both the spinner and the web view so only the error panel is left visible.
		progressBar.setVisibility(View.GONE);
		webView.setVisibility(View.GONE);
		errorMessage.setVisibility(View.VISIBLE);

	}

	@Override
	public void onBackPressed() {

		// The back key goes through close so both ways out share one path.
		close(null);

	}

	/**
	 * Close button pressed. Close the MoreApps activity.
	 */
	public void close(View view) {

		finish();

	}

}
