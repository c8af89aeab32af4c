package com.melrerel.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.melrerel.MelrerelManager;
import com.melrerel.utils.Utils;

@SuppressLint("SetJavaScriptEnabled")
public class Feedback extends Activity {

	protected static final String MARKET_URL = "market://";
	protected static final String CLOSE_WINDOW_URL = "melrerel://closeWindow";
	ProgressBar progressBar;
	WebView webView;
	RelativeLayout errorMessage; 
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = getLayoutInflater();
		// The layout is inflated by name through MelrerelManager, so the resource names below must
		// exist in the host app's resources.
		RelativeLayout feedbackLayout = (RelativeLayout) inflater.inflate(MelrerelManager.getResourceId("feedback_layout"), null);		
		webView = (WebView) feedbackLayout.findViewById(MelrerelManager.getResourceId("feedback_webview"));
		progressBar = (ProgressBar) feedbackLayout.findViewById(MelrerelManager.getResourceId("feedback_progress_bar"));
		errorMessage = (RelativeLayout) feedbackLayout.findViewById(MelrerelManager.getResourceId("feedback_error_message"));
		
		if (webView != null) 
		{
			WebSettings webSettings = webView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			Long appId = MelrerelManager.getAppId();
			String deviceId = MelrerelManager.getDeviceID();
			// For example, app id 42 and device id abc give the feedback URL followed by
			// ?appID=42&key=abc.
			webView.loadUrl(MelrerelManager.getFeedbackUrl() + "?appID=" + appId + "&key=" + deviceId);
			setContentView(feedbackLayout);
			
			webView.setWebViewClient(new WebViewClient() {

				// Market links and the close URL are consumed by returning true; any other URL is
				// loaded into this same view.
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					if (url.startsWith(MARKET_URL)) {
						loadMarketUrl(url);
						return true;
					}
					if (url.compareTo(CLOSE_WINDOW_URL) == 0) {
						close(null);
						return true;
					}
					view.loadUrl(url);
					return false;
				}

				private void loadMarketUrl(String url) {
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} catch (Exception e) {
						Utils.DebugException(e);
					}
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					if (progressBar != null) {
						progressBar.setVisibility(View.GONE);
					}
				}

				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					// Market URLs are handled by an external activity, so a failed load of one in
					// the WebView does not show the error view.
					if (!failingUrl.startsWith(MARKET_URL)) { // errors of market urls are ignored
						Utils.Debug("Feedback error, error code:" + errorCode);
						super.onReceivedError(view, errorCode, description, failingUrl);
						showErrorMessage();
					}

				}
			});
		}
	}

	/**
	 * Uses the progress bar and error layout found in onCreate. It hides the spinner and page and
	 * shows the error layout.
	 */
	private void showErrorMessage() {
		progressBar.setVisibility(View.GONE);
		webView.setVisibility(View.GONE);
		errorMessage.setVisibility(View.VISIBLE);
		
	}

	public void onBackPressed() {
		close(null);
	}

	/**
	 * FLAG_ACTIVITY_CLEAR_TOP reuses an Inbox already in the task and finishes the activities
	 * above it.
	 */
	public void close(View v) {
		Intent inboxIntent = new Intent(this, Inbox.class);
		inboxIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(inboxIntent);
		finish();
	}
}
