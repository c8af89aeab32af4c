/*
 * Shows one stored inbox message, or a COPPA notice page, in a WebView, and decides which screen
 * comes next when the user leaves. onCreate reads the launch extras and sets up the web view.
 * onResume then does one of three things: it reports a push open, hands a push with no message to
 * the app's configured activity, or registers inboxUpdateReceiver and posts a delayed fallback
 * broadcast. The receiver runs openInboxMessage on a pool thread, which polls the message table,
 * checks that the server answers, loads the message link and starts markMessageAsReadWrap;
 * OpenInboxMsg then queries once more and either loads the link or shows the error panel.
 * Lifecycle callbacks and background tasks share messageId, hasMessage, broadcastReceived and
 * richMsgLock, and close() picks the next screen from Configuration and the fromInbox flags.
 */
package com.melrerel.activities;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.melrerel.MelrerelManager;
import com.melrerel.Configuration;
import com.melrerel.asyncs.initAsync;
import com.melrerel.exceptions.MelrerelClientException;
import com.melrerel.inbox.Message;
import com.melrerel.inbox.Update;
import com.melrerel.listeners.OnTaskCompleted;
import com.melrerel.push.notificationqueue.NotificationPriorityQueue;
import com.melrerel.utils.ReachabilityTest;
import com.melrerel.utils.Utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Silences the lint warning for the setJavaScriptEnabled(true) call that onCreate makes on the
 * message web view.
 */
@SuppressLint("SetJavaScriptEnabled")
public class InboxMessage extends MelrerelBaseActivity implements OnTaskCompleted {
	
    /**
     * These three views are looked up in onCreate only when the layout has a web view and there is
     * a message or a COPPA page; otherwise they stay null.
     */
    ProgressBar progressBar = null;
    RelativeLayout errorMessage = null;
    WebView webView = null;
    
	ImageView closeBtn = null;
	
	/**
	 * Links with this prefix go to an outside app through ACTION_VIEW instead of loading in the
	 * web view. Load errors for them also skip the error panel.
	 */
	protected static final String MARKET_URL = "market://";
	
	/**
	 * Looks the message up once more, with no retries, and on the UI thread either loads its link
	 * or swaps in the error panel. The receiver starts it after openInboxMessage's task ends,
	 * whatever that task returned.
	 */
	@SuppressWarnings({ "unused" })
	private class OpenInboxMsg extends AsyncTask<Void, Void, Void>{

		String url = null;
		@Override
		protected void onPreExecute() {

			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				
				// Writes the activity's shared message field, not a local, so this result replaces
				// whatever openInboxMessage stored there.
				message = MelrerelManager.getHelper().getMessageDao().queryForId(messageId);
				
				if(message!=null&&!message.isDeleted()){
				
					url = message.getLink();
					
					Utils.Debug("OpenInboxMsg: open url = "+url);
					
					if ((url != null) && (url.length() > 0))
					{
						// WebView methods must run on the UI thread, so the load is posted there
						// from the background thread.
						runOnUiThread(new Runnable(){
							
							public void run(){
								webView.loadUrl(url);
							}
					
						});
					}
				}
				else if(message==null||message.isDeleted()) 
				{
					Utils.Debug("OpenInboxMsg: message "+messageId+" not opened because it is Null or Deleted");
					runOnUiThread(new Runnable(){
						public void run(){
							showErrorMessage();
						}
					});
				}
			} catch (SQLException e) 
			{
				// A query failure only prints the stack trace; the screen is left as it was.
				e.printStackTrace();
			} 
		 	
			
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
		
	}
	/**
	 * Runs on a background thread from the receiver. It returns true as soon as a non-deleted row
	 * with a non-empty link is found, before the reachability test has run, so true does not mean
	 * the page loaded. With no web view it returns false without querying again. As an example, if
	 * the retry settings are 3 tries with a 500 ms wait, a row that never appears costs about 1.5
	 * s plus four queries before the method gives up and returns false.
	 */
	private boolean openInboxMessage() {
		String url = null;
		boolean result = false;
        int tryCounter = 0;
        
        Utils.Debug("InboxMessage: openning using message ID "+messageId);
		
		try {
			message = MelrerelManager.getHelper().getMessageDao().queryForId(messageId);
			if (webView != null) {

                // The message row may not be stored yet when this activity opens from a push. The
                // query is retried up to getMessageLoadTries() times, sleeping
                // getMessageLoadWait() between tries, on the receiver's background task. An
                // interrupt only logs and counts as a try.
                while ((message == null) && (tryCounter < MelrerelManager.getMessageLoadTries())) {
                    try {
                        Thread.sleep(MelrerelManager.getMessageLoadWait());
                    } catch (InterruptedException e) {
                        Utils.Debug("openInboxMessage error: failed to sleep while waiting to isReady()");
                        Utils.DebugException(e);
                    }
                    tryCounter++;

                    Utils.Debug("InboxMessage openInboxMessage: retry count = "+tryCounter);

                    message = MelrerelManager.getHelper().getMessageDao().queryForId(messageId);
                }

                if((message!=null)&&(!message.isDeleted())) {
				
					url = message.getLink();
					
					Utils.Debug("InboxMessage openInboxMessage: open url = "+url);
					if ((url != null) && (url.length() > 0))
					{
						// url is assigned twice, so it is not effectively final and the anonymous
						// callback cannot capture it; this final copy is what the callback loads.
						final String linkUrl = url;
						result = true;

						// The page is loaded and the message reported as read only after the
						// configured server (api_link, else config.properties; port 80 if none)
						// answers. A failed check only logs, so the web view stays empty.
						Uri server = Uri.parse("http://" + MelrerelManager.getSharedPreferences().getString("api_link", MelrerelManager.GetUrl()));
						new ReachabilityTest(this, server.getHost(), server.getPort() > 0 ? server.getPort() : 80, new ReachabilityTest.Callback() {
                            // if we can reach the server we will open the message webview
                            public boolean onReachabilityTestPassed() {
                                Log.i("MelrerelSDK", "Loading Message(" + messageId + ")");
                                webView.loadUrl(linkUrl);
                                // Reporting the message as read happens only on this path, so a
                                // message whose server check fails stays unread both locally and
                                // on the server.
                                markMessageAsReadWrap();
                                return true;
                            }

                            public boolean onReachabilityTestFailed() {
                                Log.e("MelrerelSDK", "Cannot Reach Melrerel Server in Order to load Message(" + messageId + ")");
                                return false;
                            }
                        }).execute();
					}
				}
				else if(message==null)
				{
					Utils.Debug("InboxMessage openInboxMessage: message "+messageId+" not opened because it is null");
				}
				else
				{
					Utils.Debug("InboxMessage openInboxMessage: message "+messageId+" not opened because it is deleted");
				}
			}
		} catch (SQLException e) 
		{
			Utils.DebugException(e);
		} 
		return result;
	}
	
	
	/**
	 * Set from the extras, forced true for inbox opens, and cleared just before handing off to the
	 * push-open activity, so a later onResume of this instance goes straight to close().
	 */
	private boolean mOpenedFromNotification = false;
	
	private Message message;
	/**
	 * getLong gives 0 when the extra is absent; the receiver treats 0 as "no message" and closes
	 * the screen.
	 */
	private long messageId;
	// The page of the COPPA notice, when OnCoppaReciever started this screen.
	private String coppaLink;
    private boolean hasMessage = false;
    /**
     * Set only by the receiver and never reset. Once true, later onResume calls don't register the
     * receiver again, and the delayed runnable sends no broadcast.
     */
    protected boolean broadcastReceived = false;
    private boolean fromInbox = false;
    private boolean fromCustomInbox = false;
	private boolean isMessageNull = false;

	ImageView poweredImage;
	/**
	 * Written only inside markMessageAsReadWrap while richMsgLock is held.
	 */
	private boolean isMessageReported = false;
	/**
	 * Created lazily by createRichMsgLock. It serialises the check-then-report step in
	 * markMessageAsReadWrap so that two runs for this screen cannot both send the read report.
	 */
	Lock richMsgLock;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		Utils.Debug("InboxMessage onCreate");
		// Must be requested before setContentView, which happens further down in this method.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		//Initialize the Context to be used in MelrerelManager Methods
		MelrerelManager.setmContext(this.getApplicationContext());
		
		Bundle extras = getIntent().getExtras();
		
		if (extras != null) {

			// Retrieve variables
			mOpenedFromNotification = extras.getBoolean("OPENED_FROM_NOTIFICATION");
			// A missing messageId reads as 0, and a missing boolean reads as false.
			messageId = extras.getLong("messageId");
			hasMessage = extras.getBoolean("hasMessage");
			fromInbox = extras.getBoolean("fromInbox");
			fromCustomInbox = extras.getBoolean("fromCustomInbox");
			coppaLink = extras.getString("coppa_link");
			
			Utils.Debug("InboxMessage fromInbox = "+String.valueOf(fromInbox)+" , fromPushNotification = "+String.valueOf(mOpenedFromNotification));
			/**
			 * in order to make "fromInbox" to act as OPENED_FROM_NOTIFICATION , when we enter this activity from inbox this state must be true so all the code will work the same
			 */
			if(fromInbox == true)
			{
				mOpenedFromNotification = fromInbox;	
			}
			
		}

		// These stored keys are used only to start SDK initialisation when no configuration is
		// loaded yet.
		SharedPreferences pref = getApplicationContext().getSharedPreferences("melrerel_pref", MODE_PRIVATE);
        String mSetAppSDKKey = pref.getString("mSetAppSDKKey", null);
        String mSetAppSecretKey = pref.getString("mSetAppSecretKey", null);
        String mSetAppDefaultActivityClass = pref.getString("mSetAppDefaultActivityClass", null);
        Boolean mInboxEnabled = pref.getBoolean("mInboxEnabled", true);
        MelrerelManager.isAirVersion = pref.getBoolean("isAirVersion", false);
        
        // Initialisation is skipped for inbox opens. For other opens it runs only when
        // melrerelConfiguration is still null, for example when the process was started fresh from
        // a notification.
        if(!fromInbox && MelrerelManager.melrerelConfiguration == null)
        {
        	new initAsync(getApplicationContext(),mSetAppSDKKey,mSetAppSecretKey,mSetAppDefaultActivityClass,mInboxEnabled).execute();
        }
		LayoutInflater mInflater = getLayoutInflater();
		// Inflated without a parent; it becomes the content view only in the branch below.
		RelativeLayout inboxMessageLayout = (RelativeLayout) mInflater.inflate(MelrerelManager.getResourceId("inbox_message"), null);
		/**
		 * in case that we are coming from custom inbox, hide the Inbox footer
		 */
		if(inboxMessageLayout!=null && fromCustomInbox)
		{
			RelativeLayout footer= (RelativeLayout) inboxMessageLayout.findViewById(MelrerelManager.getResourceId("inbox_message_footer"));
			if(footer!=null){
				footer.setVisibility(View.GONE);
			}
		}
		if (inboxMessageLayout != null) {

			Utils.Debug("InboxMessage : infalting webview");
			webView = (WebView) inboxMessageLayout.findViewById(MelrerelManager.getResourceId("inbox_message_webview"));

		}
		
		// Content is set only when the layout has a web view and the extras say there is a
		// message or a COPPA page. Otherwise no content view is set, and onResume or the receiver will leave the
		// screen through close().
		if (webView != null) {
			if (hasMessage || coppaLink != null){
				Utils.Debug("InboxMessage : webview infalted and we have a message");
				
				progressBar = (ProgressBar) inboxMessageLayout.findViewById(MelrerelManager.getResourceId("inbox_message_progress_bar"));
				errorMessage = (RelativeLayout) inboxMessageLayout.findViewById(MelrerelManager.getResourceId("inbox_message_error_message"));
			
				webView.getSettings().setJavaScriptEnabled(true); 
				webView.getSettings().setDefaultTextEncodingName("utf-8"); 
				webView.setWebChromeClient(new WebChromeClient() {
				});
				
				// Back inside the web view walks its history first and calls finish() only when
				// there is none. The key-down is consumed, and every other key or action returns
				// false so it passes on.
				webView.setOnKeyListener(new View.OnKeyListener(){
					
					public boolean onKey(View v, int keyCode,
							KeyEvent event) {
						WebView keyWebView=(WebView) v;
				        if(event.getAction()== KeyEvent.ACTION_DOWN) {
				            switch(keyCode) {
				            case KeyEvent.KEYCODE_BACK:
				                if(keyWebView.canGoBack()) {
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
			
				// Every navigation is intercepted: market links leave the app, and all other links
				// are loaded by this client itself.
				webView.setWebViewClient(new WebViewClient(){
					
					
					
					public boolean shouldOverrideUrlLoading(WebView view,
							String inUrl) {
						
						Utils.Debug("InboxMessage : webview shouldOverrideUrlLoading() Called with URL : " + inUrl);
						
						// The view is hidden while the next page loads; onPageFinished shows it
						// again.
						webView.setVisibility(View.INVISIBLE);
						
						if(inUrl.startsWith(MARKET_URL)){
							
							loadMarketUrl(inUrl);
							return true;
						}
						else
						{
							Utils.Debug("InboxMessage : webview shouldOverrideUrlLoading() Loading URL : "+inUrl);
							// Loading the URL here and returning true keeps the same page from
							// being loaded a second time by the WebView.
							webView.loadUrl(inUrl);
							
							return true; // loaded above, once
							
						}
						
					}

					// Any failure to start the outside activity, such as no app handling the
					// market scheme, is only logged.
					private void loadMarketUrl(String inUrl) {
						
						try{
							
							Utils.Debug("InboxMessage : webview loadMarketUrl() Loading URL : "+inUrl);
							
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(inUrl));
							startActivity(intent);
							
						}catch (Exception e){
							Utils.DebugException(e);
						}
					}

					@Override
					public void onPageFinished(WebView view, String url) {
						super.onPageFinished(view, url);
						
						Utils.Debug("InboxMessage : webview onPageFinished() Called for URL : " + url);
						
						if (progressBar != null){
							progressBar.setVisibility(View.GONE);
						}
						
						if(webView.getVisibility()==View.INVISIBLE){
							webView.setVisibility(View.VISIBLE);
						}
						
						if(errorMessage.getVisibility()==View.VISIBLE)
						{
							errorMessage.setVisibility(View.INVISIBLE);
						}
						
						Utils.Debug("InboxMessage Finished Loading");
					}	
					
					// Market links are opened outside the web view, so their load errors are
					// ignored here; every other failure switches to the error panel.
					public void onReceivedError(WebView view, int errorCode,
							String description, String failingUrl) {
						
						if(!failingUrl.startsWith(MARKET_URL)){
							Utils.Error("InboxMessage error, error code:" + errorCode + "for URL : " + failingUrl + ",Description : "+description );
							
							showErrorMessage();
							
							super.onReceivedError(view, errorCode, description, failingUrl);
						}
					}
				});
				
				// For push and inbox opens, an Update runs with the last stored message ID, so the
				// row that openInboxMessage polls for can arrive while it waits.
				if (mOpenedFromNotification) {
					Utils.Debug("InboxMessage : Launch message data load for push inbox messasge : " + messageId);
					new Update().execute(MelrerelManager.getLastMessageID_V3());
				}
				
				
				// The layout becomes the content view before the COPPA page starts loading into
				// its web view.
				setContentView(inboxMessageLayout);
				if (coppaLink != null) webView.loadUrl(coppaLink);
			}
		}
	}
	
	

	/**
	 * The receiver is unregistered only when hasMessage is true, matching the only case where
	 * onResume registers it. Unregistering a receiver that isn't registered throws, and that
	 * exception is only logged.
	 */
	@Override
	public void onPause() {
		
		super.onPause();
		
		Utils.Debug("InboxMessage : onPause");
		
		try{
			if(hasMessage){
				unregisterReceiver(this.inboxUpdateReceiver);
			}
			
		}catch(Exception e){
			Utils.DebugException(e);
		}

	}
	
	@Override
	public void onResume(){
		
		super.onResume();
		if (coppaLink != null) return; // the COPPA notice stays on its page
		
		Utils.Debug("InboxMessage onResume : Flags : mOpenedFromNotification="+mOpenedFromNotification+"MessageId = "+messageId);
		
			// Only push and inbox opens are handled here; any other open leaves through close() at
			// the end.
			if(mOpenedFromNotification) {
				
				//Report the push open unless we came from the inbox
				if(!fromInbox)
					reportDevicePushOpen(messageId);
				
				// A push with no message is handed to the app's activity stored under
				// "mPushOpenActivity", launched in its own new task. putExtras runs last, so keys
				// in the original extras, such as OPENED_FROM_NOTIFICATION, replace the values set
				// just above.
				if(!hasMessage){
					SharedPreferences pref = getApplicationContext().getSharedPreferences("melrerel_pref", MODE_PRIVATE);
					String pushOpenActivity = pref.getString("mPushOpenActivity", null);
					if(pushOpenActivity != null){
						try {
							
							Utils.Debug("InboxMessage onResume starting overriden activity ");
							
							Intent intent = new Intent();
							
							intent.setClassName(this, pushOpenActivity);
							intent.putExtra("OPENED_FROM_NOTIFICATION", mOpenedFromNotification);
							intent.putExtra("BOOM", true);
							
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
							
							Bundle extras = getIntent().getExtras();
							if (extras != null) {
								intent.putExtras(extras);
							}

							// Cleared before the handoff so the next onResume of this screen takes
							// the final branch and calls close().
							mOpenedFromNotification = false;
							
							startActivity(intent);
							
							// Returns without finishing; if starting the activity throws, control
							// falls through to the !hasMessage branch below, which tries the same
							// handoff again.
							return;
						} catch (Exception e) {
							Utils.DebugException(e);
						}
					}
				}
				else{
					if(!mOpenedFromNotification){
						Utils.Debug("InboxMessage onResume ELSE OF FIRST CONDITION, Should Finish()");
						finish();
						return;
					}
				}
				
				
				Utils.Debug("InboxMessage onResume: skipped overriden activity ");
				
				if(hasMessage){
						
						try{
							
							Utils.Debug("InboxMessage onResume: message try to open id="+messageId+" hasMessage="+hasMessage);
							
							// Skipped once a broadcast has already arrived, because the receiver
							// would only open the message again.
							if(!broadcastReceived){
								Utils.Debug("InboxMessage onResume: Registering broadcastReceiver");
								registerReceiver(InboxMessage.this.inboxUpdateReceiver, new IntentFilter("MELREREL_INBOX_UPDATE"));
							}
		
							Utils.Debug("InboxMessage onResume: Creating PostHandler");
							Handler handler = new Handler();
							
							// if no inbox update arrived in time, trigger one ourselves
							handler.postDelayed(new Runnable(){

								public void run() {
									
									Utils.Debug("InboxMessage onResume: Run() Called");
									if (!broadcastReceived){
										Intent intent = new Intent("MELREREL_INBOX_UPDATE");
										intent.putExtra("numberOfMessage",0);
										Utils.Debug("InboxMessage onResume: Sending Broadcast for InboxUpdate");
										
										MelrerelManager.getContext().sendBroadcast(intent);
									
									}
									

								}
							
							},MelrerelManager.getAppInboxMessageTimeout());
							
						}catch (Exception e) {
							Utils.Error("InboxMessage onResume: Error while handling Message("+messageId+"), Reason = "+e.toString());
							Utils.DebugException(e);
						}
				}
				else {
					try{
						Utils.Debug("InboxMessage onResume: message not opened id="+messageId+" hasMessage="+hasMessage);
						
						// This is always true here. The branch is reached when the first handoff
						// threw, or when no push-open activity is stored.
						if(!hasMessage){
							SharedPreferences pref = getApplicationContext().getSharedPreferences("melrerel_pref", MODE_PRIVATE);
							String pushOpenActivity = pref.getString("mPushOpenActivity", null);
							if(pushOpenActivity != null){
								try {
									
									Utils.Debug("InboxMessage onResume starting not opened secondary step activity ");
									
									Intent intent = new Intent();
									
									intent.setClassName(this, pushOpenActivity);
									intent.putExtra("OPENED_FROM_NOTIFICATION", mOpenedFromNotification);
									intent.putExtra("BOOM", true);
									
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
									
									Bundle extras = getIntent().getExtras();
									if (extras != null) {
										intent.putExtras(extras);
									}
									
									startActivity(intent);
									
									return;
								} catch (Exception e) {
									Utils.DebugException(e);
								}
							}
						}
						
					}catch (Exception e) {
							Utils.DebugException(e);
					}finally{
						// Because close(null) is in finally, it runs even after the return inside
						// the try. So the screen chosen by close() starts right after the
						// push-open activity.
						close(null);
					}
				}
			}
			else {
				// Neither a push nor an inbox open, and not a COPPA page, so the screen is left at
				// once.
				Utils.Debug("InboxMessage OnResume - ELSE");	
						close(null);
				}
	}
	
	private void createRichMsgLock(){
		
		if(richMsgLock == null) {
			// A fair lock: waiting tasks acquire it in the order they asked for it.
			richMsgLock = new ReentrantLock(true);
		}
	}
	/**
	 * Receiver for the "MELREREL_INBOX_UPDATE" broadcast. It is registered in onResume only while
	 * hasMessage is true, and its first act is to set broadcastReceived, so the delayed runnable
	 * in onResume will not send its own update broadcast afterwards.
	 */
	private BroadcastReceiver inboxUpdateReceiver = new BroadcastReceiver() {

	    @Override
	    public void onReceive(Context context, Intent intent) {
	        broadcastReceived = true;
	        // Both conditions are needed. hasMessage says the launch carried a message, and a
	        // messageId of 0 means the ID extra was missing.
	        if (hasMessage && (messageId != 0)) {
	        	// openInboxMessage waits for a message not stored yet, so it runs off the UI thread,
	        	// beside the inbox update that may be storing it.
	        	new AsyncTask<Void, Void, Boolean>() {
	        		@Override
	        		protected Boolean doInBackground(Void... params) {
	        			return openInboxMessage();
	        		}

	        		@Override
	        		protected void onPostExecute(Boolean opened) {
	        			// When nothing was opened, another Update runs from the last stored
	        			// message ID, so a later open can find the row.
	        			if(!opened) {
	        				try{
	        					//message not exist in db - force inbox update and try to open again
	        					String lastMessage = MelrerelManager.getLastMessageID_V3();

	        					Utils.Debug("InboxMessage onReceive:Calling Update().execute("+lastMessage+")");

	        					new Update().execute(lastMessage);
	        				}catch(Exception e){
	        					Utils.DebugException(e);
	        				}
	        			}
	        			Utils.Debug("InboxMessage onReceive: Calling OpenInboxMsg().execute()");
	        			// Runs on both outcomes. After a successful open it loads the same link
	        			// again; if the row is still missing or deleted, it shows the error panel.
	        			new OpenInboxMsg().execute();
	        		}
	        	}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			else {
				Utils.Debug("InboxMessage onReceive: message not opened because id="+messageId+" hasMessage="+hasMessage);
				try{
					// Without a message there is nothing to show, so the screen is left at once.
					close(null);
				}catch (Exception e) {
					Utils.DebugException(e);
				}
			}

	    }
	};
	
	/**
	 * Swaps the web view for the error panel. Callers run it on the UI thread, either through
	 * runOnUiThread or from the WebViewClient callback.
	 */
	protected void showErrorMessage() {
		
		Utils.Debug("showErrorMessage: launched");
		
		errorMessage.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
		webView.setVisibility(View.GONE);
		
	}

	/**
	 * Sends the push-open report once in the background; the outcome is only logged and nothing is
	 * retried. The parameter shadows the messageId field.
	 */
	private void reportDevicePushOpen(final long messageId){
		
			new AsyncTask<Void, Void, Void>() {
				
				@Override
				protected Void doInBackground(Void... params) {
									
					try{
						
						Utils.Debug("InboxMessage.reportDevicePushOpen("+messageId+") Executing");
						
						if (MelrerelManager.getClient().reportDevicePushOpen_V3(messageId)){
							
							Utils.Debug("InboxMessage.reportDevicePushOpen("+messageId+") Success");
						}else{
							Utils.Debug("InboxMessage.reportDevicePushOpen("+messageId+") Failed");
						}
						
					} catch (Exception generalException){
						Utils.Debug("reportDevicePushOpen: error reporting message "+messageId+", Reason:"+generalException.toString());
						Utils.DebugException(generalException);
					}
					
					return null;
				}
				
				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
				}
				
			}.execute();
		
	}	
	/**
	 * Uses the local row's read flag to decide whether the server still needs an open report. The
	 * row is marked read only after the server accepts that report, and the message's notification
	 * is then removed whatever the outcome.
	 */
	private void markMessageAsReadWrap(){
		

		new AsyncTask<Void, Void, Void>() {
			
			@Override
			protected Void doInBackground(Void... params) {
				Utils.Debug("markMessageAsReadWrap doInBackground");
				try{
						createRichMsgLock();
						// The lock covers both the check and the report, so a second run waits and
						// then sees the updated read flag instead of reporting again.
						richMsgLock.lock();
						Utils.Debug("markMessageAsReadWrap doInBackground Locking");
						
						Message message = null;
						try
						{
							message = MelrerelManager.getHelper().getMessageDao().queryForId(messageId);
							
							if(message == null) {
								isMessageReported = false;
								}
								else {
									
									isMessageReported = message.isRead();
									
								}
							
						}catch(SQLException e) {
							
							// If queryForId threw, nothing was assigned, so message is always null
							// here and the message counts as not yet reported.
							if(message == null) {
								isMessageReported = false;
								}
							
						}
						Utils.Log("markMessageAsReadWrap(Checking) isMessageReported - "+isMessageReported+",messageId:"+messageId);
						
						if(!isMessageReported) {
							
							// The local row is changed only when this server call returns true; on
							// false the message stays unread, and a later run will try again.
							isMessageReported = MelrerelManager.getClient().reportDeviceMessageActionOpen_V3(messageId);
							if(isMessageReported) {
								
								Utils.Log("markMessageAsReadWrap(Success) isMessageReported - "+isMessageReported+",messageId:"+messageId);

								markMessageAsRead();
								
								
							} else {
								
								Utils.Log("markMessageAsReadWrap(Failed) isMessageReported - "+isMessageReported+",messageId:"+messageId);
							}
						}
						
						else {
							Utils.Log("markMessageAsReadWrap(Already Done) isMessageReported - "+isMessageReported+",messageId:"+messageId);
						}
						
						
						
				} catch (MelrerelClientException e) {
						
					e.printStackTrace();
				
				} catch (JSONException e) {
			
					e.printStackTrace();
				}
				finally 
				{
					richMsgLock.unlock();
					Utils.Debug("markMessageAsReadWrap doInBackground UnLocking");
				}
		    	// Runs after the lock is released, for both the success and failure paths. The
		    	// notification id is the message ID narrowed to int.
		    	NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		    	NotificationPriorityQueue.getInstance().removeMessageFromNotificationManager(notificationManager, (int)messageId);
				

				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				Utils.Debug("markMessageAsReadWrap onPostExecute");
			}
			
		}.execute();
		
	}

	/**
	 * Rejects IDs of 0 or below. A missing row sets the isMessageNull flag instead of throwing,
	 * and only an unread row is written back, so repeat calls leave the row unchanged.
	 */
	private void markMessageAsRead() {

		if (messageId <= 0) { // Invalid message ID
    		Utils.Debug("InboxMessage : markMessageAsRead: invalid messageID "+messageId);
    	} else {
    		try {
				Message message = MelrerelManager.getHelper().getMessageDao().queryForId(messageId);
				if (message == null) {
					Utils.Debug("InboxMessage : markMessageAsRead: aborted for null messageID "+messageId);
				
					setMessageNull(true);
					return;
				}
				if (message.isRead() == false) {
					Utils.Debug("InboxMessage : markMessageAsRead: Reading messageID "+messageId );
					message.setRead(true);
					Utils.Debug("InboxMessage : Marking as Read -> messageID "+messageId );
					MelrerelManager.getHelper().getMessageDao().update(message);
				} else {
					Utils.Debug("InboxMessage : markMessageAsRead: messageID "+messageId+" Was Read??" );
				}
			} catch (Exception e) {
				Utils.Debug("InboxMessage : markMessageAsRead: problem marking message as read "+messageId);
				Utils.DebugException(e);
			}
    	}
		
	}
	
	/**
	 * Replaces the default finish-on-back with close(), so back leads to the screen chosen there.
	 */
	public void onBackPressed() {
		try {
			close(null);
		} catch (Exception e) {
			Utils.DebugException(e);
		}
	}
	
	/**
	 * Takes a View so it fits the android:onClick handler signature; every call here passes null.
	 * With NoInbox set, it opens the default activity when one is configured and finishes
	 * otherwise. Without NoInbox, inbox opens return to Inbox with CLEAR_TOP (custom inbox opens
	 * just finish), and other opens go to the default activity. CLEAR_TOP brings back an existing
	 * instance of the target and removes the activities above it in the task.
	 */
	public void close(View view) {
		
		// if No Inbox configuration is enabled we open the default activity when one is configured
		if ((Configuration.GetAppNoInbox() == true) && (Configuration.GetAppDefaultActivityClass() != null)) {
			
			Utils.Debug("InboxMessage: closing, NoInbox is true and default no inbox class exist");
			Utils.Debug("InboxMessage: openning "+Configuration.GetAppDefaultActivityClass());
			Utils.Debug("InboxMessage: Setting openedFromNotification to  "+this.mOpenedFromNotification);
			
			Intent backIntent = new Intent();
			
			backIntent.setClassName(this, Configuration.GetAppDefaultActivityClass());
			backIntent.putExtra("OPENED_FROM_NOTIFICATION", mOpenedFromNotification);
			backIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			startActivity(backIntent);
			
		} 
		else if(Configuration.GetAppNoInbox() == true) {
			
			Utils.Debug("InboxMessage close: closing, NoInbox is true, but no default no inbox class, so closing");
			
			finish();
			
		}
		else {
			// if we came from inbox we will open the Inbox activity
			if (fromInbox == true) {
				
				if(fromCustomInbox == false){
					//Call  the inbox activity
					Utils.Debug("InboxMessage close: closing, Inbox was in background");
				
					Intent backIntent = new Intent(this, Inbox.class);
				
					backIntent.putExtra("OPENED_FROM_NOTIFICATION", mOpenedFromNotification);
					backIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				
					startActivity(backIntent);
				} else {
					finish();
				}
			}
			else {
				// otherwise open the app's default activity
				Utils.Debug("InboxMessage close: closing, Inbox was not in background");
				Intent backIntent = new Intent();
				
				backIntent.setClassName(this, Configuration.GetAppDefaultActivityClass());
				backIntent.putExtra("OPENED_FROM_NOTIFICATION", mOpenedFromNotification);
				backIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(backIntent);
			}
		}
	} 
	
	@Override
	public void onTaskCompleted() {
	}
	
	/**
	 * Sends a POST with an empty body and returns the response parsed as a JSONObject. It returns
	 * null if the request, the read or the parse fails. Lines are joined with "\n", so a body of
	 * {"a":1} parses to an object with a = 1.
	 */
	public JSONObject getJson(String url) {
		        InputStream is = null;
		        String result = "";
		        JSONObject jsonObject = null;
		                
		        // HTTP POST	        
		        try {
		                HttpClient httpclient = new DefaultHttpClient();                 
		                HttpPost httppost = new HttpPost(url);    
		                HttpResponse response = httpclient.execute(httppost);               
		                HttpEntity entity = response.getEntity();
		                is = entity.getContent();
		                
		        } catch (Exception e) {
		            return null;               
		        }
		                
		        // READ RESPONSE
		        try {
		                // The reader's buffer is only 8 characters, so long responses are read in
		                // many small chunks.
		                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"), 8);
		                StringBuilder sb = new StringBuilder();
		                String line = null;
		                while ((line = reader.readLine()) != null) {
		                        sb.append(line + "\n");
		                }
		                is.close();
		                result = sb.toString();              
		            } catch (Exception e) {
		            	return null;          
		            }  
		                
		        // PARSE RESPONSE AS JSON
		        try {                                                                                                                                                                                        
		                jsonObject = new JSONObject(result);
		            } catch (JSONException e) {
						return null;
	            } 
		                
		        // RETURN JSON OBJECT
		        return jsonObject;
    }

	/**
	 * True only after markMessageAsRead found no stored row for messageId.
	 */
	protected boolean isMessageNull() {
		
		return isMessageNull;
	}

	protected void setMessageNull(boolean isMessageNull) {
		this.isMessageNull = isMessageNull;
	}
	
}
