/*
 * Displays one message page from a link passed in the launching intent, inside a web view with
 * JavaScript enabled. onCreate reads the extras into fields, finds the views by resource name,
 * hides the progress bar and footer, sets the close icon's visibility from the close flag, and
 * installs a web client. onResume then sizes the view and loads the link, or finishes at once when
 * there is no link. Pages followed from the message open in the same web view.
 */
package com.melrerel.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.melrerel.MelrerelManager;
import com.melrerel.listeners.OnTaskCompleted;
import com.melrerel.utils.Utils;

@SuppressLint("SetJavaScriptEnabled")
public class SplashScreen extends MelrerelBaseActivity implements
		OnTaskCompleted {

	WebView webView = null;
	ProgressBar progressBar = null;
	ImageView closeButton = null;
	RelativeLayout splashLayoutFooter = null;

	/**
	 * These defaults apply when the intent has no extras; of these fields, only link and close
	 * change what the screen does.
	 */
	long id = -1;
	String link = "";
	String postDate = "";
	int timeout = -1;
	int location = -1;
	/**
	 * With no extras, close stays 1 and the close icon is shown.
	 */
	int close = 1;
	RelativeLayout splashLayout;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.Debug("SplashScreen onCreate");

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = this.getLayoutInflater();
		splashLayout = (RelativeLayout) inflater.inflate(
				MelrerelManager.getResourceId("inbox_message"), null);

		if (splashLayout != null) {

			Bundle extras = this.getIntent().getExtras();

			// Bundle getters return 0 or null for missing keys. An intent that has extras but no
			// "close" key sets close to 0 and hides the icon, and a missing "link" gives null,
			// which onResume treats like an empty link.
			if (extras != null) {
				id = extras.getLong("id");
				link = extras.getString("link");
				postDate = extras.getString("postDate");
				timeout = extras.getInt("timeout");
				location = extras.getInt("location");
				close = extras.getInt("close");
			}

			webView = (WebView) splashLayout.findViewById(MelrerelManager
					.getResourceId("inbox_message_webview"));
			webView.getSettings().setLoadWithOverviewMode(true);
			webView.getSettings().setUseWideViewPort(true);

			progressBar = (ProgressBar) splashLayout.findViewById(MelrerelManager
					.getResourceId("inbox_message_progress_bar"));
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}

			closeButton = (ImageView) splashLayout.findViewById(MelrerelManager
					.getResourceId("inbox_message_close_icon"));
			if (closeButton != null) {
				// Any value other than 1, including 0, hides the icon; INVISIBLE still keeps its
				// space in the layout.
				if (close == 1) {
					closeButton.setVisibility(View.VISIBLE);
				} else {
					closeButton.setVisibility(View.INVISIBLE);
				}
			}

			splashLayoutFooter = (RelativeLayout) splashLayout
					.findViewById(MelrerelManager
							.getResourceId("inbox_message_footer"));
			if (splashLayoutFooter != null) {
				splashLayoutFooter.setVisibility(View.INVISIBLE);
			}

			WebSettings webSettings = webView.getSettings();
			webSettings.setJavaScriptEnabled(true);

			webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					view.loadUrl(url);
					return false;
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					// The web view is made visible only after a page has finished loading.
					webView.setVisibility(View.VISIBLE);
					Utils.Debug("SplashScreen onPageFinished");
				}

				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {

					Utils.Debug("SplashScreen onReceivedError");

					if (progressBar != null) {
						progressBar.setVisibility(View.GONE);
					}
				}
			});

			setContentView(splashLayout);

		}

	}

	@Override
	public void onResume() {
		super.onResume();

		// This runs on every resume, so the link is reloaded each time the activity returns to the
		// foreground; a null or empty link closes the screen instead.
		if (link != null && !link.equalsIgnoreCase("")) {
			Display display = getWindowManager().getDefaultDisplay();
			int width = display.getWidth();
			// The web view and the root layout both get the full display width and a fixed height
			// of 100 pixels; on a display 1080 pixels wide, for example, each becomes 1080 by 100.
			RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(
					width, 100);
			webView.setLayoutParams(webViewParams);
			webView.postInvalidate();

			FrameLayout.LayoutParams splashLayoutParams = new FrameLayout.LayoutParams(
					width, 100);
			splashLayout.setLayoutParams(splashLayoutParams);
			splashLayout.postInvalidate();

			webView.loadUrl(link);
		} else {
			finish();
		}
	}

	@Override
	public void onTaskCompleted() {

	}

	/**
	 * Close button pressed. Close the Splash Screen activity.
	 */
	public void close(View view) {
		finish();
	}

}
