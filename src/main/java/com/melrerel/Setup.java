/*
 * Runs the start-up sequence in the background: create the client, check the layout resources,
 * fetch the server configuration when there is no app id or a refresh is due, register with GCM
 * after a fetch, re-register the device and start an inbox Update. The Boolean passed to setReady
 * on the UI thread comes from the device re-registration, unless an early step returns false
 * first.
 */
package com.melrerel;

import android.os.AsyncTask;

import com.melrerel.connection.MelrerelClient;
import com.melrerel.exceptions.MelrerelClientException;
import com.melrerel.inbox.Update;
import com.melrerel.utils.Utils;
import com.google.android.gcm.GCMRegistrar;

public class Setup extends AsyncTask<Void, Void, Boolean> {
	@Override
	protected Boolean doInBackground(Void... params) {
		Boolean result = false;
		Utils.Debug("Setup DEBUG: 0/5 - start setup");
		MelrerelManager.setClient(new MelrerelClient());
		// Missing layout resources stop setup before any network call, and setReady receives
		// false.
		if (MelrerelManager.getLayoutIds() == false) {
			Utils.Debug("Setup DEBUG:getLayoutIds is false");
			return false;
		}
		boolean wasUpdated = false;
		if (MelrerelManager.getAppId() == 0
				|| MelrerelManager.timeToUpdateConfiguration() == true) {
			Utils.Debug("Setup DEBUG: 1/5 - get server application configuration");
			try {
				// This value is overwritten by reRegisterDevice below, so only an exception from
				// the fetch stops setup.
				result =MelrerelManager.getServerApplicationConfiguration();
				wasUpdated = true;
			} catch (MelrerelClientException e) {
				Utils.Debug("Failed to get app configuration from server.");
				Utils.DebugException(e);
				return false;
			}
		}

		// GCM Registration
		if (MelrerelManager.getAppId() == 0 || wasUpdated==true) {
			// These calls throw when the device or the manifest lacks GCM support, and nothing
			// here catches that.
			GCMRegistrar.checkDevice(MelrerelManager.getContext());
			GCMRegistrar.checkManifest(MelrerelManager.getContext());
			String regId = GCMRegistrar
					.getRegistrationId(MelrerelManager.getContext());

			// Registers only when no registration id is stored and a non-empty sender id exists;
			// GCMRegistrar.register returns at once and the id arrives later through the app's GCM
			// service.
			if (regId.equals("") == true
					&& MelrerelManager.getSenderId() != null
					&& !MelrerelManager.getSenderId().equals("")) {
				Utils.Debug("Setup DEBUG: 2/5 - register in GCM using "+ MelrerelManager.getSenderId());
				GCMRegistrar.register(MelrerelManager.getContext(),
						MelrerelManager.getSenderId());

			} else {
				Utils.Debug("Setup DEBUG: device already registered in GCM");
			}
		}
		// DeviceID registration
		/*
		 * Re-register the device with the Melrerel server on every setup run.
		 */
		try {
			// This step decides the final result, so a failed re-registration makes setReady
			// receive false even after a good configuration fetch.
			result=MelrerelManager.reRegisterDevice();
		} catch (MelrerelClientException e) {
			Utils.DebugException(e);
			result = false;
		}

		// Update inbox messages
		if (MelrerelManager.getAppId() != 0) {
			// Skipped while no app id is known, such as after a fetch that left the id at 0.
			new Update().execute(MelrerelManager.getLastMessageID_V3());
		}
		
		return result;
	}
	
	@Override
    protected void onPostExecute(Boolean result) {
        MelrerelManager.setReady(result);
    }
}
