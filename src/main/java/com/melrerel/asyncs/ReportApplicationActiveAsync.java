/*
 * Runs the app-active report on a background thread and stops early when a precondition fails: the
 * local preference store must exist, the device must be flagged as registered, and either the Play
 * Services class or the GCMRegistrar class must be on the classpath. When configuration is due, it
 * is fetched first; then the active report is sent and the next-day COPPA prompt is scheduled from
 * the stored link. Any early return or exception leaves the success flag false, and onPostExecute
 * reads that flag to log the outcome.
 */
package com.melrerel.asyncs;

import android.os.AsyncTask;

import com.melrerel.Melrerel;
import com.melrerel.MelrerelManager;
import com.melrerel.utils.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

/**
 * This class is responsible for performing the application active call async
 *
 */
public class ReportApplicationActiveAsync extends AsyncTask<Void, Void, Void> {
	
	// a Void result can't be non-null, so success is tracked here
	private boolean succeeded = false;
	
	@Override
	protected Void doInBackground(Void...params){
		
		try {
			boolean isRegistered = false;
			
			// This is checked before any preference read, because every later
			// getSharedPreferences() call is dereferenced directly and would throw on null.
			if (MelrerelManager.getSharedPreferences() == null) {
				Utils.Error("Melrerel failed to gain access to local cache, Activation will not happen");
				return null;
			}
			
			isRegistered = MelrerelManager.getSharedPreferences().getBoolean("REGISTERED_ON_MELREREL", false);
			
			if (!isRegistered) {
				Utils.Error("Melrerel failed to register for the first time, Activation will not happen");
				return null;
			}
			
			Utils.Error("This device is registered, will check for mis-integration after SDK upgrade");			

			try {
				
				// Class.forName throws when the class is absent, so a missing Play Services
				// library lands in the catch and falls back to probing for GCMRegistrar. If the
				// library is present but the availability code is not SUCCESS, the method still
				// goes on to the report.
				Class<?> c = Class.forName("com.google.android.gms.common.GooglePlayServicesUtil");
				if(c != null){Utils.Log("PlayServices Is Included");}
				int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(MelrerelManager.getContext());
				
				if(result == ConnectionResult.SUCCESS)
					Utils.Debug("GooglePlayServicesUtil Exists, Chances are we have GooglePlayServices Integrated");
				
			}catch (Exception e1) {
				
				Utils.Debug("GooglePlayServicesUtil Missing, will check if GCM is Integrated");

				try
				{
					Class<?> c = Class.forName("com.google.android.gcm.GCMRegistrar");
					
					if(c != null)
						Utils.Debug("GCMRegistrar Exists, Chances are we have GCM Integrated");

					Utils.Log("Melrerel will register using GCM");

				}catch (Exception e2) {
					Utils.Debug("GCM is also Missing, bad integration after upgrade, will exit now");
					return null;
				}
			}
			
			// Configuration is fetched only when it is due, and a failed fetch aborts before the
			// active report is sent.
			if (MelrerelManager.timeToUpdateConfiguration()) 
				try
				{
						MelrerelManager.getClient().getApplicationConfiguration_V3();	
				}catch (Exception e1) {
				Utils.Error("Couldn't get AppConf from Melrerel,Reason : " + e1.toString() 
						+", Exiting Method");
				return null;
			}
			Utils.Log("Report Application Active starting now in Background");
			
			MelrerelManager.reportApplicationActive_V3();
			
			// Coppa
			
			Melrerel.shouldShowCoppaNextDay("com.melrerel.activities.InboxMessage",MelrerelManager.getSharedPreferences().getString("coppa_link", ""));
			
		} catch (Exception e) {
			Utils.Error("Couldn't perform ReportApplicationActive(), Reason : " + e.getMessage());
			Utils.DebugException(e);
			return null;
		}
		// This line is reached only when every step above finished without an early return or an
		// exception.
		succeeded = true;
		return null;
	}

	@Override
	protected void onPostExecute(Void result)
	{
		if(succeeded){
				Utils.Log("Melrerel Finished Method ReportApplicationActive Succesfully");
		}else
			Utils.Log("Melrerel Finished Method ReportApplicationActive With Error, Check the Console Log for Reason");
	}
}
