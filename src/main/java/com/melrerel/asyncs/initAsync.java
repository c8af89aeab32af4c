/*
 * Captures the app keys and options, saves them in the private melrerel_pref preferences, and
 * later runs SDK setup followed by device registration. Each of the four constructors sets the
 * static MelrerelManager.mContext first, because the preference write reads that context; the two
 * constructors taking pushOpenActivity also store it. doInBackground calls Melrerel.Setup with the
 * captured values. onPostExecute runs on the main thread, hands the observer to the shared Setup
 * task and starts it, so registration starts only after setup returns.
 */
package com.melrerel.asyncs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.melrerel.Melrerel;
import com.melrerel.MelrerelManager;
import com.melrerel.MelrerelObserver;
import com.melrerel.Configuration;
import com.melrerel.utils.Utils;

/**
 * This class holds the init Method Async
 */
public class  initAsync extends AsyncTask<Void, Void, Void> {

	String mSetAppSDKKey;
	String mSetAppSecretKey;
	String mSetAppDefaultActivityClass;
	boolean mInboxEnabled;
	/**
	 * Stays null for the constructors that take no observer, and is still copied onto the shared
	 * Setup, replacing any observer set there earlier.
	 */
	MelrerelObserver mObserver;
	
	// constructor with no observers 
	public initAsync(Context context, String setAppSDKKey, String setAppSecretKey,String setAppDefaultActivityClass, boolean inboxEnabled) {
		super();
		
		setMelrerelParameters(context, setAppSDKKey, setAppSecretKey,
				setAppDefaultActivityClass, inboxEnabled);
		// A null context makes getSharedPreferences throw; the exception is caught and logged, so
		// the fields are set but nothing is saved.
		try {
			SharedPreferences pref = MelrerelManager.mContext.getSharedPreferences("melrerel_pref", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("mSetAppSDKKey", mSetAppSDKKey);
			editor.putString("mSetAppSecretKey", mSetAppSecretKey);
			editor.putString("mSetAppDefaultActivityClass", mSetAppDefaultActivityClass);
			editor.putBoolean("mInboxEnabled", mInboxEnabled);
			editor.putBoolean("isAirVersion", MelrerelManager.isAirVersion);
			// commit() writes to storage synchronously, so the values are persisted before the
			// constructor returns.
			editor.commit();
		} catch (Exception e) {
			Utils.Error("Apppxee Init Method Failed, Reason : " + e.getMessage());
		}
	}

	// constructor with observers 
	public initAsync(Context context, String setAppSDKKey, String setAppSecretKey, String setAppDefaultActivityClass, boolean inboxEnabled, MelrerelObserver observer) {
		super();
		
		setMelrerelParameters(context, setAppSDKKey, setAppSecretKey,
				setAppDefaultActivityClass, inboxEnabled);
		try {
			mObserver = observer;
			
			SharedPreferences pref = MelrerelManager.mContext.getSharedPreferences("melrerel_pref", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("mSetAppSDKKey", mSetAppSDKKey);
			editor.putString("mSetAppSecretKey", mSetAppSecretKey);
			editor.putString("mSetAppDefaultActivityClass", mSetAppDefaultActivityClass);
			editor.putBoolean("mInboxEnabled", mInboxEnabled);
			editor.putBoolean("isAirVersion", MelrerelManager.isAirVersion);
			editor.commit();
		
		} catch (Exception e) {
			Utils.Error("Apppxee Init Method Failed, Reason : " + e.getMessage());
		}

	}
	

	/**
	 * Writes the context into a static field shared with the rest of the SDK, so creating a new
	 * task replaces the context used everywhere.
	 */
	private void setMelrerelParameters(Context context, String setAppSDKKey,
			String setAppSecretKey, String setAppDefaultActivityClass,
			boolean inboxEnabled) {
		MelrerelManager.mContext = context;
		mSetAppSDKKey = setAppSDKKey;
		mSetAppSecretKey = setAppSecretKey;	
		mSetAppDefaultActivityClass = setAppDefaultActivityClass;
		mInboxEnabled = inboxEnabled;
	}

	
	// constructor with push open activity and observer
	public initAsync(Context context, String setAppSDKKey, String setAppSecretKey,String setAppDefaultActivityClass, boolean inboxEnabled, String pushOpenActivity, MelrerelObserver observer) {
		super();
		
		setMelrerelParameters(context, setAppSDKKey, setAppSecretKey,
				setAppDefaultActivityClass, inboxEnabled);
		
		
		try {
			mObserver = observer;
			SharedPreferences pref = MelrerelManager.mContext.getSharedPreferences("melrerel_pref", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("mSetAppSDKKey", mSetAppSDKKey);
			// Only the two pushOpenActivity constructors write this key; the others leave whatever
			// value is already stored under it.
			editor.putString("mPushOpenActivity", pushOpenActivity);
			editor.putString("mSetAppSecretKey", mSetAppSecretKey);
			editor.putString("mSetAppDefaultActivityClass", mSetAppDefaultActivityClass);
			editor.putBoolean("mInboxEnabled", mInboxEnabled);
			editor.putBoolean("isAirVersion", MelrerelManager.isAirVersion);
			editor.commit();
		} catch (Exception e) {
			Utils.Error("Apppxee Init Method Failed, Reason : " + e.getMessage());
		}
	}
	
	// constructor with push open activity, no observers
	public initAsync(Context context, String setAppSDKKey, String setAppSecretKey,String setAppDefaultActivityClass, boolean inboxEnabled, String pushOpenActivity) {
		super();
		
		setMelrerelParameters(context, setAppSDKKey, setAppSecretKey,
				setAppDefaultActivityClass, inboxEnabled);
		
		
		try {
			SharedPreferences pref = MelrerelManager.mContext.getSharedPreferences("melrerel_pref", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("mSetAppSDKKey", mSetAppSDKKey);
			editor.putString("mPushOpenActivity", pushOpenActivity);
			editor.putString("mSetAppSecretKey", mSetAppSecretKey);
			editor.putString("mSetAppDefaultActivityClass", mSetAppDefaultActivityClass);
			editor.putBoolean("mInboxEnabled", mInboxEnabled);
			editor.putBoolean("isAirVersion", MelrerelManager.isAirVersion);
			editor.commit();
		} catch (Exception e) {
			Utils.Error("Apppxee Init Method Failed, Reason : " + e.getMessage());
		}
	}


	@Override
	protected Void doInBackground(Void...params){
		
		// Uses the values captured by the constructor rather than the saved preferences, and
		// passes a new anonymous Configuration subclass that overrides nothing.
		Melrerel.Setup(mSetAppSDKKey, mSetAppSecretKey, mSetAppDefaultActivityClass, mInboxEnabled, new Configuration(){});
		return null;
	}

	@Override
	protected void onPostExecute(Void result)
	{
		try{
			Setup melrerelSetup = Setup.getInstance();
			melrerelSetup.setmObserver(mObserver);
			// Setup is a single shared AsyncTask that can execute only once, so a second initAsync
			// run throws IllegalStateException here. The exception is caught and logged as a
			// warning, and no second registration happens.
			melrerelSetup.execute();
		}catch (Exception e) {
			Utils.Warn("AsyncTask Setup already made : "+ e.toString());
		}
		
	}

}
