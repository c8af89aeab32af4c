/*
 * Holds app-wide SDK settings in static fields behind static getters and setters, and names the
 * keys under which server values are stored through MelrerelManager.setConfiguration. The two
 * instance methods fetch a JSON configuration from the client and read a fixed set of keys. They
 * then store each value under its key, and finally store the fetch time under
 * configuration_values_timestamp. Every read happens before any store, so a missing or mistyped
 * key throws JSONException before anything is saved; the error is logged and the method returns
 * false. Errors from the client call itself propagate as MelrerelClientException.
 */
package com.melrerel;

import com.melrerel.exceptions.MelrerelClientException;
import com.melrerel.utils.Utils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Configuration
{
	
	// =============================================================
	/** inbox message timeout in milliseconds **/
	protected static long AppInboxMessageTimeout = 1000;

	/** Unique application key for melrerel **/
	private static String AppSDKKey;
	/** Unique secret key for melrerel **/
	private static String AppSecretKey;
	/** default activity class **/
	private static String AppDefaultActivityClass;
	/** application version sent to the server as string **/
	protected static String AppVersion;
	/** Indicate if inbox is enable */
	private static boolean MelrerelInboxEnable = true;

	public static long GetAppInboxMessageTimeout()
	{
		return AppInboxMessageTimeout;
	}
	
	public static String GetAppSDKKey() {
		return AppSDKKey;
	}

	public static String GetAppSecretKey() {
		return AppSecretKey;
	}

	/**
	 * Surrounding whitespace is trimmed, so " abc " is stored as "abc"; a null is only logged, and
	 * the previous key stays in place.
	 */
	public static void SetAppSDKKey(String value) {
		if (value != null) {
			AppSDKKey = value.trim();
		} else {
			Utils.Log("Invalid SetAppSDKKey");
		}
	}

	/**
	 * Same rule as SetAppSDKKey: the value is trimmed, and a null keeps the old value.
	 */
	public static void SetAppSecretKey(String value) {
		if (value != null) {
			AppSecretKey = value.trim();
		} else {
			Utils.Log("Invalid SetAppSecretKey");
		}
	}

	public static String GetAppVersion() {
		return AppVersion;
	}

	public static String GetAppDefaultActivityClass() {
		return AppDefaultActivityClass;
	}

	/**
	 * Unlike the key setters, this stores the value as given, with no trimming and no null check.
	 */
	public static void SetAppDefaultActivityClass(
			String AppDefaultActivityClass) {
		Configuration.AppDefaultActivityClass = AppDefaultActivityClass;
	}

	/**
	 * Inverse view of MelrerelInboxEnable, which defaults to true, so GetAppNoInbox starts out
	 * false.
	 */
	public static boolean GetAppNoInbox() {
		return !MelrerelInboxEnable;
	}

	/**
	 * sets if inbox is disabled
	 * @param AppNoInbox
	 */
	public static void SetAppNoInbox(boolean AppNoInbox) {
		// Stored as the inverse: SetAppNoInbox(true) sets MelrerelInboxEnable to false, so both
		// getters read one field and cannot disagree.
		SetMelrerelInboxEnable(!AppNoInbox);
	}
	
	public static boolean GetMelrerelInboxEnable() {
		return MelrerelInboxEnable;
	}

	/**
	 * sets if inbox is enabled
	 * @param enabled
	 */
	public static void SetMelrerelInboxEnable(boolean enabled) {
		MelrerelInboxEnable = enabled;
	}

	// =============================================================

	public static final String MORE_APPS_ENABLED = "moreApps";
	public static final String FEEDBACK_ENABLED = "feedback";
	public static final String PUSH_ENABLED = "pushEnabled";
	public static final String SOUND_ENABLED = "soundEnabled";
	public static final String VIBRATE_ENABLED = "vibrateEnabled";
	public static final String MAILBOX_TITLE = "mailboxTitle";
	public static final String RTL = "RTL";
	public static final String APP_ID = "id";
	public static final String PROJECT_ID = "google_pid";
	public static final String POWERED_LINK_V3 = "powered";
	public static final String HAS_INBOX_V3 = "inbox";
	/**
	 * Several V3 names share their string with the older constants (moreApps, feedback,
	 * mailboxTitle, RTL and id), so either constant names the same JSON and configuration key;
	 * push, sound and vibrate differ.
	 */
	public static final String MORE_APPS_ENABLED_V3 = "moreApps";
	public static final String FEEDBACK_ENABLED_V3 = "feedback";
	public static final String PUSH_ENABLED_V3 = "push";
	public static final String SOUND_ENABLED_V3 = "sound";
	public static final String VIBRATE_ENABLED_V3 = "vibrate";
	public static final String MAILBOX_TITLE_V3 = "mailboxTitle";
	public static final String RTL_V3 = "RTL";
	public static final String APP_ID_V3 = "id";
	public static final String USER_SQS = "secret";
	public static final String PASS_SQS = "key";
	public static final String LINK_SQS = "sqs_link";
	public static final String SLEEP = "sleep";
	public static final String TIMEOUT = "timeout";
	public static final String COUNTRY_CODE = "countryCode";
	public static final String COPPA_ENABLE = "coppa";
	public static final String COPPA_LINK = "coppa_link";
	public static final String CUSTOM_INBOX = "customInbox";
	public static final String COPPA_SHOWN = "coppa_shown";
	public static final String SPALSH = "splash";
	public static final String UDIDHASHED = "UDIDHashed";
	public static final String UUID = "uuid";
	public static final String IS_DELETED = "deleted";
	public static final String UNIX_TIME = "unix_time";
	public static final String DELETED_MSGS = "del_messages";
	public static final String LAST_CHECKED = "last_checked";
	public static final String DEFAULT_VALUES = "default_values";
	public static final String API_URL = "api_link";
	public static final String API_URL_PREFIX = "url_prefix";
	public static final String API_DISPLAY_LAST = "display_last";
	public static final String NOTIFICATION_QUEUE_LIST = "notification_list";

	
	public static String pushOpenActivity = null;

	/**
	 * Client version is relevant to the 3rd party developer
	 */
	public static String AppClientVersion = null;
	
    /**
     * Reads the flat layout: the flags are read with getString and converted to booleans, and the
     * project id and API settings sit at the top level beside the app fields.
     */
    public boolean getServerConfiguration_V3() throws MelrerelClientException {

		boolean result = false;
		try {

			JSONObject serverConfiguration = MelrerelManager.getClient().getApplicationConfiguration_V3();
		
			if (serverConfiguration != null) {
	
				// The app id and display_last are read with getLong, so a non-numeric value throws
				// JSONException and aborts the whole read.
				Long appId = serverConfiguration.getLong(APP_ID);
				String mailboxTitle = serverConfiguration.getString(MAILBOX_TITLE);
				String rtl = serverConfiguration.getString(RTL);
				String moreAppsEnabled = serverConfiguration.getString(MORE_APPS_ENABLED);
				String feedbackEnabled = serverConfiguration.getString(FEEDBACK_ENABLED);
				String hasInboxFlag = serverConfiguration.getString(HAS_INBOX_V3);
				String poweredByLink = serverConfiguration.getString(POWERED_LINK_V3);

				String projectId = serverConfiguration.getString(PROJECT_ID);
				String apiLink = serverConfiguration.getString(API_URL);
				String apiLinkPrefix = serverConfiguration.getString(API_URL_PREFIX);
				Long displayLastNotifications = serverConfiguration.getLong(API_DISPLAY_LAST);
				
				
				MelrerelManager.setConfiguration(APP_ID, appId);
				MelrerelManager.setConfiguration(MAILBOX_TITLE, mailboxTitle);
				// parseBoolean yields true only for "true" in any letter case; any other text,
				// such as "1" or "yes", stores false.
				MelrerelManager.setConfiguration(RTL, Boolean.parseBoolean(rtl));
				MelrerelManager.setConfiguration(MORE_APPS_ENABLED, Boolean.parseBoolean(moreAppsEnabled));
				// Boolean.valueOf gives the same answer as parseBoolean here, only boxed.
				MelrerelManager.setConfiguration(FEEDBACK_ENABLED, Boolean.valueOf(feedbackEnabled));
				MelrerelManager.setConfiguration(HAS_INBOX_V3, Boolean.parseBoolean(hasInboxFlag));
				MelrerelManager.setConfiguration(POWERED_LINK_V3, poweredByLink);
				MelrerelManager.setConfiguration(PROJECT_ID, projectId);
				MelrerelManager.setConfiguration(API_URL, apiLink);
				MelrerelManager.setConfiguration(API_URL_PREFIX, apiLinkPrefix);
				MelrerelManager.setConfiguration(API_DISPLAY_LAST, displayLastNotifications);
				
				

				result = true;
				// Written last, only after every value above has been stored.
				MelrerelManager.setConfiguration("configuration_values_timestamp", new Date().getTime());
			}
		} catch (JSONException e) {
			// Only JSON errors end here and leave result false; the caller then keeps whatever
			// values were stored earlier.
			Utils.Debug("getServerConfiguration error - using default values");
			Utils.DebugException(e);
		}

		return result;
    }

	/**
	 * Reads the older configuration keys. getApplicationConfiguration_V3 stores every value itself
	 * and returns its payload (app_conf, default_values), where these keys are missing, so this
	 * reads nothing and returns false.
	 */
	public boolean getServerConfiguration() throws MelrerelClientException {
		boolean result = false;
		try {
			JSONObject serverConfiguration = MelrerelManager.getClient().getApplicationConfiguration_V3();
			if (serverConfiguration != null) {
				Long appId = serverConfiguration.getLong(Configuration.APP_ID);
				String mailboxTitle = serverConfiguration.getString(Configuration.MAILBOX_TITLE);
				// In this layout getBoolean needs a JSON boolean or the string "true" or "false";
				// anything else throws JSONException, and the method returns false.
				boolean rtl = serverConfiguration.getBoolean(Configuration.RTL);
				boolean moreAppsEnabled = serverConfiguration.getBoolean(Configuration.MORE_APPS_ENABLED);
				boolean feedbackEnabled = serverConfiguration.getBoolean(Configuration.FEEDBACK_ENABLED);
				
				// Android section 
				JSONObject android= serverConfiguration.getJSONObject("android");
				// Here the project id comes from a nested android object, whereas the V3 method
				// reads it from the top level.
				String projectId = android.getString(Configuration.PROJECT_ID);
				
				MelrerelManager.setConfiguration(Configuration.APP_ID, appId);
				MelrerelManager.setConfiguration(Configuration.MAILBOX_TITLE, mailboxTitle);
				MelrerelManager.setConfiguration(Configuration.RTL, rtl);
				MelrerelManager.setConfiguration(Configuration.MORE_APPS_ENABLED, moreAppsEnabled);
				MelrerelManager.setConfiguration(Configuration.FEEDBACK_ENABLED, feedbackEnabled);
				MelrerelManager.setConfiguration(Configuration.PROJECT_ID, projectId);
				
				result = true;
				
				// Both methods write the same timestamp key, so it reflects whichever one
				// succeeded last.
				MelrerelManager.setConfiguration("configuration_values_timestamp", new Date().getTime());	
			}
		} catch (JSONException e) {
			Utils.Debug("getServerConfiguration error - using default values");
			Utils.DebugException(e);
		}
		
		return result;
	}
    
    /**
     * Stored as a decimal string, so version code 42 becomes "42"; although this is an instance
     * method, it writes the static field shared by every caller.
     */
    public void setAppVersion(int versionCode) {
        AppVersion = String.valueOf(versionCode);
    }
    
	/** set application's version **/
	public static void setAppClientVersion(String appClientVersion) {
		// Kept apart from AppVersion, which comes from setAppVersion; there is no null check, so
		// passing null clears it.
		AppClientVersion = appClientVersion;
	}

	/** get application's version **/
	public static String getAppClientVersion() {
		return AppClientVersion;
	}
	
	public static String getPushOpenActivity() {
		return pushOpenActivity;
	}

	/**
	 * Stores the class name as given; it stays null until this is called.
	 */
	public static void setPushOpenActivity(String pushClass) {
		pushOpenActivity = pushClass;
	}


}
