package com.melrerel.api.alias;

import android.util.Log;

import com.melrerel.Melrerel;
import com.melrerel.MelrerelManager;
import com.melrerel.connection.MelrerelClient;
import com.melrerel.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This will handle all the device alias method on server or device.
 * 
 * 
 */
public class MelrerelAliasAPI {

	/**
	 * One fair lock, created lazily and shared by all alias operations, grants access in arrival
	 * order.
	 */
	private static Lock aliasLock;
	private static MelrerelClient melrerelRestClient;
	private static final MelrerelAliasAPI INSTANCE = new MelrerelAliasAPI();

	/**
	 * MelrerelAlias constructor.
	 */
	private MelrerelAliasAPI() {
		if (melrerelRestClient == null) {
			melrerelRestClient = new MelrerelClient();

		}
	}

	public static MelrerelAliasAPI getInstance() {
		return INSTANCE;
	}

	/**
	 * Set device alias on Server/Device.
	 * 
	 * @param alias
	 *            New device alias.
	 * 
	 * @return boolean Result of operation: true=success, fail=false.
	 */
	public boolean setDeviceAlias(String alias) {
		boolean result = false;
		createAliasLock();
		// The lock is taken before try, so the unlock in finally only runs after a successful
		// lock.
		aliasLock.lock();
		try {
			// Starting at true makes an unchanged alias return success without any network call.
			result = true;
			Utils.Log("setDeviceAlias() Called");

			// Bring old Device Alias
			String oldValue = MelrerelManager.getSharedPreferences().getString("alias", null);

			// to prevent multiple alias setting
			if ((oldValue == null) || !oldValue.equals(alias)) {

				if (isReady()) {
					// set device alias on Server
					result = melrerelRestClient.updateDeviceFields("set", alias, "alias");

					// The server is updated first; the local cache is written only after the
					// server accepts the value.
					if (result) { // write device alias to Shared preferences

						result = MelrerelManager.setConfiguration("alias", alias);
					} else {

						// old method
						HashMap<String, Object> vars = new HashMap<String, Object>();
						vars.put("alias", alias);
						// Fallback call, used only when the field update fails.
						result = melrerelRestClient.setAttributes_V3(vars);

						if (result) {
							Log.d("MelrerelSDK", "Set Alias on Server :" + alias);
							result = MelrerelManager.setConfiguration(
									"alias", alias);
							if (result) {
								Log.d("MelrerelSDK",
										"Set Alias on Device :" + alias);
							} else {
								Log.e("MelrerelSDK",
										"Failed to set Alias on Device");
							}

						} else {
							Log.e("MelrerelSDK",
									"Failed to set Alias on Server. Check connectivity/networking");
							Log.e("MelrerelSDK",
									"If problem continues contact Melrerel Support (support@sdk-vendor.example) & Add LogCAT data to email.");
							result = false;
						}

					}
				} else {
					// When the SDK is not ready, the call reports failure and leaves the cache
					// untouched.
					result = false;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		} finally {
			aliasLock.unlock();
		}
		return result;
	}

	private static boolean isReady() {
		return Melrerel.isReady();
	}

	/**
	 * Removes the device alias on Server/Device.
	 * 
	 * @return boolean Result of operation: true=success, fail=false.
	 */
	public boolean removeDeviceAlias() {
		boolean result = false;
		try {
			createAliasLock();
			aliasLock.lock();

			Utils.Log("removeDeviceAlias() Called");
			if (isReady()) {
				// Removal sets the server field to an empty string and then drops the cached
				// value.
				result = melrerelRestClient.updateDeviceFields("set", "", "alias");

				if (result) {
					// The return value of removeConfiguration is ignored, so the result reflects
					// only the server call.
					MelrerelManager.removeConfiguration("alias");
				} else {
					// try old method

					HashMap<String, Object> vars = new HashMap<String, Object>();
					vars.put("alias", "");
					result = melrerelRestClient.setAttributes_V3(vars);

					if (result) {

						MelrerelManager.removeConfiguration("alias");

					} else {// failed on both methods

						Utils.Error("MelrerelSDK : "
								+ "Failed to remove Alias on Server. Check connectivity/networking.");
						Utils.Error("MelrerelSDK : "
								+ "If problem continues contact Melrerel Support (support@sdk-vendor.example) & Add LogCAT data to email.");
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		} finally {
			aliasLock.unlock();
		}

		return result;
	}

	/**
	 * Returns the alias that Melrerel knows assigned to the user.
	 * 
	 * @return String which is the user alias.
	 */
	public String getDeviceAlias() {

		JSONObject response = null;
		String result = null;
		try {
			createAliasLock();
			aliasLock.lock();
			Utils.Log("getDeviceAlias() Called");

			// Bring old Device Alias
			result = MelrerelManager.getSharedPreferences().getString("alias", null);
			Utils.Log("getDeviceAlias() oldValue = " + result);
			// A non-empty cached alias is returned without calling the server; an empty string
			// counts as absent.
			if (result != null && !result.equalsIgnoreCase("")) {
				Utils.Debug("Alias Value taken From Cache : " + result);
			}

			else if (isReady()) {

				ArrayList<String> vars = new ArrayList<String>();
				vars.add("alias");
				ArrayList<String> res = (ArrayList<String>) melrerelRestClient
						.getAttributes_V3(vars);

				if (res == null) { // general failure

					result = "";
				} else {
					// The first element must be JSON with an "alias" key. The "" used on failure
					// does not parse, so the catch below logs the error and returns "".
					result = res.get(0);
				}

				// try getting the alias value after decoding the server
				// message.
				try {
					response = new JSONObject(result);
					result = response.getString("alias");

				} catch (JSONException e) {
					Utils.Error("MelrerelSDK : "
							+ "No Alias from Server,failed to read payload. Check connectivity/networking.");
					Utils.Error("MelrerelSDK : "
							+ "If problem continues contact Melrerel Support (support@sdk-vendor.example) & Add LogCAT data to email.");
					result = "";
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			// Any exception yields "". When not ready and nothing is cached, the cached null or ""
			// is returned as is.
			result = "";
		} finally {
			aliasLock.unlock();
		}
		return result;

	}

	private static synchronized void createAliasLock() {
		if (aliasLock == null) {
			aliasLock = new ReentrantLock(true);
		}
	}

	/**
	 * Removes the alias stored in shared prefs.
	 * 
	 * @return boolean true if the cached alias was deleted.
	 */
	public boolean cleanAliasCache() {
		boolean result = false;
		try {

			Utils.Log("cleanAliasCache() Called");
			createAliasLock();
			aliasLock.lock();
			// Clears only the local copy; the server value is unchanged.
			result = MelrerelManager.removeConfiguration("alias");

		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		} finally {
			aliasLock.unlock();
		}
		return result;
	}

}
