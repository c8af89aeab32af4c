/*
 * Handles the init call: it hands the calling context's activity to MelrerelManager and reads the
 * SDK key, secret key and default activity class from the first three arguments. It then marks the
 * manager as the AIR build and starts initAsync with these values. The call returns null before
 * that task finishes.
 */
package com.melrerel;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.melrerel.asyncs.initAsync;

public class initFunction implements FREFunction {

	String mSetAppSDKKey;
	String mSetAppSecretKey;
	String mSetAppDefaultActivityClass;
	boolean mInboxEnabled;
	static FREContext mCtx = null;
	double test;	

	@Override
	public FREObject call(FREContext ctx, FREObject[] passedArgs) {
		
		mCtx = ctx;
		MelrerelManager.mContext = mCtx.getActivity();
		
		try {
			
			mSetAppSDKKey 				= passedArgs[0].getAsString();
			mSetAppSecretKey 			= passedArgs[1].getAsString();
			mSetAppDefaultActivityClass = passedArgs[2].getAsString();
			mInboxEnabled				= true; // hardcoded value
		} catch(Exception e) {
			Log.e("in:initFunction", e.getMessage());
		}
		
		MelrerelManager.isAirVersion = true;
		new initAsync(mCtx.getActivity(), mSetAppSDKKey, mSetAppSecretKey, mSetAppDefaultActivityClass, mInboxEnabled).execute();
		
		return null;
	}

}
