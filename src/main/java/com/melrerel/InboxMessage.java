/*
 * Shows a pushed inbox message in a WebView or, when the launch extras say there is no message
 * content, reports the push open to the server and leaves at once. onCreate reads the extras and
 * builds the WebView only when hasMessage is set. onResume then registers a receiver for the
 * inbox-update broadcast and schedules a fallback broadcast, so the receiver runs even if no
 * update arrives. The receiver looks the message up in the local database on a background thread,
 * retrying while it is not stored yet, marks it read, cancels its notification and loads its link
 * on the UI thread. Each exit path shown goes through close, which picks the next activity from
 * the configuration and finishes.
 */
package com.melrerel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.melrerel.activities.Inbox;
import com.melrerel.exceptions.MelrerelClientException;
import com.melrerel.inbox.Message;
import com.melrerel.inbox.Update;
import com.melrerel.utils.Utils;

import java.sql.SQLException;

import org.json.JSONException;

/*
 * InboxMessage Class will handle the following scenarios:
 * 1) Report device push open for push messages without inbox content
 * 2) Open inbox messages and mark them as read, clearing their notification
 * 3) Close - return to the Inbox or to the default activity
 */

@SuppressLint("SetJavaScriptEnabled")
public class InboxMessage extends Activity {
	ProgressBar progressBar = null;
	RelativeLayout errorMessage = null;
	WebView webView = null;
	/**
	 * Filled by openInboxMessage; close treats null as a push-only open and may route to the
	 * default activity instead of the Inbox.
	 */
	private Message message;
	/**
	 * Local database key of the message, 0 when the extras were missing; the receiver refuses to
	 * open id 0 and markMessageAsRead rejects any value that is not positive.
	 */
	private long messageId;
	/**
	 * Gates the WebView setup in onCreate and the register/unregister pair in onResume and
	 * onPause, so both lifecycle methods see the same value.
	 */
	private boolean hasMessage = false;
	/**
	 * Forwarded as OPENED_FROM_NOTIFICATION to whichever activity close starts, and also triggers
	 * an extra inbox Update in onCreate.
	 */
	private boolean mOpenedFromNotification = false;
	/**
	 * Written by the receiver and read by the delayed runnable in onResume, which skips its own
	 * broadcast once this is true.
	 */
	protected boolean broadcastReceived = false;
	/**
	 * Links with this scheme are handed to another app through ACTION_VIEW instead of loading in
	 * the WebView, and load errors on them do not show the error panel.
	 */
	protected static final String MARKET_URL = "market://";

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// With no extras every flag keeps its default, so hasMessage stays false and onResume
		// reports the push open and closes.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mOpenedFromNotification = extras
					.getBoolean("OPENED_FROM_NOTIFICATION");
			messageId = extras.getLong("messageId");
			hasMessage = extras.getBoolean("hasMessage");
		}
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = getLayoutInflater();
		RelativeLayout inboxMessageLayout = (RelativeLayout) inflater.inflate(
				MelrerelManager.getResourceId("inbox_message"), null);
		if (inboxMessageLayout != null ) {
			webView = (WebView) inboxMessageLayout
					.findViewById(MelrerelManager
							.getResourceId("inbox_message_webview"));
		}

		// Without a message the layout is never set as the content view, so nothing is drawn
		// before onResume closes the activity.
		if (webView != null && hasMessage) {
			progressBar = (ProgressBar) inboxMessageLayout
					.findViewById(MelrerelManager
							.getResourceId("inbox_message_progress_bar"));
			errorMessage = (RelativeLayout) inboxMessageLayout
					.findViewById(MelrerelManager
							.getResourceId("inbox_message_error_message"));
			WebSettings webSettings = webView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			// Back walks the WebView history first; with no history left it calls finish directly,
			// which skips onBackPressed and the routing in close.
			webView.setOnKeyListener(new View.OnKeyListener() {
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					WebView keyWebView = (WebView) v;

					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						switch (keyCode) {
						case KeyEvent.KEYCODE_BACK:
							if (keyWebView.canGoBack()) {
								keyWebView.goBack();
							} else {
								finish();
							}
							return true;
						}
					}

					return false;
				}
			});

			webView.setWebViewClient(new WebViewClient() {

				public boolean shouldOverrideUrlLoading(WebView view,
						String url) {
					if (url.startsWith(MARKET_URL)) {
						loadMarketUrl(url);
						return true;
					}
					view.loadUrl(url);
					return true; // loaded above, once
				}
				
				private void loadMarketUrl(String url) {
					try{
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					}catch (Exception e) {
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
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
					// A failed market link does not hide the page, since such links are handled
					// outside the WebView.
					if (!failingUrl.startsWith(MARKET_URL)) {
						Utils.Debug("InboxMessage error, error code:"
								+ errorCode);
						super.onReceivedError(view, errorCode, description,
								failingUrl);
						showErrorMessage();
					}
				}

			});
			
			// Starts an inbox Update from the last message id stored on the device, so the message
			// behind the notification can arrive while openInboxMessage retries.
			if (mOpenedFromNotification) {							
				Utils.Debug("Launch message data load for push inbox messasge");
				new Update().execute(MelrerelManager.getLastMessageID_V3());
			}
			setContentView(inboxMessageLayout);
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			// Unregisters only when onResume registered; the catch absorbs the
			// IllegalArgumentException Android throws for a receiver that is not registered.
			if (hasMessage) {
				unregisterReceiver(broadcastReceiver);
			}
		} catch (Exception e) {
			Utils.DebugException(e);
		}
		
	}

	@Override
	public void onResume() {
		super.onResume();
			//if message exist - open it
		if (hasMessage) {
			try {
				this.registerReceiver(broadcastReceiver, new IntentFilter(
						"MELREREL_INBOX_UPDATE"));
				Handler handler = new Handler();
				// The fallback goes out through the application context, so any other receiver of
				// this action also gets it, with numberOfMessage 0.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (broadcastReceived == false) {
							Intent inboxUpdate = new Intent(
									"MELREREL_INBOX_UPDATE");
							inboxUpdate.putExtra("numberOfMessage", 0);
							MelrerelManager.getContext().sendBroadcast(
									inboxUpdate);

						}

					}
				}, MelrerelManager.getAppInboxMessageTimeout()); // force an inbox update broadcast if none arrived in time

			} catch (Exception e) {
				Utils.DebugException(e);
			}

		} else {

			// message does not exist, report message opened and close
			try {
				Utils.Debug("onResume: message not opened id=" + messageId
						+ " hasMessage=" + hasMessage);
				// The report runs on its own AsyncTask; close in finally ends the activity even if
				// starting the report throws.
				reportDevicePushOpen(messageId);
			} catch (Exception e) {
				Utils.DebugException(e);
			} finally {
				close(null);
			}
		}

	}

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Set before the checks, so the delayed fallback stays silent even when the message
			// then fails to open.
			broadcastReceived = true;
			if (hasMessage && messageId != 0) {
				// openInboxMessage waits for a message not stored yet, so it runs off the UI
				// thread, beside the inbox update that may be storing it.
				new AsyncTask<Void, Void, Boolean>() {
					@Override
					protected Boolean doInBackground(Void... params) {
						return openInboxMessage();
					}

					@Override
					protected void onPostExecute(Boolean opened) {
						// False means the message was missing after all retries, deleted, or had
						// an empty link; on true the page stays shown.
						if (opened == false) {
							try {
								close(null);
							} catch (Exception e) {
								Utils.DebugException(e);
							}
						}
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				Utils.Debug("onReceive: message not opened because id="
						+ messageId + " hasMessage=" + hasMessage);
				try {
					close(null);
				} catch (Exception e) {
					Utils.DebugException(e);
				}
			}
		}
	};
	
	

	/**
	 * Returns true only when a non-deleted message with a non-empty link was found and its load
	 * was posted to the UI thread. With getMessageLoadTries() of 3 and getMessageLoadWait() of
	 * 500, a message that never arrives costs four queries and 1.5 seconds of sleep before false.
	 */
	private boolean openInboxMessage() {
		String url = null;
		boolean result = false;
		int tryCount = 0;
		Utils.Debug("InboxMessage: openning using message ID " + messageId);
		try {
			message = MelrerelManager.getHelper().getMessageDao()
					.queryForId(messageId);
			// Without a WebView neither the retry loop nor any marking runs, and the result stays
			// false.
			if (webView != null) {

				// retry until the message is available locally
				while (message == null
						&& tryCount < MelrerelManager.getMessageLoadTries())
				{
					try {
						Thread.sleep(MelrerelManager.getMessageLoadWait());
					} catch (InterruptedException e) {
						Utils.Debug("openInboxMessage error: failed to sleep while waiting to isReady()");
						Utils.DebugException(e);
					}
					tryCount++;
					Utils.Debug("openInboxMessage: retrieving message "
							+ tryCount);
					message = MelrerelManager.getHelper().getMessageDao()
							.queryForId(messageId);
				}
				if (message != null && !message.isDeleted()) {
					url = message.getLink();
					Utils.Debug("openInboxMessage: open url = " + url);
					// Marking happens before the link check, so a message with an empty link is
					// still marked read and its notification cleared, while the activity then
					// closes.
					markMessageAsReadWrap();
					if (url != null && url.length() > 0) {
						result = true;
						final String link = url;
						// WebView methods must be called on the UI thread, and this method runs on
						// a pool thread.
						runOnUiThread(new Runnable() {
							public void run() {
								webView.loadUrl(link);
							}
						});
					}
				}else 
					if (message == null){
						Utils.Debug("openInboxMessage: message " + messageId+" not opened because it is null");
					}
					else
					{
						Utils.Debug("openInboxMessage: message " + messageId+" not opened because it is deleted");
					}
			}
		} catch (SQLException e) {
			Utils.DebugException(e);
		}
		return result;
	}

	/**
	 * Swaps the progress bar and page for the error layout, relying on all three views having been
	 * found in onCreate.
	 */
	private void showErrorMessage() {
		Utils.Debug("showErrorMessage: launched");
		progressBar.setVisibility(View.GONE);
		webView.setVisibility(View.GONE);
		errorMessage.setVisibility(View.VISIBLE);
	}

	/**
	 * The report keeps running after the activity finishes, because close follows straight after;
	 * failures are only logged.
	 */
	private void reportDevicePushOpen(final long messageId) {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try {
					MelrerelManager.getClient().reportDevicePushOpen(messageId);
				} catch (MelrerelClientException e) {
					Utils.Debug("reportDevicePushOpen: error reporting message "
							+ messageId);
					Utils.DebugException(e);
				} catch (JSONException e) {
					Utils.Debug("reportDevicePushOpen: error reporting message "
							+ messageId);
					Utils.DebugException(e);
				}
				return null;
			}
		}.execute();
	}

	private void markMessageAsReadWrap() {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				markMessageAsRead();
				NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				// the notification id is the message id
				notificationManager.cancel((int) messageId);
				return null;
			}
		}.execute();
	}

	/**
	 * Re-queries the message instead of using the field. Marking, saving and the server report
	 * happen only while the message is unread, so reopening never reports twice; since the save
	 * comes first, a failed report is not retried.
	 */
	private void markMessageAsRead() {
		if (messageId <= 0) {
			Utils.Debug("markMessageAsRead: invalid messageID " + messageId);
			return;
		}

		try {
			Message message = MelrerelManager.getHelper().getMessageDao()
					.queryForId(messageId);
			if (!message.isRead()) {
				message.setRead(true);
				MelrerelManager.getHelper().getMessageDao().update(message);
				MelrerelManager.getClient().reportDeviceMessageActionOpen(
						message.getGroupId());
			}
		} catch (Exception e) {
			Utils.Debug("markMessageAsRead: problem marking message as read "
					+ messageId);
			Utils.DebugException(e);
		}
	}

	@Override
	public void onBackPressed() {
		try {
			close(null);
		} catch (Exception e) {
			Utils.DebugException(e);
		}
	}
	
	/**
	 * Checks in order: NoInbox with a default class opens it; NoInbox alone just finishes; no
	 * loaded message with a default class opens it; otherwise the Inbox. A push-only open with
	 * NoInbox false and no default class therefore still returns to the Inbox.
	 */
	public void close(View view)
	{
		if ((Configuration.GetAppNoInbox() == true)
				&& (Configuration.GetAppDefaultActivityClass() != null)) {
			Utils.Debug("InboxMessage: closing, NoInbox is true and default no inbox class exist");
			Utils.Debug("InboxMessage: openning "
					+ Configuration.GetAppDefaultActivityClass());
			Utils.Debug("InboxMessage: Setting openedFromNotification to  "
					+ mOpenedFromNotification);
			Intent backIntent = new Intent();
			backIntent.setClassName(this,
					Configuration.GetAppDefaultActivityClass());
			backIntent.putExtra(
					"OPENED_FROM_NOTIFICATION",
					mOpenedFromNotification);
			// CLEAR_TOP removes any activities above an existing instance of the target and brings
			// it forward.
			backIntent
					.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(backIntent);
		} else if (Configuration.GetAppNoInbox() == true) {
			Utils.Debug("InboxMessage: closing, NoInbox is true, but no default no inbox class, so closing");
		} else if (message == null
				&& Configuration.GetAppDefaultActivityClass() != null) {
			Utils.Debug("InboxMessage: closing, no message means push only, default activity defined, so openning it");
			Utils.Debug("InboxMessage: Openning "
					+ Configuration.GetAppDefaultActivityClass());
			Utils.Debug("InboxMessage: Setting openedFromNotification to  "
					+ mOpenedFromNotification);
			Intent backIntent = new Intent();
			backIntent.setClassName(this,
					Configuration.GetAppDefaultActivityClass());
			backIntent.putExtra(
					"OPENED_FROM_NOTIFICATION",
					mOpenedFromNotification);
			backIntent
			.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(backIntent);
		} else {
			Utils.Debug("InboxMessage: closing, message exist, openning Inbox");
			Utils.Debug("InboxMessage: Setting openedFromNotification to  "
					+ mOpenedFromNotification);
			Intent backIntent = new Intent(this, Inbox.class);
			// Clear the activity stack on return back to Inbox
			backIntent.putExtra(
					"OPENED_FROM_NOTIFICATION",
					mOpenedFromNotification);
			backIntent
					.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(backIntent);
		}
		// Runs on every branch, including the NoInbox case that starts nothing.
		finish();
	}
}
