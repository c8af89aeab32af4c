package com.melrerel;

import com.melrerel.utils.Utils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds application settings in static fields shared by the whole process; the instance methods
 * read and write the same static state.
 */
public abstract class Configuration {

	// Shared preference keys
	////////////

	public static final String MORE_APPS_ENABLED = "moreAppsEnabled";
	public static final String FEEDBACK_ENABLED = "feedbackEnabled";
	public static final String PUSH_ENABLED = "pushEnabled";
	public static final String SOUND_ENABLED = "soundEnabled";
	public static final String VIBRATE_ENABLED = "vibrateEnabled";
	public static final String MAILBOX_TITLE = "mailboxTitle";
	public static final String RTL = "RTL";
	public static final String APP_ID = "AppID";
	public static final String PROJECT_ID = "projectId";
	// ////////////////////////////////////////////////////////////////////////////////////////////
	///////////	  Members
	// //////////////////////////////////////////////////////////////////////////////////////////// 
	/**
	 * Client version is relevant to the 3rd party developer
	 */
	public static String AppClientVersion = null;
	/** Unique application key for melrerel **/
	private static String AppSDKKey = null;
	/** Unique secret key for melrerel **/
	private static String AppSecretKey = null;
	/** application version sent to the server as string **/
	protected static String AppVersion;
	/** default activity class **/
	private static String AppDefaultActivityClass = null;
	/** Indicate if inbox is enable */
	private static boolean MelrerelInboxEnable = true;
	/** inbox message timeout in milliseconds **/
	protected static long AppInboxMessageTimeout = 1000;
	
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
	 * Keys are trimmed so stray whitespace from configuration does not reach the server; null
	 * leaves the previous value in place.
	 */
	public static void SetAppSDKKey(String ss)
	{
		if (ss != null)
		{
			AppSDKKey = ss.trim();
		}
		else
		{
			Utils.Log("Invalid SetAppSDKKey" );
		}
	}
	
	public static void SetAppSecretKey(String ss)
	{
		if (ss != null)
		{
			AppSecretKey = ss.trim();
		}
		else
		{
			Utils.Log("Invalid SetAppSecretKey" );
		}
	}

	public static String GetAppVersion() {
		return AppVersion;
	}

	public static String GetAppDefaultActivityClass() {
		return AppDefaultActivityClass;
	}

	public static void SetAppDefaultActivityClass(String ss) {
		AppDefaultActivityClass = ss;
	}

	/**
	 * Inverse view of MelrerelInboxEnable; both setters change the same flag.
	 */
	public static boolean GetAppNoInbox() {
		return !MelrerelInboxEnable;
	}

	/**
	 * sets if inbox is disabled
	 * @param AppNoInbox
	 */
	public static void SetAppNoInbox(boolean AppNoInbox) {
		SetMelrerelInboxEnable(!AppNoInbox);
	}
	
	public static boolean GetMelrerelInboxEnable() {
		return MelrerelInboxEnable;
	}
	
	/**
	 * sets if inbox is enabled
	 * @param set
	 */
	public static void SetMelrerelInboxEnable(boolean set)
	{
		MelrerelInboxEnable = set;
	}
	
	public boolean getServerConfiguration() throws MelrerelClientException {
		boolean result = false;
		try 
		{
			// Every field is read before any is stored, so a missing or mistyped field throws
			// JSONException and nothing is saved, keeping earlier values.
			JSONObject serverConfiguration = MelrerelManager.getClient().getApplicationConfiguration();
			if (serverConfiguration != null)
			{
				Long appId = serverConfiguration.getLong(Configuration.APP_ID);
				String mailboxTitle = serverConfiguration.getString(Configuration.MAILBOX_TITLE);
				boolean rtl = serverConfiguration.getBoolean(Configuration.RTL);
				boolean moreAppsEnabled = serverConfiguration.getBoolean(Configuration.MORE_APPS_ENABLED);
				boolean feedbackEnabled = serverConfiguration.getBoolean(Configuration.FEEDBACK_ENABLED);
				
				// Android section 
				JSONObject android= serverConfiguration.getJSONObject("android");
				String projectId = android.getString(Configuration.PROJECT_ID);
				
				MelrerelManager.setConfiguration(Configuration.APP_ID, appId);
				MelrerelManager.setConfiguration(Configuration.MAILBOX_TITLE, mailboxTitle);
				MelrerelManager.setConfiguration(Configuration.RTL, rtl);
				MelrerelManager.setConfiguration(Configuration.MORE_APPS_ENABLED, moreAppsEnabled);
				MelrerelManager.setConfiguration(Configuration.FEEDBACK_ENABLED, feedbackEnabled);
				MelrerelManager.setConfiguration(Configuration.PROJECT_ID, projectId);
				
				result = true;
				
				// The timestamp is written only after a full successful save, so a failed fetch
				// makes timeToUpdateConfiguration ask again on the next check.
				MelrerelManager.setConfiguration("configuration_values_timestamp", new Date().getTime());	
			}
		}
		catch (JSONException e)
		{
			Utils.Debug("getServerConfiguration error - using default values");
			Utils.DebugException(e);
		}
		
		return result;
	}

	/**
	 * sets application version from the version code
	 */
	public void setAppVersion(int versionCode) {
		// Stored as the decimal string of the version code, e.g. 12 becomes "12", which is what
		// registration compares.
		AppVersion = String.valueOf(versionCode);
	}

	/** set application's version **/
	public static void setAppClientVersion(String appClientVersion) {
		Configuration.AppClientVersion = appClientVersion;
	}

	/** get application's version **/
	public static String getAppClientVersion() {
		return AppClientVersion;
	}
}
