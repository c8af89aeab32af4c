/*
 * Registers the device for push messaging when no app id exists yet, then reports the registration
 * id to the server. doInBackground treats an app id of 0 as unregistered and picks one of two
 * paths. The Play Services path gets an id through GoogleCloudMessaging and passes it to
 * registerAtMelrerel. The GCMRegistrar path checks the device and manifest and starts a
 * GCMRegistrar registration without reporting an id itself. Both paths first install a fresh
 * client, require layout ids, write default inbox settings and fetch the app configuration. One
 * shared instance holds the observer that is notified once the server accepts the device.
 */
package com.melrerel.asyncs;

import android.os.AsyncTask;

import com.melrerel.MelrerelManager;
import com.melrerel.MelrerelObserver;
import com.melrerel.connection.MelrerelClient;
import com.melrerel.exceptions.MelrerelClientException;
import com.melrerel.utils.Utils;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class Setup extends AsyncTask<Void, Void, Boolean> {
	/**
	 * Registration id used by the Play Services path, loaded from the preference key
	 * registration_values_pt; an empty string means no id is stored yet.
	 */
	String regid = null;
	MelrerelObserver mObserver;
	/**
	 * Created eagerly as the only instance. An AsyncTask can be executed only once, so a second
	 * execute() on this object throws IllegalStateException.
	 */
	private static Setup singleton = new Setup();
	GoogleCloudMessaging gcm;
	
	/* A private Constructor prevents any other class from instantiating.*/
	private Setup()
	{
	}

	/* Static 'instance' method */
	public static Setup getInstance( )
	{
		return singleton;
	}
	
	public MelrerelObserver getmObserver() {
		return mObserver;
	}
	
	public void setmObserver(MelrerelObserver mObserver) {
		this.mObserver = mObserver;
	}
	
	/**
	 * Sends the id to the server. Only when the server accepts does it store five enabled flags
	 * and mark the manager ready, and only then does it call the observer, so the observer sees a
	 * ready manager. It runs inside doInBackground, so onRegistrationCompleted() is called off the
	 * main thread. A false reply marks the manager not ready, and a MelrerelClientException
	 * propagates to the caller.
	 */
	private void registerAtMelrerel(String regid) throws MelrerelClientException{
		
		boolean result_V3 = false;
		
			
			result_V3 = MelrerelManager.getClient().registerDevice_V3(regid);
			
			// saving the success after id
			
				if(result_V3){
					Utils.Debug("GCM registerOnSite Success");
					
					MelrerelManager.setConfiguration("REGISTERED_ON_MELREREL",true);
					MelrerelManager.setConfiguration("pushEnabled", true);
					MelrerelManager.setConfiguration("inboxEnabled", true);
					MelrerelManager.setConfiguration("badgeEnabled", true);
					MelrerelManager.setConfiguration("soundEnabled", true);
					MelrerelManager.setReady(true);
					
					// getInstance() returns this same object, so this reads the observer set
					// through setmObserver().
					if (getInstance().getmObserver() != null) {
						Utils.Log("Calling onRegistrationCompleted() from Melrerel Observer");
						getInstance().getmObserver().onRegistrationCompleted();
					}else{
						Utils.Log("Melrerel Observer Missing");
					}
					
					
				}else{
					Utils.Error("GCM registerOnSite Failed");
					MelrerelManager.setReady(false);
					Utils.Error("Melrerel Registration Failed,Not ready for API requests");
				}		
	}
	
	
	private void registerInBackground() {
		
		boolean wasUpdated = false;

		Utils.setupLogger();
		
		
		// Class.forName throws if the GCM library is absent, so the method returns before any
		// client or configuration is set up.
		try{
		Class<?> c = Class.forName("com.google.android.gcm.GCMRegistrar");
		if(c != null){
			Utils.Debug("GCMRegistrar Exists, Chances are we have GCM.jar Integrated, Continue Registration");				
		}
		}catch (Exception e) {
			Utils.Error("GCMRegistrar is missing, no registration will take place. Integration Issue - Check if you have GCM.jar in your project");
			return;
		}
		
		//  First Time Execution, Will Attempt Registration at Melrerel
		
		MelrerelManager.setClient(new MelrerelClient());
		
		// Without layout ids, the method stops after the new client is installed but before any
		// defaults are written or registration is attempted.
		if(MelrerelManager.getLayoutIds() == false)
		{
			Utils.Debug("registerInBackground() : getLayoutIds is false");
			return;
		}
		
		// These default inbox settings are written before the device and manifest checks, so they
		// stay set even if the GCM compatibility check below fails.
		MelrerelManager.setConfiguration("mailboxTitle", "Inbox");
		MelrerelManager.setConfiguration("RTL", true);
		MelrerelManager.setConfiguration("moreApps", false);
		MelrerelManager.setConfiguration("feedback", false);
		
		try {

			wasUpdated = true;
			
			if (wasUpdated) {
				
				try {

					Utils.Log("Melrerel Checking Device & Manifest for GCM Compatibility");
					
					GCMRegistrar.checkDevice(MelrerelManager.getContext());					
					
					Utils.Log("Melrerel Device Passed GCM Compatibility");
					// Make sure the manifest was properly set
					GCMRegistrar.checkManifest(MelrerelManager.getContext());
					Utils.Log("Melrerel Manifest Passed GCM Compatibility");
					
				} catch (Exception e) {
					Utils.Log("Melrerel Manifest/Device Failed GCM Compatibility");
					Utils.Error(e.getMessage());
					return;
				}				
				
				// GCMRegistrar returns an empty string when the device holds no id, and the
				// condition below relies on that to decide whether to register.
				String gcmRegistrationId = GCMRegistrar.getRegistrationId(MelrerelManager.getContext());
				
				if (MelrerelManager.getClient().getApplicationConfiguration_V3() != null) {
					Utils.Debug("registerInBackground() : AppConfig Successful");
				}else{
					Utils.Debug("registerInBackground() : AppConfig Failed");
				}
				
				Utils.Debug("registerInBackground() : GCM REG_ID: " + gcmRegistrationId);
				
				// Registration happens only when no id is stored and a non-empty sender id is
				// configured; otherwise the existing id is just logged. This path never passes an
				// id to registerAtMelrerel.
				if (gcmRegistrationId.equals("") && MelrerelManager.getSenderId() != null && !MelrerelManager.getSenderId().equals("")) {
					try {
						synchronized (this) {
							Utils.Debug("registerInBackground() : register in GCM synchronized with SenderID :" + MelrerelManager.getSenderId());
							GCMRegistrar.register(MelrerelManager.getContext(), MelrerelManager.getSenderId()); // Please Set the SENDER ID in the Dash. 
						}
					} catch (Exception e) {
						Utils.Error("registerInBackground() : GCM registration failed : " + e.getMessage());
					}

				} else {
					Utils.Debug("registerInBackground() : device already registered in GCM : " + GCMRegistrar.getRegistrationId(MelrerelManager.getContext())); // Already
																															// Registed
																															// in
																															// GCM
				}
			}
			boolean is1timeexecution = MelrerelManager.getSharedPreferences().getBoolean("FirstTimeExecution", true);
		} catch (Exception e1) {
			Utils.Debug("registerInBackground() : Problem : " + e1.getMessage());
			Utils.DebugException(e1);
		}
	}
	
	private void registerInBackgroundPlayServices() {
		
		boolean wasUpdated = false;
		
		Utils.setupLogger();
		
		// Follows the same setup order as registerInBackground: install the client, require layout
		// ids, then write the inbox defaults.
		MelrerelManager.setClient(new MelrerelClient());
		
		if(MelrerelManager.getLayoutIds() == false)
		{
			Utils.Debug("registerInBackgroundPlayServices() : getLayoutIds is false");
			return;
		}
					
		MelrerelManager.setConfiguration("mailboxTitle", "Inbox");
		MelrerelManager.setConfiguration("RTL", true);
		MelrerelManager.setConfiguration("moreApps", false);
		MelrerelManager.setConfiguration("feedback", false);
		
		try {

			wasUpdated = true;
			
			if (wasUpdated) {
				
				
				try {

					Utils.Log("Melrerel Checking Device & Manifest for GCM Compatibility");
					
					// Stops here when Play Services is unavailable, before gcm and regid are
					// assigned.
					if(!checkPlayServices())
					{
						Utils.Error("No valid Google Play Services APK found.");
						return;
					}
					
					gcm = GoogleCloudMessaging.getInstance(MelrerelManager.getContext());					
					regid = MelrerelManager.getSharedPreferences().getString("registration_values_pt", "");
					
				} catch (Exception e) {
					
					Utils.Error("Melrerel Manifest/Device Failed GooglePlayServices Compatibility");
					Utils.Error(e.getMessage());
					return;
				}				
				
				if (MelrerelManager.getClient().getApplicationConfiguration_V3() != null) {
					Utils.Log("Melrerel AppConfig Successful");
				}else{
					Utils.Error("Melrerel AppConfig Failed");
				}
				
				// A new id is requested from GCM only when a sender id is set and no id was found
				// in preferences; a stored id skips both GCM and the server report.
				if (MelrerelManager.getSenderId() != null && !MelrerelManager.getSenderId().equals("") && regid.equalsIgnoreCase("")) {
					try {
						synchronized (this) {
							Utils.Debug("registerInBackgroundPlayServices() : register in GCM synchronized with SenderID :" + MelrerelManager.getSenderId());
							
							try {
								String msg = "";
								if (gcm == null) {
						            gcm = GoogleCloudMessaging.getInstance(MelrerelManager.getmContext());
						        }
						        // This is a blocking network call, which is why it runs inside
						        // doInBackground. The returned id goes straight to
						        // registerAtMelrerel, and the inner catch logs any exception from
						        // either call.
						        regid = gcm.register(MelrerelManager.getSenderId());
						        msg = "Device registered, registration ID=" + regid;

							Utils.Log(msg);
							registerAtMelrerel(regid);
						    } catch (Exception ex) {
						    	Utils.Error(ex.getMessage());
						    }
						}
					} catch (Exception e) {
						e.getMessage();
					}

				} else {
					Utils.Debug("registerInBackgroundPlayServices() : device already registered in GCM : " + regid); // Already
																															// Registed
																															// in
																															// GCM
				}
			}
			boolean is1timeexecution = MelrerelManager.getSharedPreferences().getBoolean("FirstTimeExecution", true);
		} catch (Exception e1) { Utils.Debug("registerInBackground() : Problem : " + e1.getMessage());
										 Utils.DebugException(e1);
		}
	}
	
/**
 * Returns true only when the Play Services class loads and the availability check reports SUCCESS.
 * A missing library or any exception yields false, which makes doInBackground fall back to
 * GCMRegistrar.
 */
private boolean checkPlayServices() {
	
	Utils.Log("Checking if PlayServices is available");
	
	boolean result = false;
	
	try{
		
		Class<?> c = Class.forName("com.google.android.gms.common.GooglePlayServicesUtil");
		if(c != null){Utils.Log("PlayServices Is Included");}		
		
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(MelrerelManager.getContext());
		if (resultCode != ConnectionResult.SUCCESS) {
			// Separates a problem the user can fix from an unsupported device; both cases return
			// false.
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				Utils.Error("This device is supported, but something is missing");
			} else {
				Utils.Error("This device is not supported.");
			}
			result = false;
		} else {
			result = true;
		}
	}catch (Exception e) {
		Utils.Error("Something Went Wrong with PlayServices, Will Try GCM. Exception : " + e.getMessage());
		Utils.Error("Something Went Wrong with PlayServices, Will Try GCM. Cause : " + e.getCause());
	}
	
	return result;
}

	@Override
	protected Boolean doInBackground(Void... params) {

		Utils.setupLogger();
		
		Boolean result = false;
		
		
		// An app id of 0 is taken to mean the device has not registered yet; any other value skips
		// registration and returns false.
		if (MelrerelManager.getAppId_V3().longValue() == 0) {
			
			Utils.Debug("Melrerel Should Register");
			if(checkPlayServices())
			{
				Utils.Log("Melrerel will register using GooglePlayServices");
				registerInBackgroundPlayServices();
			}
			else
			{
				try
				{
					Class<?> c = Class.forName("com.google.android.gcm.GCMRegistrar");
					
					if(c != null){Utils.Debug("GCMRegistrar Exists, Chances are we have GCM Integrated");}
						
					Utils.Log("Melrerel will register using GCM");
					
					registerInBackground();
					
					// Only the GCMRegistrar path sets true, and it does so as soon as
					// registerInBackground returns, even if that method returned early; the Play
					// Services path leaves the result false.
					result = true;
					
				}catch (Exception e) {
					Utils.Error("Something Went Wrong with GCM, Probably Integration Issue");
					result = false;
				}
			}
		} else {
			Utils.Debug("Melrerel Already Registered, AppID = " + MelrerelManager.getAppId_V3().longValue());
		}
		return result;
	}
	
	
	@Override
	protected void onPostExecute(Boolean result) {
		Utils.Debug("Setup returning value : " + String.valueOf(result) + " & setting it");
	}
	
}
