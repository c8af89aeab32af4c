package com.melrerel;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.melrerel.connection.MelrerelClient;
import com.melrerel.inbox.DatabaseHelper;
import com.melrerel.utils.ObjectSerializer;
import com.melrerel.utils.Utils;
import com.google.android.gcm.GCMRegistrar;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Singleton class for the internal SDK functionality
 */
@SuppressLint("DefaultLocale")
public class MelrerelManager {

	/////////////////////////////////////////////////////////////////////////
	// 								Constants                              //
	/////////////////////////////////////////////////////////////////////////
	
	/**
	 * Log tag for the class
	 */
	private static final String TAG = "MelrerelManager";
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
	
	/**
	 * action returned by intent, notifying inbox data updated
	 */
	public static final String INBOX_UPDATED = "MELREREL_INBOX_UPDATE";
	/**
	 * action returned by intent, notifying inbox data status changed
	 */
	public static final String INBOX_STATUS = "MELREREL_INBOX_STATUS";

	/**
	 * preference key for holding registration status
	 */
	public static final String REGISTERED_ON_MELREREL = "REGISTERED_ON_MELREREL";

	/**
	 * hash maps for all application resources
	 */
	static HashMap<String, Integer> layoutResources = new HashMap<String, Integer>();

	/**
	 * Connection timeout for all client connections 
	 */
	private static final int CONNECTION_TIMEOUT = 10000;

    /**
     * Number of attempts to load messages
     */
    private static final int MESSAGE_LOAD_TRY_NUMBER = 3;
    /**
     * Wait time before trying to get messages again
     */
    private static final int MESSAGE_LOAD_TRY_WAIT = 1000;
	

	/////////////////////////////////////////////////////////////////////////
	// 								Debug                                  //
	/////////////////////////////////////////////////////////////////////////
	/**
	 * Flag for helping to determent if application is debug or not
	 */
	private static boolean DEBUG = false;

	/**
	 * SDK version name
	 */
	public static final String VERSION_2 = "1.23";

	/**
	 * SDK version code
	 */
	public static final int VERSION_CODE = 6;

	
	/**
	 * Getter to DEBUG flag
	 * @return true - if DEBUG mode, false - otherwise
	 */
	public static boolean isDebug() {
		return DEBUG;
	}

	/**
	 * Set DEBUG flag 
	 * @param d
	 * @return previous value of the flag
	 */
	public static boolean setDebug(boolean d) {

		boolean d_old = DEBUG;
		DEBUG = d;

		return d_old;
	}

	/**
	 * Holds whatever mApi was last assigned elsewhere; null until then, so callers must not assume
	 * the SDK is set up.
	 */
	public static Melrerel getApi() {
		return mApi;
	}
	
	/////////////////////////////////////////////////////////////////////////
	// 								Members                                //
	/////////////////////////////////////////////////////////////////////////
	static Context mContext;

	/**
	 * SDK context
	 */
	static Context mSDKContext;
	
	/**
	 * configuration object for this library
	 */
	static Configuration mConfiguration;

	/** REST client for melrerel server **/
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

	static boolean mReady = false;
	private static long mOldTimeInAppT0 = 0;
	private static long mOldTimeInAppT1 = 0;

	// DATABASE
	private static DatabaseHelper databaseHelper;

	
	/**
	 * Database functionality
	 * @return database handler
	 */
	public static DatabaseHelper getHelper() {
		// Created lazily on first call from whatever mContext holds then, so mContext must already
		// be set or the helper is opened with a null context.
		if (databaseHelper == null) {
			databaseHelper = (DatabaseHelper) OpenHelperManager.getHelper(mContext, DatabaseHelper.class);
		}
		return databaseHelper;
	}

	////////////////////////////// Getter //////////////////////////
	
	/**
	 * Getter for project id from server
	 * @return project id
	 */
	public static String getSenderId() {
		String senderId = null;
		// getSharedPreferences() dereferences mContext and never returns null for a set context,
		// so this check does not guard an unset context; that case throws instead. An absent key
		// yields the empty string, not null.
		if (getSharedPreferences() != null) {
			senderId = getSharedPreferences().getString(Configuration.PROJECT_ID, "");
		}
		Utils.Debug("DEBUG - getSenderId1 = " + senderId);
		return senderId;
	}
	
	
	/**
	 * Getter for project id from server
	 * @return project id
	 */
	public static String getSenderId(Context context) {
		String senderId = getSharedPreferences(context).getString(Configuration.PROJECT_ID, "");
		Utils.Debug("DEBUG - getSenderId2 = " + senderId);
		return senderId;
	}


	/**
	 * Getter for shared preferences
	 * @param context
	 * @return
	 */
	public static SharedPreferences getSharedPreferences(Context context) {
		// Side effect: replaces the shared static context, so every later no-argument call works
		// against this context.
		mContext = context;
	    return mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
	}
	
	/**
	 * Getter for shared preferences
	 * @return
	 */
	public static SharedPreferences getSharedPreferences() {
	    // Needs mContext set first, normally through getSharedPreferences(Context); otherwise it
	    // throws NullPointerException. The file name is the host package name, so all SDK settings
	    // share one private file.
	    return mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
	}
	
	/**
	 * Getter for main melrerel instance context
	 * @return
	 */
	public static Context getContext()
	{
		return mContext;
	}
	
	/**
	 * getter for feedback url
	 * @return feedback url
	 */
	public static String getFeedbackUrl()
	{
		return feedbackUrl ;
	}
	
	/**
	 * getter for more apps url
	 * @return more apps url
	 */
	public static String getMoreAppsUrl()
	{
		return moreAppsUrl ;
	}

	/**
	 * inbox message timeout (in milliseconds)
	 * @return
	 */
	public static long getAppInboxMessageTimeout()
	{
		return Configuration.GetAppInboxMessageTimeout();
	}
	
	/**
	 * getter for application melrerel key for communication
	 * @return melrerel application key
	 */
	public static String getAppSDKId()
	{
		return Configuration.GetAppSDKKey() ;
	}
	

	/**
	 * getter for application version
	 * @return
	 */
	public static String getAppVersion() {
		return Configuration.GetAppVersion();
	}
	

	/**
	 * getter for application version. Notice that sdk version and app's version are completely different. 
	 * They both have a meaning in communication with melrerel server
	 * @return application's version
	 */
	public static String getAppClientVersion() {
		return Configuration.getAppClientVersion();
	}
	
	/**
	 * Getter for inbox list items view
	 * @return inbox list item view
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
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(ns);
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
		mNotificationManager.notify((int) id, notification);
	}
	/**
	 * getter for application secret
	 * @return application secret
	 */
	public static String getmAppSecret()
	{
		return Configuration.GetAppSecretKey() ;
	}
	

	/**
	 * BaseURL
	 * @return base URL
	 */
	public static String GetUrl() {
		return url;
	}

	/**
	 * get server default configuration
	 * @return 
	 * @throws MelrerelClientException 
	 */
	public static boolean getServerApplicationConfiguration() throws MelrerelClientException {
		return mConfiguration.getServerConfiguration();
	}

	/**
	 * configuration setter
	 * @param key
	 * @param value
	 * @return true on success, otherwise failed
	 */
	public static boolean setConfiguration(String key, Object value)
	{
		// Only String, Boolean, Integer, Long and ArrayList are stored; any other type, including
		// null, returns false and writes nothing.
		boolean result = true;

		SharedPreferences prefs = getSharedPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		if (value instanceof String)
		{
			editor.putString(key, (String) value);
		}
		else if (value instanceof Boolean)
		{
			editor.putBoolean(key, (Boolean) value);
		}
		else if (value instanceof Integer)
		{
			editor.putInt(key, (Integer) value);
		}
		else if (value instanceof Long)
		{
			editor.putLong(key, (Long) value);
		}
		else if (value instanceof ArrayList<?>)
		{
			try
			{
				// An ArrayList is saved as a serialized String, so it must be read back as a
				// string and deserialized, not with a list getter.
				String stringValue = ObjectSerializer.serialize((ArrayList<?>) value);
                editor.putString(key, stringValue);
			}
			catch (IOException e)
			{
				Utils.Log("Failed saving ArrayList in setConfiguration");
				result = false;
			}
		}
		else
		{
			result = false;
		}
		
		if (result)
		{
			// commit() writes synchronously and reports success; with apply() the return value
			// here would no longer reflect the write.
			result = editor.commit();
		}

		return result;
	}

	/**
	 * remove a configurations
	 * @param key
	 * @return true on success, else failed
	 */
	public static boolean removeConfiguration(String key)
	{
		SharedPreferences prefs = getSharedPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(key);
		boolean result = editor.commit();
		return result;
	}
	
	/**
	 * getter for melrerel application's id generated once an application was registered to melrerel
	 * @return application id
	 */
	public static Long getAppId() {
		// 0 means the application has not yet received an id from the server.
		return getSharedPreferences().getLong(
				Configuration.APP_ID, 0);
	}

	/**
	 * getter for inbox title
	 * @return inbox title
	 */
	public static String getInboxTitle() {
		return getSharedPreferences().getString(
				Configuration.MAILBOX_TITLE, "");
	}

	/**
	 * getter for feedback enabled
	 * @return is feedback enabled
	 */
	public static boolean isFeedbackEnabled() {
		return getSharedPreferences().getBoolean(Configuration.FEEDBACK_ENABLED, false);
	}

	/**
	 * getter for more apps enable
	 * @return more apps enabled
	 */
	public static boolean isMoreAppsEnabled() {
		return getSharedPreferences().getBoolean(Configuration.MORE_APPS_ENABLED, false);
	}

	
    public static String getDeviceID() {
        String android_id = Settings.Secure.getString(getContext().getContentResolver(),
                                              Settings.Secure.ANDROID_ID); 
        // Never returns null, so callers can compare it with equals directly; an unavailable id
        // shows up as the empty string.
        if (android_id == null)
        {
        	android_id = "";
        }
        return android_id;  
    }

	public static void setReady(Boolean result) {
		mReady = result;		
	}

	public static void setTimeInAppT0()
	{
		setTimeInApp("TimeInAppT0");
		Utils.Debug("Set start time to " + getSharedPreferences().getLong("TimeInAppT0", 0));
	}
	
	public static void setTimeInAppT1()
	{
		setTimeInApp("TimeInAppT1");
		Utils.Debug("Set stop time to " + getSharedPreferences().getLong("TimeInAppT1", 0));
	}
	
	/**
	 * Stores the current wall clock time in milliseconds under the given key; a device clock
	 * change between start and stop can make the stored pair inconsistent.
	 */
	public static void setTimeInApp(String key)
	{
		Date date = new Date();
		setConfiguration(key, date.getTime());
	}
	
	public static void getOldTimeInApp()
	{
		mOldTimeInAppT0 = getSharedPreferences().getLong("TimeInAppT0", 0); // last start time
		mOldTimeInAppT1 = getSharedPreferences().getLong("TimeInAppT1", 0); // last stop time
		
		Utils.Debug("loaded t0 = " + mOldTimeInAppT0 + ", t1 = " + mOldTimeInAppT1);
	}
	
	public static String getAppName()
	{
		String appName = null;
		try
		{
			// A missing "app_name" makes getResourceId return null and unboxing it throws
			// NullPointerException, which is caught here so the method returns null.
			appName = getContext().getResources().getString(MelrerelManager.getResourceId("app_name"));
		}
		catch (NullPointerException e)
		{
			Log.e(TAG, String.valueOf(e.getMessage()));
		}
		
		return appName;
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
	
	/**
	 * get the layout ids according to layout name and id name
	 * @return true if all found layouts found and false if some missing
	 */
	protected static boolean getLayoutIds() {
		// The first lookup that fails throws, so resources listed after it are not cached on that
		// pass; result false means the cache may be partial.
		boolean result = true;
		try {
			// ///////////////////////////////////////////////////////////////
			// /////////////////////////Layout view//////////////////////////
			// ///////////////////////////////////////////////////////////////
			getIdentifier("inbox_list_item_view", "layout");
			
			getIdentifier("feedback_layout", "layout");
			getIdentifier("feedback_progress_bar", "id");
			getIdentifier("feedback_webview", "id");
			getIdentifier("feedback_error_message", "id");

			getIdentifier("moreapps_layout", "layout");
			getIdentifier("moreapps_progress_bar", "id");
			getIdentifier("moreapps_webview", "id");
			getIdentifier("moreapps_error_message", "id");
			
			getIdentifier("inbox_message", "layout");
			getIdentifier("inbox_message_progress_bar", "id");
			getIdentifier("inbox_message_error_message", "id");
			getIdentifier("inbox_message_webview", "id");

			getIdentifier("inbox_layout", "layout");
			getIdentifier("inbox_list", "id");
			getIdentifier("delete_button", "id");
			getIdentifier("inbox_title", "id");
			
			// ///////////////////////////////////////////////////////////////
			// //////////////////////Inbox list item view//////////////////////
			// ///////////////////////////////////////////////////////////////
			getIdentifier("inbox_message_date", "id");

			getIdentifier("inbox_message_title", "id");

			getIdentifier("inbox_message_description", "id");

			getIdentifier("inbox_message_layout", "id");

			getIdentifier("inbox_message_read_color", "color");

			getIdentifier("inbox_message_read_backgound_color", "color");
			
			getIdentifier("inbox_message_content_read_color", "color");

			getIdentifier("inbox_message_unread_color", "color");

			getIdentifier("inbox_message_unread_backgound_color", "color");
			
			getIdentifier("inbox_message_content_unread_color", "color");

			getIdentifier("inbox_message_pressed_color", "color");

			getIdentifier("inbox_message_pressed_backgound_color", "color");
			
			getIdentifier("inbox_message_content_pressed_color", "color");

			getIdentifier("empty_inbox", "id");

			getIdentifier("icon", "drawable");

			// ///////////////////////////////////////////////////////////////
			// ///////////////////////////////////////////////////////////////
			// ///////////////////////common elements ////////////////////////
			// ///////////////////////////////////////////////////////////////
			getIdentifier("pull_to_refresh_header", "layout");
			getIdentifier("pull_to_refresh_progress", "id");
			getIdentifier("pull_to_refresh_image", "id");
			getIdentifier("pull_to_refresh_text", "id");
			getIdentifier("pull_to_refresh_updated_at", "id");
			
			// ///////////////////////////////////////////////////////////////
			// ///////////////////////help elements ///////////////////////////
			// ///////////////////////////////////////////////////////////////
			// looked up by plain name, without the default/custom prefix
			getSimpleIdentifier("app_name", "string");
			getSimpleIdentifier("inbox_buttons", "id");
			getSimpleIdentifier("separator", "id");
			getSimpleIdentifier("feedback_button", "id");
			getSimpleIdentifier("moreapps_button", "id");
			getSimpleIdentifier("pressed", "color");
		} catch (IdentifierNotFoundException e) {
			
			Utils.Log("Melrerel layout problem. " + "Could not find resource " +
					"from type " +  e.type + " named " + e.id);
			Utils.Log("Please read documentation regarding to resources requirements");
			
			result = false;
		}

		return result;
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
	 * get resource id by string
	 * @param key
	 * @return resource id
	 */
	public static Integer getResourceId(String key)
	{
		// Returns null when the key cannot be resolved even after a reload; unboxing that result
		// to int throws.
		Integer result = null;
		if (layoutResources.containsKey(key) && layoutResources.get(key) != null)
		{
			result = layoutResources.get(key);
		}
		else
		{
			// A miss triggers a full rescan of every resource, which repeats on every call for a
			// key that never resolves.
			getLayoutIds(); // try loading the resource ids again
			
			if (layoutResources.containsKey(key) && layoutResources.get(key) != null)
			{
				result = layoutResources.get(key);
			}
		}
		
		return result;
	}

	/**
	 * check if application was updated since the last call. if it was re-register
	 * @return
	 * @throws MelrerelClientException 
	 */
	public static boolean reRegisterDevice() throws MelrerelClientException {
		// Returns true without contacting the server when the device was never registered or
		// nothing changed; false only when re-registration was needed and failed or no client was
		// set.
		boolean result = true;
		
		// get device info
		// ////////////////////////////////////////////////////////////////
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) MelrerelManager.getContext().getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		TimeZone timezone = TimeZone.getDefault();
		Locale locale = Locale.getDefault();

		SharedPreferences pref = MelrerelManager.getSharedPreferences();
		boolean bRegisteredOnMelrerel = pref.getBoolean(MelrerelManager.REGISTERED_ON_MELREREL, false);

		if (bRegisteredOnMelrerel) {	
			// Load previous values
			// ////////////////////////////////////////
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
			
			// Load current values
			// ////////////////////////////////////////
			String regId = GCMRegistrar.getRegistrationId(MelrerelManager.getContext());
			String newResolution = String.valueOf(metrics.widthPixels) + "x" + String.valueOf(metrics.heightPixels);
			long lastRegistrationTime = MelrerelManager.getSharedPreferences().getLong("registration_values_timestamp", 0);
			long lastFilesUpdateTime = 0;
			
			PackageManager pm = MelrerelManager.getContext().getPackageManager();
			ApplicationInfo appInfo;
			try {
				appInfo = pm.getApplicationInfo(MelrerelManager.getContext().getPackageName(), 0);
				String appFile = appInfo.sourceDir;
				// File.lastModified returns 0 when the file cannot be read, which leaves the
				// update-time test false.
				lastFilesUpdateTime = new File(appFile).lastModified(); 
			} catch (PackageManager.NameNotFoundException e) {
				Utils.Debug("reRegisterDevice error: failed to get package file timestamp, hence re-registration will occour");
				Utils.DebugException(e);
				// Forcing the stored time to 0 makes the condition below true, so an unreadable
				// package always re-registers.
				lastRegistrationTime = 0;
			}

			// Any difference between the stored and current registration values triggers a new
			// registration, as does an application file newer than the last registration.
			if (lastRegistrationTime == 0 || lastFilesUpdateTime > lastRegistrationTime ||
					!key.equals(MelrerelManager.getDeviceID()) ||
					!pt.equals(regId) ||
					!apv.equals(MelrerelManager.getAppVersion()) ||
					!apcv.equals(MelrerelManager.getAppClientVersion()) ||
					!ht.equals(Build.MODEL) ||
					!onm.equals(Build.VERSION.RELEASE) ||
					!(Build.VERSION.SDK_INT == onu.intValue()) ||
					!cl.equals(locale.toString()) ||
					!tzn.equals(timezone.getID()) ||
					!(((timezone.getRawOffset()/1000) + (timezone.getDSTSavings()/1000)) == tzs.intValue()) ||
					!("Android".equals(platform)) ||
					!(newResolution.equals(resolution)) ||
					!(metrics.densityDpi == density.intValue()) ||
					!(isPushEnabled == MelrerelManager.isPushEnabled()) ||
					!(isSoundEnabled == MelrerelManager.isSoundEnabled()) ||
					!(isVibrateEnabled == MelrerelManager.isVibrateEnabled()))
			{
				result = false;
				Utils.Debug("reRegisterDevice due to change in registration values or update of installation files");
				// getClient throws instead of returning null, so this check never skips the call;
				// an unset client raises MelrerelClientException.
				if (MelrerelManager.getClient() != null) {
					result = MelrerelManager.getClient().registerDevice(regId);
				}
			}
		}
		return result;
	}

	/**
	 * checks time since last configuration update and decide if an update is required
	 * @return TRUE is required, otherwise false 
	 */
	public static boolean timeToUpdateConfiguration()
	{
		boolean result = false;
		long now = new Date().getTime();
		long lastConfigurationUpdate = MelrerelManager.getSharedPreferences().getLong("configuration_values_timestamp", 0);
		
		// A stored timestamp of 0 makes the difference the full epoch time, so a never configured
		// app always updates; a clock set backwards gives a negative difference and no update.
		long time = now - lastConfigurationUpdate;
		
		// 12 hours
		long timeoutMillis = 43200000L;
	    
		if (time > timeoutMillis)
		{
			result = true;
		}
		
		return result;
	}

	public static MelrerelClient getClient() throws MelrerelClientException
	{
		// Throws instead of returning null so callers cannot silently use an unset client.
		if (client == null)
			throw new MelrerelClientException();
		return client;
	}

	public static void setClient(MelrerelClient client) {
		MelrerelManager.client = client;
	}

	public static int getConnectionTimeout()
	{
		return CONNECTION_TIMEOUT;
	}
	
	/**
	 * number of try attempts for loading messages
	 * @return
	 */
	public static int getMessageLoadTries()
	{
		return MESSAGE_LOAD_TRY_NUMBER;
	}
	
	/**
	 * Wait time before trying to get messages again
	 * @return
	 */
	public static int getMessageLoadWait()
	{
		return MESSAGE_LOAD_TRY_WAIT;
	}
	
	public static boolean isPushEnabled() {
		// Push, sound and vibrate default to enabled when never set.
		return getSharedPreferences().getBoolean("pushEnabled", true);
	}
	
	/**
	 * whether sound is enabled or not
	 * @return
	 */
	public static boolean isSoundEnabled()
	{
		return getSharedPreferences().getBoolean("soundEnabled", true);
	}
	
	/**
	 * whether vibrate is enabled or not
	 * @return
	 */
	public static boolean isVibrateEnabled()
	{
		return getSharedPreferences().getBoolean("vibrateEnabled", true);
	}
	/**
	 * enables push functionality of melrerel library
	 * @param value (TRUE: for enable, FALSE: otherwise)
	 */
	public void SetPushEnabled(boolean value) {
		// Instance methods, unlike the other static setters; the write result is ignored.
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
}
