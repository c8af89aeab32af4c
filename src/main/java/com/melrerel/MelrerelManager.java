package com.melrerel;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.RemoteViews;

import com.melrerel.connection.MelrerelClient;
import com.melrerel.exceptions.IdentifierNotFoundException;
import com.melrerel.exceptions.MelrerelClientException;
import com.melrerel.inbox.DatabaseHelper;
import com.melrerel.inbox.Message;
import com.melrerel.listeners.OnPushButton2Reciever;
import com.melrerel.listeners.OnPushButton3Reciever;
import com.melrerel.listeners.OnPushButtonReciever;
import com.melrerel.push.actions.PushActions;
import com.melrerel.utils.ObjectSerializer;
import com.melrerel.utils.Utils;
import com.melrerel.utils.resources.ResourceUtils;
import com.google.android.gcm.GCMRegistrar;
import com.j256.ormlite.android.AndroidCompiledStatement;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.stmt.Where;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class can be used to control the Melrerel SDK API.
 * 
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
@SuppressLint({ "DefaultLocale", "UseSparseArrays" })
public class MelrerelManager {

	/** Log Tag **/
	private final static String TAG = "MelrerelManager";

	/** Inbox Updated Action : Intent Filter **/
	public static final String INBOX_UPDATED = "MELREREL_INBOX_UPDATE";

	/** Inbox Updated Action : Inbox Status **/
	public static final String INBOX_STATUS = "MELREREL_INBOX_STATUS";
	
	public static final String REGISTERED_ON_MELREREL = "REGISTERED_ON_MELREREL";

	/**
	 * Layout default prefix
	 */
	public static final String LAYOUT_DEFAULT_PREFIX = "default";
	
	/**
	 * Layout Custom prefix
	 */
	public static final String LAYOUT_CUSTOM_PREFIX = "custom";
	
	/**
	 * Layout common prefix
	 */
	public static final String LAYOUT_PREFIX = "melrerel";

	/** Connection Timeout **/
	private static final int CONNECTION_TIMEOUT = 10000;

	/** Debug Flag : Enables/Disables Debug Messages **/
	private static boolean DEBUG = true;

	/** app default Activity class Name **/
	private static String pushOpenActivity = null;
	
	/** widget Activity class name **/
	private static String widgetActivity = null;
	/** Determine SDK Mode:Air or Native */
	public static boolean isAirVersion = false;
	/** SDK Context **/
	public static Context mContext;

	/** Local Resources **/
	public static Configuration melrerelConfiguration;
	private static MelrerelClient melrerelRestClient;
	static HashMap<String, Integer> layoutResources = new HashMap<String, Integer>();

	/** notificationID for clickCount **/
	private static long idFromPayload;

	/** API variables **/
	private static String prefixSecure = "https://";
	private static String prefixNonSecure = "http://";
	private static String baseUrlSuffix = "/api/v3/device";
	public static String moreAppsSuffix = "/MoreApps/";
	public static String feedbackSuffix = "/AppBoxWebClient/feedback/feedback.aspx";

	/**
	 * SDK context
	 */
	static Context mSDKContext;
	
	/**
	 * configuration object for this library
	 * (older name: melrerelConfiguration holds it, nothing sets this one)
	 */
	static Configuration mConfiguration;

	/** REST client for melrerel server **/
	// older name: setClient sets melrerelRestClient, nothing sets this one
	private static MelrerelClient client;
	/**
	 * object holding an inner API with external
	 */
	private static Melrerel mApi;

	/**
	 * The other URLs are built from baseUrl once, at class load; reassigning baseUrl later leaves
	 * url, feedbackUrl and moreAppsUrl unchanged. moreAppsUrl ends up with a double slash after
	 * the host.
	 */
	public static String baseUrl = "https://saas.service.example/";

	private static String url = baseUrl + "api/";
	public static String feedbackUrl = baseUrl + "AppBoxWebClient/feedback/feedback.aspx";
	public static String moreAppsUrl = baseUrl + "/MoreApps/";

	/** Helper **/
	private static DatabaseHelper databaseHelper;

	static boolean mReady = false;

	/* Time variables */
	public static long mOldTimeInAppT0, mOldTimeInAppT1;

	/** Created with the class, so every caller takes the same one. */
	private static final Lock cacheLock = new ReentrantLock(true);
	
    public final static String VERSION_2 = "2.3.4";
    public final static int VERSION_CODE = 31;
    
    private static Map<String, Object> additionalRegistrationFields = new HashMap<String, Object>();

	/** member variables and getter and setters for implementing custom actions*/
	protected static int activityCounter = 0;
	protected static MelrerelCustomActionsObserver customActionObserver;
	
	/**
	 * gets the custom action observer
	 * 
	 * @return current customActionObserver
	 */
	public static MelrerelCustomActionsObserver getCustomActionObserver() {
		return customActionObserver;
	}
	
	/**
	 * sets the custom action observer
	 * 
	 * @param mCustomActionObserver
	 */
	public static void setCustomActionObserver(MelrerelCustomActionsObserver mCustomActionObserver) {
		MelrerelManager.customActionObserver = mCustomActionObserver;
	}
	
	protected static void onStart(){
		Utils.Debug("MelrerelManager : onStart Before onCount=" + activityCounter);
			// Counts active activities. onStop returns the count after decrementing, so 0 means
			// none are left.
			activityCounter++;
		Utils.Debug("MelrerelManager : onStart After onCount=" + activityCounter);
	}
	
	protected static int onStop(){
		Utils.Debug("MelrerelManager : onStop Before onCount=" + activityCounter);
			activityCounter--;
		Utils.Debug("MelrerelManager : onStop After onCount=" + activityCounter);
		return activityCounter;
	}
	
	
	

	/**
	 * isDebug
	 * 
	 * @return boolean : is debug flag enabled
	 */
	public static boolean isDebug() {
		return DEBUG;
	}

	/**
	 * Holds whatever mApi was last assigned elsewhere; null until then, so callers must not assume
	 * the SDK is set up.
	 */
	public static Melrerel getApi() {
		return mApi;
	}

	/**
	 * set default activity class
	 *
	 */
	public static void setPushOpenedActivity(String clazz){
		Utils.Debug("setPushOpenedActivity called with Value: " + clazz);
		pushOpenActivity = clazz;
	}
	
	/**
	 * getPushOpen Activity Value
	 *
	 */
	public static String getPushOpenActivity(){
		Utils.Debug("getPushOpenActivity called with Value: " + pushOpenActivity);
		return pushOpenActivity;
	}
	
	/**
	 * Widget Open Action Class
	 */
	public static void setWidgetActivity(String clazz){
		Utils.Debug("setWidgetActivity called with Value: " +clazz);
		widgetActivity = clazz;
	}
	
	/**
	 * return Widget Open Action Class
	 */
	public static String getWidgetOpenActivity(){
		Utils.Debug("getWidgetOpenActivity called with Value: " + widgetActivity);
		return widgetActivity;
	}
	
	/**
	 * set Debug flag
	 * 
	 * @param debug
	 *            - new flag
	 * @return boolean : old flag
	 */
	public static boolean setDebug(boolean debug) {
		boolean oldDebug = DEBUG;
		DEBUG = debug;
		return oldDebug;
	}

	/**
	 * Database functionality
	 * @return database handler
	 */
	public static DatabaseHelper getHelper() {
		// The helper is created once from the current context and then reused.
		if (databaseHelper == null) {
			databaseHelper = OpenHelperManager.getHelper(
					mContext, DatabaseHelper.class);
		}

		return databaseHelper;
	}
	
	/**
	 * get SenderId
	 * @return String: senderId
	 */
	public static String getSenderId() {
		String senderId = null;
		
		if (getSharedPreferences()!= null){
			// Returns "" when the key is missing, and null only when no context is available.
			senderId = getSharedPreferences().getString("google_pid", "");
		}
		Utils.Debug("DEBUG - getSenderId1 = " + senderId);
		return senderId;
	}

	/**
	 * Getter for project id from server
	 * @return project id
	 */
	public static String getSenderId(Context context) {
		
		String senderId = getSharedPreferences(context).getString("google_pid", "");
		Utils.Debug("DEBUG - getSenderId2 = " + senderId);
		return senderId;
	}
	
	
	/**
	 * Gets the Shared Preferences.
	 * 
	 * @param context
	 *            Application context
	 * @return SharedPreferences
	 */
	public static SharedPreferences getSharedPreferences(Context context) {
		// Passing a context here also replaces the shared static context used by every other
		// method.
		mContext = context;
		SharedPreferences cache = null;
		// A fair lock that serializes the preference lookup. It is released in finally even when
		// the lookup throws.
		cacheLock.lock();
		try {
			if (mContext == null) {
				Utils.Error("Melrerel Cache Loading Error : ApplicationContext Missing/Null");
				cache = null;
			} else {
				cache = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
			}
		} catch (Exception e) {
			cache = null;
		} finally {
			cacheLock.unlock();
		}
		return cache;
	}
	
	/**
	 * get SharsedPref 
	 * @return SharedPreferences
	 */
	public static SharedPreferences getSharedPreferences() {
		SharedPreferences cache = null;
		cacheLock.lock();
		try {
			if (mContext == null) {
				Utils.Error("Melrerel Cache Loading Error : ApplicationContext Missing/Null");
				cache = null;
			} else {
				cache = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
			}
		} catch (Exception e) {
			Utils.Error("Melrerel Cache Loading Error : " + e.getMessage());
			cache = null;
		} finally {
			cacheLock.unlock();
		}
		return cache;
	}

	/**
	 * Gets the Application context
	 * 
	 * @return Context Application context
	 */
	public static Context getContext() {
		return mContext;
	}

	/**
	 * create URL for Feedback POST
	 * 
	 * @return String Full Feedback URL
	 */
	public static String getFeedbackUrl() {
		// The dereferences here throw if getSharedPreferences returns null because no context is
		// set.
		String feedbackPrefix = getSharedPreferences().getString("url_prefix",
				getPrefixNonSecure());
		String feedbackBase = getSharedPreferences().getString("api_link",
				GetUrl());
		// Strips the device API suffix from the base URL so the feedback path is appended to the
		// host. For example, "host/api/v3/device" becomes
		// "host/AppBoxWebClient/feedback/feedback.aspx".
		if (feedbackBase.endsWith(baseUrlSuffix)) {
			int suffixLocation = feedbackBase.indexOf(baseUrlSuffix);
			feedbackBase = feedbackBase.substring(0, suffixLocation);
		}
		return feedbackPrefix + feedbackBase + feedbackSuffix;
	}

	/**
	 * create URL for More Apps GET
	 * 
	 * @return String Full MoreApps URL
	 */
	public static String getMoreAppsUrl() {
		return getSharedPreferences().getString("url_prefix", getPrefixNonSecure()) + GetUrl() + moreAppsSuffix;
	}

	/**
	 * gets App Inbox Message Time out
	 * 
	 * @return Long App Inbox Message Time out
	 */
	public static long getAppInboxMessageTimeout() {
		return Configuration.GetAppInboxMessageTimeout();
	}

	/**
	 * gets MelrerelSDK ClientKey
	 * 
	 * @return String MelrerelSDK ClientKey
	 */
	public static String getAppSDKId() {
		return Configuration.GetAppSDKKey();
	}

	/**
	 * gets version of application
	 * 
	 * @return String version of application
	 */
	public static String getAppVersion() {
		return Configuration.GetAppVersion();
	}

	/**
	 * gets version of MelrerelClient
	 * 
	 * @return String version of MelrerelSDK
	 */
	public static String getAppClientVersion() {
		return Configuration.getAppClientVersion();

	}
	
	/**
	 * get inbox_list_item_view resource id
	 * 
	 * @return int inbox_list_item_view resource id
	 */
	public static int getInboxListItemView() {
		return getResourceId("inbox_list_item_view");
	}

	/**
	 * utility method for sending notification to application
	 * @param title
	 * @param description
	 * @param soundResource
	 * @param intent
	 */
	@SuppressLint("DefaultLocale")
	public static void SendNotification(long id, String title, String tickerText, String description, String soundResource, Intent intent) {
		//////NotificaitonManager
		NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification;
		// The icon comes from the resource table; if "icon" cannot be resolved getResourceId
		// returns null and unboxing it to int throws.
		int icon = getResourceId("icon");
		
		long when = System.currentTimeMillis();
		String notificationTicker = tickerText;
		// Falls back to the body text so the status bar ticker is never empty when no ticker is
		// given.
		if (notificationTicker == null) {
			notificationTicker = description;
		}
		notification = new Notification(icon, notificationTicker, when);

		Context ctx = mContext.getApplicationContext();
		
		// For notification to be unique
		intent.setAction(Long.toString(System.currentTimeMillis()));
		intent.putExtra("OPENED_FROM_NOTIFICATION", true);
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		notification.setLatestEventInfo(ctx, title, description, contentIntent);

		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		
		if (MelrerelManager.isSoundEnabled() && soundResource != null)
		{
			soundResource = soundResource.toLowerCase();
			if (soundResource.contains(".")) // if file contains extension
			{
				soundResource = soundResource.substring(0, soundResource.lastIndexOf('.')).toLowerCase();
			}
			Uri path = Uri.parse("android.resource://" + MelrerelManager.getContext().getPackageName() + "/raw/" + soundResource);
			notification.sound = path;
		}
		if (MelrerelManager.isVibrateEnabled())
		{
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}
		// The long id is truncated to int; two ids that differ only above the low 32 bits replace
		// each other's notification.
		notificationManager.notify((int) id, notification);
	}

	protected static void ParseExtraFields(Bundle bundle) {
		if (bundle != null) {
			Utils.Debug("Yay, Got Bundle : " + bundle.toString()
					+ ",HashCode = " + bundle.hashCode());
			StringBuilder out = new StringBuilder("");
			Set<String> keys = bundle.keySet();
			for (String key : keys) {
				Object value = bundle.get(key);
				// A null extra value throws here before any key is handled.
				out.append(key + " " + value.toString() + "\n");
				if (key.equals("OPENED_FROM_NOTIFICATION")) {
					Utils.Debug("Application Opened from PushNotification");
				}
				if (key.equals("collapse_key")) {
					// The collapse key is parsed as the numeric message ID. A non-numeric value
					// throws NumberFormatException.
					Long id = Long.parseLong(value.toString());
					Utils.Debug("Application Opened from PushNotification, Reporting PushOpenId ="
							+ id);
					reportDevicePushOpen(id);
				}
				// The apx_* keys are matched without regard to case, and each one that is present
				// triggers its action. Several actions can fire for the same bundle.
				if (key.equalsIgnoreCase("apx_vc")) {
					PushActions.openActivityFromPush(key, value.toString());
				}
				if (key.equalsIgnoreCase("apx_aid")) {
					PushActions.openPlayStorPageFromPush(key, value.toString());
				}
				if (key.equalsIgnoreCase("apx_dpl")) {
					PushActions.openDeepLinkFromPush(key, value.toString());
				}
				if (key.equalsIgnoreCase("apx_url")) {
					PushActions.openURLFromPush(key, value.toString());
				}
			}

		} else {
			Utils.Debug("No Bundle Extra Fields in this Method");
		}

	}

	/**
	 * creates Image Icon for Notification
	 * 
	 * @param remoteViews RemoteViews
	 * @param iconLink String, Image Link
	 */
	public static void createIconImageForNotification(RemoteViews remoteViews,
			String iconLink) {

		// Clears the previous image first, then shows the downloaded bitmap or falls back to the
		// "icon" resource.
		remoteViews.setImageViewUri(MelrerelManager.getResourceId("push_icon"),
				Uri.parse(""));
		Bitmap bitmap = Utils.getImageBitmap(iconLink);
		if (bitmap != null) {
			remoteViews.setImageViewBitmap(
					MelrerelManager.getResourceId("push_icon"), bitmap);
		} else {
			remoteViews.setImageViewResource(
					MelrerelManager.getResourceId("push_icon"),
					MelrerelManager.getResourceId("icon"));
		}

	}

	/**
	 * gets getAppSecretKey from configuration
	 * 
	 * @return String MelrerelSDK SecretKey
	 */
	@SuppressLint("DefaultLocale")
	public static String getmAppSecret() {
		return Configuration.GetAppSecretKey();
	}

	/**
	 * gets the server address from the properties file
	 * 
	 * @return String MelrerelSDK Url
	 */
	public static String GetUrl() {
		return getURLFromPropFile();
	}

	/**
	 * gets the non secure API URL
	 * 
	 * @return String UrlNonSecure
	 */
	public static String GetUrlNonSecure() {
		return getPrefixNonSecure() + getURLFromPropFile() + getBaseUrlSuffix();
	}

	/**
	 * gets getServerApplicationConfiguration
	 */
	public static boolean getServerApplicationConfiguration_V3()
			throws MelrerelClientException {
		return melrerelConfiguration.getServerConfiguration_V3();
	}

	/**
	 * get server default configuration
	 * @return 
	 * @throws MelrerelClientException 
	 */
	public static boolean getServerApplicationConfiguration() throws MelrerelClientException {
		return melrerelConfiguration.getServerConfiguration();
	}

	/**
	 * configuration setter
	 * @param key
	 * @param value
	 * @return true on success, otherwise failed
	 */
	public static boolean setConfiguration(String key, Object value) {
		boolean result = true;

		// Set SharedPreferences
		SharedPreferences prefs = getSharedPreferences();
		if (prefs == null) {
			return false;
		}
		SharedPreferences.Editor editor = prefs.edit();
		// Only String, Boolean, Integer, Long, Float and ArrayList values are stored. Any other
		// type is rejected and nothing is committed.
		if (value instanceof String) {
			editor.putString(key, (String) value);
		} else if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		} else if (value instanceof Long) {
			editor.putLong(key, (Long) value);
		} else if (value instanceof Float) {
			editor.putFloat(key, (Float) value);
		}		
		else if (value instanceof ArrayList<?>) {
			try {			
  			// An ArrayList is stored as a serialized string under the same key.
  			String stringValue = ObjectSerializer.serialize((ArrayList<?>)value);  																
  			editor.putString(key, stringValue);				
			} catch (IOException e) {
			Utils.Error("Failed saving ArrayList in setConfiguration");  				
  			result = false;
			}
		} 
		else {
			result = false;
		}

		if (result) {
			Utils.Debug("Success saving in Configuration, Key = " + key
					+ ", Value =" + value.toString());
			// Changes are written synchronously, so the result reflects whether the commit
			// succeeded.
			result = editor.commit();
		} else {
			// value.toString() throws when value is null, because null matches none of the type
			// checks.
			Utils.Error("Error saving in Configuration, Key = " + key
					+ ", Value =" + value.toString());
		}

		return result;
	}

	/**
	 * removes a cached Configuration from the SharedPreferences
	 * 
	 * @param key
	 *            : key of configuration to remove
	 * 
	 * @return boolean : Result
	 */
	public static boolean removeConfiguration(String key) {

		SharedPreferences prefs = getSharedPreferences();
		if (prefs == null) {
			return false;
		}
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(key);

		return editor.commit();
	}

	/**
	 * gets last loaded API URL
	 * 
	 * @return String : API, EMPTY STRING on Error
	 */
	public static String getClientApiURL() {

		return getSharedPreferences().getString("api_link", "");
	}

	/**
	 * gets last loaded Unix Time
	 * 
	 * @return long : Unix Time, zero on Error
	 */
	public static long getUnixTime() {

		return getSharedPreferences().getLong("unix_time", 0);
	}

	/**
	 * gets last loaded last n Notifications configuration
	 * 
	 * @return long : NotificationLastn
	 */
	public static Long getNumOfPushNotificationsToDisplay() {

		// -1 means no value has been stored yet.
		return getSharedPreferences().getLong("display_last", -1);
	}
	
	public static int getCoppaShown() {
		
		return getSharedPreferences().getInt("coppa_shown", 0);
	}

	/**
	 * gets AppId
	 * 
	 * @return long : appId Normal : 0
	 */
	public static Long getAppId() {

		return getSharedPreferences().getLong("id", 0);
	}

	/**
	 * gets InboxTitle
	 * 
	 * @return String : last loaded InboxTitle
	 */
	public static String getInboxTitle() {

		return getSharedPreferences().getString("mailboxTitle", "");
	}

	/**
	 * gets whether Feedback is Enabled
	 * 
	 * @return boolean : Is Feedback Enabled
	 */
	public static boolean isFeedbackEnabled() {

		return getSharedPreferences().getBoolean("feedback", false);
	}

	/**
	 * gets whether MoreApps is Enabled
	 * 
	 * @return boolean : Is MoreApps Enabled
	 */
	public static boolean isMoreAppsEnabled() {

		return getSharedPreferences().getBoolean("moreApps", false);
	}
	
	/**
	 * gets custom field Long value
	 * 
	 * @param aFieldName : String, Field Name
	 * 
	 * @return long : or Long.MIN_VALUE if Error 
	 */
	public static long getCustomFieldLong(String aFieldName) {
		
		try {
			// A sentinel minimum value is returned when the key is absent or holds a different
			// type.
			return getSharedPreferences().getLong(aFieldName, Long.MIN_VALUE);
		} catch (Exception e) {
			Utils.Error("getCustomFieldLong: " + e.getMessage());
			return Long.MIN_VALUE;
		}
	}
	
	/**
	 * gets custom field Float value
	 * 
	 * @param aFieldName : String, Field Name
	 * 
	 * @return float : or Float.MIN_VALUE if Error 
	 */
	public static float getCustomFieldFloat(String aFieldName) {
		
		try {
			return getSharedPreferences().getFloat(aFieldName, Float.MIN_VALUE);
		} catch (Exception e) {
			Utils.Error("getCustomFieldFloat: " + e.getMessage());
			return Float.MIN_VALUE;
		}
	}
	
	/**
	 * gets custom field Int value
	 * 
	 * @param aFieldName : String, Field Name
	 * 
	 * @return int : or Integer.MIN_VALUE if Error 
	 */
	public static int getCustomFieldInt(String aFieldName) {
		
		try {
			return getSharedPreferences().getInt(aFieldName, Integer.MIN_VALUE);
		} catch (Exception e) {
			Utils.Error("getCustomFieldInt: " + e.getMessage());
			return Integer.MIN_VALUE;
		}
	}
	
	/**
	 * gets custom field String value
	 * 
	 * @param aFieldName : String, Field Name
	 * 
	 * @return String : or EMPTY_STRING if Error 
	 */
	public static String getCustomFieldString(String aFieldName) {
		
		try {
			return getSharedPreferences().getString(aFieldName, "");
		} catch (Exception e) {
			Utils.Error("getCustomFieldString: " + e.getMessage());
			return "";
		}
	}
	
	
	// NEW VERSION 3 METHODS
	
	/**
	 * gets AppId
	 * 
	 * @return long : appId Normal : 0
	 */
	public static Long getAppId_V3() {

		return getSharedPreferences().getLong("id", 0);
	}

	/**
	 * gets InboxTitle
	 * 
	 * @return String : last loaded InboxTitle
	 */
	public static String getInboxTitle_V3() {

		return getSharedPreferences().getString("mailboxTitle", "");
	}

	/**
	 * gets whether Feedback is Enabled
	 * 
	 * @return boolean : Is Feedback Enabled
	 */
	public static boolean isFeedbackEnabled_V3() {

		return getSharedPreferences().getBoolean("feedback", false);
	}

	/**
	 * gets whether MoreApps is Enabled
	 * 
	 * @return boolean : Is MoreApps Enabled
	 */
	public static boolean isMoreAppsEnabled_V3() {

		return getSharedPreferences().getBoolean("moreApps", false);
	}
	

	
	/**
	 * get the Last Message ID
	 * 
	 * @return String : Last Message ID or "0" if error
	 */
	public static String getLastMessageID_V3() {

		Utils.Debug("latestMessageID = "
				+ getSharedPreferences().getString("latestMessageID", "0"));
		return getSharedPreferences().getString("latestMessageID", "0");
	}

	
	
	/**
	 * gets App UDID Hashed store in cache if changed from server
	 * 
	 * @return String: App UDID Hashed store in cache if changed from server
	 */
	public static String getAppUDIDHashed() {
		return getSharedPreferences().getString("UDIDHashed", "");
	}
	
	
	/**
	 * gets device id : returns the Android ID or an empty string
	 * 
	 * @return String : device id
	 */
	public static String getDeviceID() {
		// A null Android ID is turned into "" so comparisons with it never hit null.
		String androidId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		if (androidId == null) {
			androidId = "";
		}
		return androidId;
	}
	
	/*
	 * State variables
	 */

	/**
	 * set Ready flag
	 * 
	 * @param result
	 *            - new flag
	 */
	public static void setReady(Boolean result) {
		mReady = result;
	}

	public static void setTimeInAppT0() {
		setTimeInApp("TimeInAppT0");
		Utils.Debug("Set start time to "
				+ getSharedPreferences().getLong("TimeInAppT0", 0));
	}

	public static void setTimeInAppT1() {
		setTimeInApp("TimeInAppT1");
		Utils.Debug("Set stop time to "
				+ getSharedPreferences().getLong("TimeInAppT1", 0));
	}

	/**
	 * This method sets the TimeInApp key with the current time
	 */
	public static void setTimeInApp(String key) {
		setConfiguration(key, new Date().getTime());
	}

	/**
	 * This method loads the old TimeInApp time stamps from cache.
	 */
	public static void getOldTimeInApp() {
		mOldTimeInAppT0 = getSharedPreferences().getLong("TimeInAppT0", 0);
		mOldTimeInAppT1 = getSharedPreferences().getLong("TimeInAppT1", 0);

		Utils.Debug("loaded t0 = " + mOldTimeInAppT0 + ", t1 = "
				+ mOldTimeInAppT1);

	}

	/**
	 * getAppName
	 * @return String: App Name
	 */
	public static String getAppName() {
		String name;
		try{
			name = getContext().getResources()
			.getString(getResourceId("app_name"));
		}catch(NullPointerException e){
			Log.e(TAG,e.getMessage());
			return null;
		}
		
		return name;
	}

	/**
	 * getLayoutIds
	 * @return boolean: is Layout Exists
	 */
	public static boolean getLayoutIds(){
		return ResourceUtils.getLayoutIds();
	}

	/**
	 * search for a resource in layout - does not require default resources
	 * @param suffix
	 * @param defType
	 * @return
	 */
	private static int getSimpleIdentifier(String suffix, String defType)
			throws IdentifierNotFoundException {
		int result;
		Resources resources = getContext().getResources();
		// The name is used unprefixed and must exist in the host package; 0 from getIdentifier
		// means absent.
		result = resources.getIdentifier(suffix, defType, getContext().getPackageName());
		if (result == 0)
		{
			throw new IdentifierNotFoundException("Identifier not found", defType, suffix);
		}
		
		layoutResources.put(suffix, result);
		
		return result;
	}

	/**
	 * get identifier - using default resources names
	 * @param suffix
	 * @param defType
	 * @return
	 * @throws IdentifierNotFoundException
	 */
	private static int getIdentifier(String suffix, String defType) throws IdentifierNotFoundException {
		
		int result = 0;
		String defaultString;
		String customString;

		// Example: suffix "inbox_layout" gives "melrerel_default_inbox_layout" and
		// "melrerel_custom_inbox_layout".
		defaultString = MelrerelManager.LAYOUT_PREFIX + "_" + MelrerelManager.LAYOUT_DEFAULT_PREFIX + "_" + suffix;
		customString = MelrerelManager.LAYOUT_PREFIX + "_" + MelrerelManager.LAYOUT_CUSTOM_PREFIX + "_" + suffix;

		Resources resources = getContext().getResources();

		// The custom name is tried first so a host app overrides the SDK default by defining the
		// custom resource.
		result = resources.getIdentifier(customString, defType, getContext().getPackageName());
		if (result == 0) {
			result = resources.getIdentifier(defaultString, defType, getContext().getPackageName());
		}
		if (result == 0)
		{
			throw new IdentifierNotFoundException("Identifier not found", defType, suffix);
		}
		
		// The cache is keyed by the bare suffix, not the full resource name, so getResourceId must
		// be called with the suffix.
		layoutResources.put(suffix, result);
		
		return result;
	}
	
	

	/**
	 * get resource id
	 * @return Integer : Resource ID
	 */
	public static Integer getResourceId(String key) {		
		return ResourceUtils.getResourceId(key);
	}

	/**
	 * reregister device with server if there are changes in values
	 * @return boolean: Success / Failure
	 */
	public static boolean reRegisterDevice() throws MelrerelClientException {
		boolean result = true;
		
		//Check if there's a need to re-register the device
		//Obtain various data from current cache and compare with current values to determine if registration is needed
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		TimeZone timezone = TimeZone.getDefault();
		Locale locale = Locale.getDefault();
		
		
		SharedPreferences pref = getSharedPreferences();
		//check if registered at all
		if(pref.getBoolean(REGISTERED_ON_MELREREL, false)){
			//Get values
			String key = pref.getString("registration_values_key", "");
			String pt = pref.getString("registration_values_pt", "");
			String apv = pref.getString("registration_values_apv", "");
			String apcv = pref.getString("registration_values_apcv", "");
			String ht = pref.getString("registration_values_ht", "");
			String onm = pref.getString("registration_values_onm", "");
			Integer onu = pref.getInt("registration_values_onu", 0);
			String cl = pref.getString("registration_values_cl", "");
			String tzn = pref.getString("registration_values_tzn", "");
			Integer tzs = pref.getInt("registration_values_tzs", 0);
			
			String platform = pref.getString("registration_values_platform", "");
			String resolution = pref.getString("registration_values_resolution", "");
			Integer density = pref.getInt("registration_values_density", 0);
			boolean isPushEnabled = pref.getBoolean("registration_values_doPush", true);
			boolean isSoundEnabled = pref.getBoolean("registration_values_doSound", true);
			boolean isVibrateEnabled = pref.getBoolean("registration_values_doVib", true);
			
			String regId = GCMRegistrar.getRegistrationId(getContext());
			
			// The resolution is compared as "widthxheight", for example "1080x1920".
			String newResolution = metrics.widthPixels + "x" + metrics.heightPixels;
			
			long lastRegistrationTime = getSharedPreferences().getLong("registration_values_timestamp", 0);
			long lastFilesUpdateTime = 0L;
			
			//Determine whether any of the files in the app package were changed (in that case we want it to be re-registered)
			//do so only if have a file timestamp to compare to
			PackageManager pm = getContext().getPackageManager();
			try{
				ApplicationInfo appInfo = pm.getApplicationInfo(getContext().getPackageName(), 0);
				String appFile = appInfo.sourceDir;
				lastFilesUpdateTime = new File(appFile).lastModified(); //Epoc Time
			} catch (PackageManager.NameNotFoundException e){
				Utils.Debug("reRegisterDevice error: failed to get package file timestamp, hence re-registration will occour");
				Utils.DebugException(e);
				// Zeroing the timestamp forces the re-registration branch below when the package
				// file cannot be found.
				lastRegistrationTime = 0L;
			}
						
			// Re-registration happens when no registration timestamp is stored, when the package
			// file is newer than the last registration, or when any cached registration value
			// differs from the current one. All of them are ORed together, so one mismatch is
			// enough.
			if(lastRegistrationTime == 0L || lastFilesUpdateTime > lastRegistrationTime	|| !key.equals(getDeviceID())
				|| !pt.equals(regId) || !apv.equals(getAppVersion()) || !apcv.equals(getAppClientVersion())
				|| !ht.equals(Build.MODEL) || !onm.equals(Build.VERSION.RELEASE) || (Build.VERSION.SDK_INT != onu.intValue())
				|| !cl.equals(locale.toString())|| !tzn.equals(timezone.getID()) || ((timezone.getOffset(System.currentTimeMillis()) / 1000) != tzs.intValue())
				|| !("Android".equals(platform)) || !newResolution.equals(resolution) || metrics.densityDpi != density.intValue()
				|| isPushEnabled != isPushEnabled() || isSoundEnabled != isSoundEnabled() || isVibrateEnabled != isVibrateEnabled()){
				result = false;
				Utils.Debug("reRegisterDevice due to change in registration values or update of installation files");
				
				//turn re-registration on only if already registered
				if (MelrerelManager.getClient() != null){
					result = MelrerelManager.getClient().registerDevice_V3(regId);			
				}
			}
			
		}
		return result;
	}
	
	/**
	 * indicate time to update Configuration
	 * 
	 * @return boolean, the last time we updated Configuration is longer than 3 days
	 * 
	 */
	public static boolean timeToUpdateConfiguration() {
		boolean timeToUpdate = false;
		long now = new Date().getTime();
		long lastConfigurationUpdate = getSharedPreferences().getLong("configuration_values_timestamp", 0);
		Utils.Debug("lastConfigurationUpdate : " + lastConfigurationUpdate + " , now : " + now + " , Diff : " + (now - lastConfigurationUpdate));
		// 259200000 ms is 3 days (3 × 24 × 3600 × 1000). A missing timestamp (0) always triggers
		// an update.
		if (now - lastConfigurationUpdate > 259200000L){
			timeToUpdate = true;
		}
		return timeToUpdate;
		
	}
	
	public static MelrerelClient getClient() throws MelrerelClientException {
		if (melrerelRestClient == null) {
			melrerelRestClient = new MelrerelClient();
		}
		return melrerelRestClient;
	}
	
	public static void setClient(MelrerelClient client) {
		melrerelRestClient = client;
	}

	public static int getConnectionTimeout() {
		return CONNECTION_TIMEOUT;
	}
	
	private static final int MESSAGE_LOAD_TRY_NUMBER = 100;
	private static final int MESSAGE_LOAD_TRY_WAIT = 10;
	
	/**
	 * number of try attempts for loading messages
	 * @return
	 */
	public static int getMessageLoadTries() {
		return MESSAGE_LOAD_TRY_NUMBER;
	}
	
	/**
	 * Wait time before trying to get messages again
	 * @return
	 */
	public static int getMessageLoadWait() {
		return MESSAGE_LOAD_TRY_WAIT;
	}

	
	public static boolean isPushEnabled() {
		return getSharedPreferences().getBoolean("pushEnabled", true);
	}

	/**
	 * whether sound is enabled or not
	 * @return
	 */
	public static boolean isSoundEnabled() {
		return getSharedPreferences().getBoolean("soundEnabled", true);
	}

	/**
	 * whether vibrate is enabled or not
	 * @return
	 */
	public static boolean isVibrateEnabled() {
		return getSharedPreferences().getBoolean("vibrateEnabled", true);
	}

	/**
	 * enables push functionality of melrerel library
	 * @param value (TRUE: for enable, FALSE: otherwise)
	 */
	public void SetPushEnabled(boolean value) {
		setConfiguration("pushEnabled", value);
	}

	/**
	 * sets if sound is enabled
	 * @param value - (TRUE: for enable, FALSE: otherwise)
	 */
	public void SetSoundEnabled(boolean value) {
		setConfiguration("soundEnabled", value);
	}

	/**
	 * sets if vibrate is enabled
	 * @param value - (TRUE: for enable, FALSE: otherwise)
	 */
	public void SetVibrateEnabled(boolean value) {
		setConfiguration("vibrateEnabled", value);
	}
	
	// New Version 3 Methods
	
	/**
	 * gets whether Push is Enabled
	 * 
	 * @return boolean : Is push Enabled
	 */
	public static boolean isPushEnabled_V3() {
		return getSharedPreferences().getBoolean("push", true);
	}

	/**
	 * gets whether Sound is Enabled
	 * 
	 * @return boolean : Is sound Enabled
	 */
	public static boolean isSoundEnabled_V3() {
		return getSharedPreferences().getBoolean("sound", true);
	}

	/**
	 * gets whether Vibrator is Enabled
	 * 
	 * @return boolean : Is vibrator Enabled
	 */
	public static boolean isVibrateEnabled_V3() {
		return getSharedPreferences().getBoolean("vibrate", true);
	}
	
	
	public void SetPushEnabled_V3(boolean value) {
		setConfiguration("push", value);
	}

	public void SetSoundEnabled_V3(boolean value) {
		setConfiguration("sound", value);
	}

	public void SetVibrateEnabled_V3(boolean value) {
		setConfiguration("vibrate", value);
	}
	
	/**
	 * reportApplicationActive , Sets the TimeStamp T0 , calculate time from prev TimeStamp T1
	 * @return boolean : is Success
	 */
	public static boolean reportApplicationActive_V3() throws MelrerelClientException {
		
		boolean result = false;
		
		// The old timestamps must be loaded before setTimeInAppT0 overwrites T0. Otherwise the
		// difference would use the current time.
		getOldTimeInApp();

		//Set current activate time stamp
		setTimeInAppT0();

		//Calculate Time In App: stop - start of the last session
		long timeInApp = mOldTimeInAppT1 - mOldTimeInAppT0;

		Utils.Debug("Calculated time in app from : mOldTimeInAppT1 = " + mOldTimeInAppT1
				+ ", mOldTimeInAppT0 = " + mOldTimeInAppT0 + ", timeInApp = " + timeInApp);

		// A missing timestamp (0) or a negative difference is reported as zero time in app. For
		// example, T0 = 8000 and T1 = 5000 gives -3000, which is reported as 0.
		if ((mOldTimeInAppT1 == 0) || (mOldTimeInAppT0 == 0) || (timeInApp < 0)) {
			timeInApp = 0;
		}

		//Send to server
		result = MelrerelManager.getClient().reportApplicationActive_V3(timeInApp);

		Utils.Log("Activation Proccess Complete,Melrerel iseady = "
				+ String.valueOf(result));
		
		setReady(result);

		return result;
	}

	public static boolean reportApplicationActive() throws MelrerelClientException
	{
		boolean result = false;
		
		// Order matters: the previous start and stop times must be read before setTimeInAppT0
		// overwrites the start time.
		getOldTimeInApp(); // Load times from configuration
		    	
		// record the new start time
		setTimeInAppT0();
		
		// Example: start 1,000,000 and stop 1,090,000 give 90,000 ms for the previous session.
		long timeInApp = mOldTimeInAppT1 - mOldTimeInAppT0; // stop - start = time spent in the last session
		
		Utils.Debug("Calculated time in app from : mOldTimeInAppT1 = " + mOldTimeInAppT1 + ", mOldTimeInAppT0 = " 
				+ mOldTimeInAppT0 + ", timeInApp = " + timeInApp);
		
		// No earlier start or stop, or a stop older than the start, meaning the last session ended
		// without a stop record, reports 0 instead of a bogus or negative duration.
		if (mOldTimeInAppT1 == 0 || mOldTimeInAppT0 == 0 || timeInApp < 0)
		{
			timeInApp = 0;
		}
		
		result = getClient().reportApplicationActive(timeInApp);
		
		return result;
	}
	
	
	
	public static Context getmContext() {
		return mContext;
	}
	
	public static void setmContext(Context mContext) {
		MelrerelManager.mContext = mContext;
	}

	private static void reportDevicePushOpen(final long messageId) {
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				// Execute in background
					try {
						// Runs off the main thread. Failures are only logged and never retried.
						Utils.Debug("Application Opened from PushNotification, doInBackground PushOpenID =" + messageId);
						MelrerelManager.getClient().reportDevicePushOpen_V3(messageId);
					} catch (MelrerelClientException e) {
						Utils.Debug("reportDevicePushOpen: error reporting message "
								+ messageId);
						Utils.DebugException(e);
					} catch (JSONException e) {
						Utils.Debug("reportDevicePushOpen: error reporting message "
								+ messageId);
						Utils.DebugException(e);
					}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
			}
		};
		task.execute();
	}

	public static long getIdFromPayload() {
		return idFromPayload;
	}

	public static void setIdFromPayload(long idFromPayload) {
		MelrerelManager.idFromPayload = idFromPayload;
	}

	public static String getPrefixSecure() {
		return prefixSecure;
	}

	public static String getPrefixNonSecure() {
		return prefixNonSecure;
	}

	public static String getBaseUrlSuffix() {
		return baseUrlSuffix;
	}
	
	public static Cursor getCachedMessages(){
        DatabaseHelper helper = getHelper();               
        Cursor cursor = null;
        // Create new query 
        QueryBuilder<Message, Long> qb = helper.getMessageDao().queryBuilder();
       
        // The stored server-to-device offset is added in milliseconds to estimate the server's
        // current time. A value of 0 leaves the device time unchanged.
        long diff = getSharedPreferences().getLong("SERVER_DEVICE_TIME_DIFF", 0);
        Date serverNow = new Date();
        if (diff != 0) {
        	serverNow = new Date(serverNow.getTime() + diff);
        }
        
        try {                                
                Where<Message, Long> where = qb.where();
        
            // skip deleted messages, newest first
            where.ne("deleted",true);
            qb.orderBy("post_date", false);
                
                
            PreparedQuery<Message> query;
                        
                try {

                        query = qb.prepare();

                        // The cursor is taken straight from the compiled statement, so it is never
                        // closed here; the caller owns it and must close it. It is null when the
                        // query fails to prepare or compile.
                        AndroidCompiledStatement cs = (AndroidCompiledStatement) query.compile(helper.getConnectionSource().getReadOnlyConnection(),StatementBuilder.StatementType.SELECT);
                        cursor = cs.getCursor();
                        
                        Utils.Debug("getCachedMessages : cursor.getCount() " + cursor.getCount());

                } catch (SQLException e) {
                        Utils.DebugException(e);
                }

        } catch (SQLException e) {
                Utils.Debug("Inbox messages query problem - bad SQL query");
                Utils.DebugException(e);
        }
              
     return cursor;
 }

	public static boolean isInboxEnabled() {
		return getSharedPreferences().getBoolean("inboxEnabled", false);
	}

	public static boolean isCustomInboxEnabled() {
		// Only the string "1", in any case, enables the custom inbox.
		return getSharedPreferences().getString("customInbox", "0")
				.equalsIgnoreCase("1") ? true : false;
	}

	public static HashMap<Long, Message> getMessages(String LastID) {
		
		Utils.Debug("getMessages("
				+ LastID +") Called , last_id from cache is "
				+ getLastMessageID_V3());

		HashMap<Long, Message> cachedMessages = new HashMap<Long, Message>();
		Cursor cursor =  getCachedMessages();
		// This needs the cursor from getCachedMessages, and that is null when the query failed, so
		// a query failure surfaces here as an exception.
		cursor.moveToFirst();
		
		while (cursor.isAfterLast() == false) {
	        long messageId = cursor.getLong(cursor.getColumnIndex("_id"));
	
	        Message message = null;
			try {
				message = getHelper().getMessageDao().queryForId(messageId);
			} catch (SQLException e) {
				e.printStackTrace();
			} 
	
			if (message!=null){
				cachedMessages.put(messageId, message);
			}

	        cursor.moveToNext();
		 }
		cursor.close();

		HashMap<Long, Message> messages = null;
		int newMessages = 0;
		long last_message_new = -1;
		long cached_last_message_id = -1;
		int failed = 0;

		try {

			//Define last_id to ask for
			String lastId = LastID;
			
			// An empty last ID means there is no cached message, so "0" asks the server for every
			// message.
			if(LastID.equalsIgnoreCase("")){ // we have no cached message
				lastId = "0"; // get all messages from server
			} 
			
			// Get all messages after lastId
			messages = MelrerelManager.getClient().getDeviceMessages_V3(lastId);

			if (messages != null && messages.size() > 0) {

				ArrayList<Long> keyList = new ArrayList<Long>();

				for (Message message : messages.values()) {
					try {						
						keyList.add(message.getId());

						boolean isIDExists = getHelper().getMessageDao().idExists(
								message.getId());

						if (isIDExists) {
							Utils.Debug("message exists in the SQL server. ID="
									+ message.getId());

							Message msgFromDB = getHelper()
									.getMessageDao()
									.queryForId(message.getId());

							if (msgFromDB.isRead()) {
								Utils.Debug("Message was read = "
										+ message.getId());

								// a read message is only replaced by a newer version
								if (msgFromDB.getPostDate().compareTo(
										message.getPostDate()) < 0) {
									getHelper().getMessageDao().update(message);

									Utils.Debug("Success to update a newer version of existing message in the SQL server. ID="
											+ message.getId());
								} else {
									Utils.Debug("Will not update a newer version of existing message in the SQL server. ID="
											+ message.getId());
								}
							} else {
								Utils.Debug("Message was not read = "
										+ message.getId());

								getHelper().getMessageDao().update(message);
								Utils.Debug("Success to update existing message in the SQL server. ID="
										+ message.getId());
							}
						} else {
							Utils.Debug("message doesnt exists in the SQL server. ID="
									+ message.getId());

							getHelper().getMessageDao().create(message);
							Utils.Debug("Success to create new message in the SQL server. ID="
									+ message.getId());
						}
					} catch (Exception e) {
						failed++;
						Utils.Debug("Failed to create new message in the SQL server. ID="
								+ message.getId() + ",Message : " + e.getMessage());
					}
				}
				newMessages = messages.size() - failed;

				// Cached messages are merged into the server result, and a cached entry replaces a
				// server entry with the same ID.
				messages.putAll(cachedMessages);

				// sort all the messages IDs numerically
				Comparator<Long> comparator = Collections.reverseOrder();
				// Sorting in descending order puts the largest new ID first. For example, the IDs
				// [5, 12, 9] sort to [12, 9, 5], and 12 is taken as the newest.
				Collections.sort(keyList, comparator);

				// find the latest MessageID
				last_message_new = keyList.get(0);

				//Get last known message ID
				try {
					// If the stored value does not parse as a long, the fallback stays at -1, so
					// any new ID counts as newer.
					cached_last_message_id = Long.valueOf(getSharedPreferences()
							.getString("latestMessageID", "0"));

				} catch (Exception e) {
					
				}

				Utils.Debug("getMessages() : last_message_new = "
						+ last_message_new);
				Utils.Debug("getMessages() : latestMessageID = "
						+ cached_last_message_id);

				// The stored latest ID only moves forward and never goes back to a smaller value. It
				// stays when a message failed to store, so the next update fetches it again.
				if (failed == 0 && last_message_new > cached_last_message_id) {
					// latestMessageID is now the latest message
					setConfiguration("latestMessageID", last_message_new+"");
				}

			} else {
				Utils.Log("No new messages arrived.");
				Utils.Log("Loading Cached Messages, Num of Cached Messages : "
						+ cachedMessages.size());
				// With nothing new from the server, only the cached messages are returned, as they
				// are after a JSON or client exception.
				return cachedMessages;
			}

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (MelrerelClientException e) {
			e.printStackTrace();
		}

		Utils.Debug("New messages arrived (" + newMessages + ")");

		return messages != null ? messages : cachedMessages;
	}

	/**
	 * CreateButtonIntent : <b>Action Name</b>will match the <b>ExportSpecification Key</b> which defined in IPB 
	 * <b>btn_id</b>represents the button position in the list, also will match the <b>ExportSpecification Key</b> 
	 * this field needed in order to register a broadcast receiver to notification.
	 * <b>isForground</b> represents the behavior of the button if click it will bring the activity to foreground or  
	 * leave it on the background
	 * 
	 * 
	 * @param builder
	 * @param buttonJson
	 * @param buttonNumber
	 * @param id
	 * @throws Exception
	 */
	public static void createButtonIntent(NotificationCompat.Builder builder, JSONObject buttonJson, String buttonNumber,
			long id) throws Exception {

		if (buttonJson != null) {

			String buttonLabelName = buttonJson.getString("name");
			String iconResourceName ="";
			Integer resourceID =0;
			if (buttonJson.has("icon")){
				iconResourceName = buttonJson.getString("icon");
				if (!iconResourceName.equalsIgnoreCase("")){
					resourceID =  getResourceId(iconResourceName);
					if (resourceID == null){
						resourceID =0;
					}
					}
				}

			Class<?> receiverClass = OnPushButtonReciever.class;

			// The checks run in order, so a button number containing both "2" and "3" ends up with
			// the third receiver.
			if (buttonNumber.contains("2")) {
				receiverClass = OnPushButton2Reciever.class;
			}
			if (buttonNumber.contains("3")) {
				receiverClass = OnPushButton3Reciever.class;
			}

			Intent intent = new Intent(mContext, receiverClass);
			
			if (buttonJson.has("bgActions")){
				intent.putExtra("bgActions", buttonJson.getJSONArray("bgActions").toString());
			}
			if (buttonJson.has("fgAction")){
				intent.putExtra("fgAction", buttonJson.getJSONObject("fgAction").toString());
			}
			if (buttonJson.has("id")){
				String buttonID = buttonJson.getString("id");
				intent.putExtra("btn_id", buttonID);
			}
			
			intent.putExtra("id", id);
			// getBoolean throws when "isForeground" is missing, so every button definition needs
			// it.
			intent.putExtra("isForeground", buttonJson.getBoolean("isForeground"));
			// The request code is the notification ID truncated to int. Buttons of the same
			// notification share it, and FLAG_UPDATE_CURRENT refreshes the extras of a matching
			// pending intent.
			PendingIntent sender = PendingIntent.getBroadcast(mContext,
					(int) id, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			builder.addAction(resourceID, buttonLabelName, sender);

		}

	}

	public static void openMelrerelDefinedActivity(Context context) {

		if(mContext ==null){
			setmContext(context);
		}
		// This reads the "melrerel_pref" preferences file, not the package-named file used
		// elsewhere in this class.
		SharedPreferences pref = mContext.getApplicationContext().getSharedPreferences("melrerel_pref" , Context.MODE_PRIVATE);

		String defaultActivityClass = pref.getString("mSetAppDefaultActivityClass", null);
		
		// The push-open activity falls back to the default activity class name when it is not set.
		String pushOpenActivityClass = pref.getString("mPushOpenActivity", defaultActivityClass);
		
		
		
		Intent intentToOpen = new Intent();
		intentToOpen.setClassName(mContext.getApplicationContext(), pushOpenActivityClass);
		// Starting from a non-activity context requires NEW_TASK. CLEAR_TASK replaces any existing
		// task.
		intentToOpen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

		getmContext().startActivity(intentToOpen);

	}

	public static String getURLFromPropFile()
	{

		  Properties prop = new Properties();
		  String result = "";
		  String propFileName = "config.properties";
		  // config.properties is looked up through the context's class loader. When it is missing
		  // or unreadable, the default host is used.
		  InputStream inputStream = getmContext().getClass().getClassLoader().getResourceAsStream(propFileName); 

		  if (inputStream != null) {
			  try (InputStream stream = inputStream) {
				  prop.load(stream);

				  // get the property value 
				  result = prop.getProperty("url", "saas.melrerel.com");
			  } catch (IOException e) {
				  result = "saas.melrerel.com";
				  Utils.Error(e.getMessage());
			  }
		  } else {
			  Utils.Warn("Error in InputStream");
			  result = "saas.melrerel.com";
		  }
		  return result;
	}

	public static Map<String, Object> getAdditionalRegistrationFields() {
	  return additionalRegistrationFields;
	}
}
