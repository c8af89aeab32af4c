package com.melrerel.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.adobe.fre.FREContext;
import com.melrerel.Melrerel;
import com.melrerel.MelrerelManager;
import com.melrerel.asyncs.Setup;
import com.melrerel.inbox.Update;
import com.melrerel.utils.Utils;

/**
 * Activity that starts the SDK, builds its layout from view ids passed as intent extras, opens the
 * Inbox screen and refreshes the unread badge every 5 seconds.
 */
public class MelrerelExampleActivity extends Activity {

	ImageView redBadgeImageView;
	TextView redBadgeTxt;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The static flag means the dialog builder is created only by the first instance in the
		// process; later instances reuse it.
		if (builderCreated == false){
			setBuilder(new AlertDialog.Builder(this));
			builderCreated = true;
		}
			

		/** Initialize the melrerel sdk */
		MelrerelManager.mContext = getApplicationContext();
		Setup melrerelSetup = Setup.getInstance();
		// Setup is a singleton: it runs here unless it has run already (e.g. from initAsync).
		if (melrerelSetup.getStatus() == AsyncTask.Status.PENDING)
			melrerelSetup.execute();

		/** ----------END---------- */
		int layoutId = getIntent().getIntExtra("layoutID", -1);
		// The layout id comes from the "layoutID" extra; -1 is used when the extra is absent.
		setContentView(layoutId);

		int openInboxButtonId = getIntent().getIntExtra("openInbox", -1);
		Button openInboxBtn = (Button) findViewById(openInboxButtonId);

		int redBadgeTextViewId = getIntent().getIntExtra("redBadgeTextView",
				-1);
		int redBadgeImageId = getIntent().getIntExtra("redBadgeImage", -1);
		redBadgeImageView = (ImageView) findViewById(redBadgeImageId);
		// The view ids also default to -1, and updateMsgBadge dereferences both views without null
		// checks.
		redBadgeTxt = (TextView) findViewById(redBadgeTextViewId);

		//Open Lightbox as Inbox welcome screen
		Intent intent = new Intent(getApplicationContext(), Inbox.class);
	
		// FLAG_ACTIVITY_CLEAR_TOP reuses an existing Inbox in the task instead of stacking another
		// one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);


		handler = new Handler();
		// The runnable re-posts itself, so it runs every 5000 ms, starting 5000 ms after onCreate,
		// until onDestroy removes it.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				String lastID = MelrerelManager.getLastMessageID_V3();
				Update update = new Update();
				update.execute(lastID);
				updateMsgBadge();
				handler.postDelayed(this, 5000); // set time here to refresh
													// textView
			}
		}, 5000); // 5 second delay
		
		
		//we register to an melrerel broadcast which will notify us when there are messages to display.
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The extra is read as an int and widened to long; it is 0 when missing.
				long numberOfMessages = intent.getIntExtra("numberOfMessage", 0); 
				//here we get the intent extra sent from the SDK to us on the number of available messages.
				Utils.Debug("numberOfMessage" + numberOfMessages);
			}
		};

	}

	
	/**
	 * Any non-zero count, including a negative one, shows the badge. INVISIBLE hides the badge but
	 * keeps its layout space.
	 */
	public void updateMsgBadge(){
		int msgBadgeNum = Melrerel.getUnreadMessages();
		
		if (msgBadgeNum != 0) {

			redBadgeImageView.setVisibility(View.VISIBLE);
			redBadgeTxt.setText(Integer.toString(msgBadgeNum));
			redBadgeTxt.setVisibility(View.VISIBLE);
		}
		
		else
		{
			redBadgeImageView.setVisibility(View.INVISIBLE);
			redBadgeTxt.setVisibility(View.INVISIBLE);
			
		}
			
	}
	
	
	
	// when the activity comes to foreground
		@Override
		public void onResume() {
			super.onResume();

			// Registered here and unregistered in onPause, so every resume must pair with one
			// pause; unregistering a receiver that is not registered throws
			// IllegalArgumentException.
			registerReceiver(broadcastReceiver, new IntentFilter("MELREREL_INBOX_UPDATE"));

			updateMsgBadge(); 

		}
	
		// when the activity minimizes 
		@Override
		public void onPause() {
			super.onPause();
			unregisterReceiver(broadcastReceiver);
			Melrerel.onStop();
		}

		@Override
		public void onDestroy() {
			handler.removeCallbacksAndMessages(null);
			super.onDestroy();
		}
	
	
private BroadcastReceiver broadcastReceiver;
private Handler handler;
private static boolean builderCreated = false;
private static AlertDialog.Builder dialogBuilder;
private AlertDialog dialog; 
private static FREContext mFREContext;
	
	/**
	 * Repeats the onCreate setup off the UI thread. doInBackground always returns null.
	 */
	public class initializingAsync extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... voids) {

			/** initialize the melrerel sdk */
			MelrerelManager.mContext = getApplicationContext();
			Setup melrerelSetup = Setup.getInstance();
			melrerelSetup.execute();
			/** ----------END---------- */
			
			return null;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			// onPostExecute runs on the UI thread, so the badge views can be touched here.
			updateMsgBadge();

			final Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					String lastID = MelrerelManager.getLastMessageID_V3();
					Update update = new Update();
					update.execute(lastID);
					updateMsgBadge();
					handler.postDelayed(this, 5000); // set time here to refresh
														// textView
				}
			}, 5000); // 5 second delay
			
			//we register to an melrerel broadcast which will notify us when there are messages to display.
			broadcastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					long numberOfMessages = intent.getIntExtra("numberOfMessage", 0); 
					//here we get the intent extra sent from the SDK to us on the number of available messages.
					Utils.Debug("numberOfMessage" + numberOfMessages);
				}
			};

		}

	}
	
	public static AlertDialog.Builder getBuilder() {
		return dialogBuilder;
	}

	public static void setBuilder(AlertDialog.Builder builder) {
		dialogBuilder = builder;
	}

	public static FREContext getmFREContext() {
		return mFREContext;
	}

	public static void setmFREContext(FREContext mFREContext) {
		MelrerelExampleActivity.mFREContext = mFREContext;
	}

}
