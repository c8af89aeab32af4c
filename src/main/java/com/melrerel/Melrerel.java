/*
 * Serves as the static entry point of a push-messaging SDK. Setup stores keys and a Configuration
 * in MelrerelManager. onStart and onStop then bracket each visible activity: the first onStart
 * runs an activation task in the background, and a backgrounding onStop sends a time-in-app
 * report. Most other methods forward to alias, tag and device-attribute singletons, to the static
 * melrerelRestClient, or to flags kept in MelrerelManager's shared preferences, and isReady
 * returns the stored REGISTERED_ON_MELREREL flag. Inbox messages sit in a local ORMLite table
 * reached through MelrerelManager.getHelper and are soft-deleted there. A COPPA notice is either
 * set as a 20:00 alarm or deferred to the next day through a private file that the activation task
 * reads back.
 */
package com.melrerel;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.melrerel.activities.Feedback;
import com.melrerel.activities.Inbox;
import com.melrerel.activities.InboxMessage;
import com.melrerel.activities.SplashScreen;
import com.melrerel.api.alias.MelrerelAliasAPI;
import com.melrerel.api.attributes.MelrerelDeviceAttributes;
import com.melrerel.api.tags.MelrerelTagsAPI;
import com.melrerel.asyncs.Setup;
import com.melrerel.connection.MelrerelClient;
import com.melrerel.inbox.Message;
import com.melrerel.inbox.Update;
import com.melrerel.listeners.OnCoppaReciever;
import com.melrerel.push.notificationqueue.NotificationPriorityQueue;
import com.melrerel.utils.Utils;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.j256.ormlite.android.AndroidCompiledStatement;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.StatementBuilder;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * setCustomField and addCustomFieldToRegistration build SimpleDateFormat without a Locale, so the
 * pattern is formatted and parsed with the device's default locale; this annotation silences
 * Lint's warning about that for the whole class.
 */
@SuppressLint("SimpleDateFormat")
public class Melrerel
{
	static public FREContext freContext;

	/**
	 * Read once from MelrerelManager.getClient when the class is initialized; inside this class
	 * only setClient assigns it again. Every server call here goes through this field except the
	 * configuration fetch in onStart, which asks MelrerelManager.getClient directly.
	 */
	private static MelrerelClient melrerelRestClient = MelrerelManager.getClient();

	/**
	 * Older facade's client. setClient now sets melrerelRestClient, so nothing sets or reads
	 * this one and it stays null.
	 */
	private static MelrerelClient mClient;

	/*****************************
	 * SETUP Section
	 *****************************/

	public static void Setup(String setAppSDKKey, String SetAppSecretKey, String SetAppDefaultActivityClass, boolean inboxEnabled, Configuration configuration)
	{
		Utils.Log("Setup() Called - For AdobeAir");
		// The configuration has to be installed before setAppVersion, which calls setAppVersion on
		// MelrerelManager.melrerelConfiguration when no version is stored yet.
		setMelrerelConfigurationParameters(setAppSDKKey, SetAppSecretKey, SetAppDefaultActivityClass, configuration);
		setAppVersion();
		Utils.setupLogger();
	}

	private static void setMelrerelConfigurationParameters(String setAppSDKKey, String SetAppSecretKey, String SetAppDefaultActivityClass, Configuration configuration)
	{
		// The Configuration instance is attached to MelrerelManager, while the SDK key, secret and
		// default activity class go through static setters on Configuration, so they are
		// class-wide values rather than fields of the instance passed in.
		MelrerelManager.melrerelConfiguration = configuration;
		Configuration.SetAppSDKKey(setAppSDKKey);
		Configuration.SetAppSecretKey(SetAppSecretKey);
		Configuration.SetAppDefaultActivityClass(SetAppDefaultActivityClass);
	}

	public static void Setup(String setAppSDKKey, String SetAppSecretKey, String SetAppDefaultActivityClass, boolean inboxEnabled, Configuration configuration, MelrerelObserver observer)
	{
		// Differs from the overload above only in registering observer with the Setup singleton,
		// between storing the keys and stamping the version.
		Utils.Log("Setup() Called - For AdobeAir");
		setMelrerelConfigurationParameters(setAppSDKKey, SetAppSecretKey, SetAppDefaultActivityClass, configuration);
		// the registration calls it when it completes
		Setup.getInstance().setmObserver(observer);
		setAppVersion();
		Utils.setupLogger();
	}

	@Deprecated
	public static void Setup(Context context, Configuration configuration)
	{
		// Installs only the configuration: no keys are passed, so the SDK key, secret and default
		// activity class must already be set through Configuration's static setters.
		Utils.Log("Setup() Called");
		MelrerelManager.melrerelConfiguration = configuration;
		setAppVersion();
		Utils.setupLogger();
	}

	/*****************************
	 * Private helper for setAppVersion
	 *****************************/
	private static void setAppVersion()
	{
		// Guarded by Configuration.AppVersion, so once a version is present, later Setup calls
		// leave the stored version code and client version unchanged.
		if(Configuration.AppVersion == null)
		{
			// The SDK's own version code and name are fixed here rather than read from the host
			// app's manifest.
			int versionCode = 31;
			MelrerelManager.melrerelConfiguration.setAppVersion(versionCode);
			Utils.Log("SDK Version Code: " + versionCode);

			String appVer = "2.3.4";
			Configuration.setAppClientVersion(appVer);
			Utils.Log("SDK Version: " + appVer);
		}
	}

	/*****************************
	 * isReady() Section
	 *****************************/

	/**
	 * Indicates if the Melrerel system is ready to accept new calls. Each Melrerel api
	 * call must be inside the {@code isReady} check. The following code example
	 * describes the usage: {@code if (isReady()) { ... call API ... }}.
	 * @return true, if the system is Ready.
	 */
	public static boolean isReady()
	{
		// Before any registration result is stored, this method reports not ready.
		boolean isRegistered = MelrerelManager.getSharedPreferences().getBoolean("REGISTERED_ON_MELREREL", false);

		// mReady is brought in line with the stored flag on every call: false becomes true once
		// the device is registered, and true falls back to false when it is not, so the value
		// returned always equals REGISTERED_ON_MELREREL. The three warnings are logged on every
		// call that returns false, including each pass of a polling loop.
		if(!MelrerelManager.mReady)
		{
			if(!isRegistered)
			{
				Utils.Warn("Melrerel : SDK is not ready yet! (Registration Failed/Not Complete) ");
				Utils.Warn("Melrerel : Option 1 - Poll on Melrerel.isReady return value in your own Thread ");
				Utils.Warn("Melrerel : Option 2 - Implement Melrerel's Observer -IMelrerelRegistrationObserver- in your class");
				MelrerelManager.mReady = false;
			}
			else
			{
				MelrerelManager.mReady = true;
			}
		}
		else
		{
			if(!isRegistered)
			{
				Utils.Warn("Melrerel : SDK is not ready yet! (Registration Failed/Not Complete) ");
				Utils.Warn("Melrerel : Option 1 - Poll on Melrerel.isReady return value in your own Thread ");
				Utils.Warn("Melrerel : Option 2 - Implement Melrerel's Observer -IMelrerelRegistrationObserver- in your class");
				MelrerelManager.mReady = false;
			}
		}

		return MelrerelManager.mReady;
	}

	/*****************************
	 * parseExtraFields Section
	 *****************************/
	public static void parseExtraFields(Bundle bundle)
	{
		MelrerelManager.ParseExtraFields(bundle);
	}

	/*****************************
	 * On Start Section
	 *****************************/
	public static void onStart()
	{
		Utils.Log("onStart() Called");

		// An app id of 0 means no Melrerel registration: nothing is counted, started or reported,
		// and only a warning is logged.
		if(MelrerelManager.getAppId_V3().longValue() != 0L)
		{
			// The activation work runs only when activityCounter is 0, meaning the first visible
			// activity. MelrerelManager.onStart below runs for every activity.
			if(MelrerelManager.activityCounter == 0)
			{
				// the session starts: reportApplicationToBG measures the time in app from here
				MelrerelManager.setTimeInAppT0();
				// The activation steps make server calls, so they run on an AsyncTask and onStart
				// returns at once. Order inside the task: registration check, Play Services or GCM
				// probe, configuration fetch when due, inbox update, activation report, then the
				// deferred COPPA check.
				new AsyncTask<Void, Void, Void>()
				{
					@Override
					protected Void doInBackground(Void... params)
					{

						// This checks the static field, but it stores the new client through
						// MelrerelManager.setClient. The reportApplicationActive_V3 call further
						// down still uses the static field.
						if(melrerelRestClient == null)
							MelrerelManager.setClient(new MelrerelClient());

						boolean isRegistered = false;

						// Without shared preferences the task stops here, before any server call
						// or the COPPA check.
						if(MelrerelManager.getSharedPreferences() != null)
						{
							isRegistered = MelrerelManager.getSharedPreferences().getBoolean("REGISTERED_ON_MELREREL", false);

							// An unregistered device is only logged; the task still goes on to the
							// configuration fetch, inbox update and activation report.
							if(!isRegistered)
								Utils.Error("Melrerel failed to register for the first time, Activation will not happen");
							else
							{
								Utils.Error("This device is registered, will check for mis-integration after SDK upgrade");

								// Play Services is probed first; if loading the class or the
								// availability call throws, the catch falls back to GCM and
								// registers again with the sender id. A return inside that
								// fallback skips every later step, including the activation
								// report.
								try
								{
									// Class.forName throws when the class is absent rather than
									// returning null, which sends control to the GCM fallback.
									if(Class.forName("com.google.android.gms.common.GooglePlayServicesUtil") != null)
										Utils.Log("PlayServices Is Included");

									int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(MelrerelManager.getContext());
									// Only a result of 0 (ConnectionResult.SUCCESS) is logged; any
									// other code continues the same way, without GCM registration.
									if(resultCode == 0)
										Utils.Debug("GooglePlayServicesUtil Exists, Chances are we have GooglePlayServices Integrated");
								}
								catch(Exception playServicesMissing)
								{
									Utils.Debug("GooglePlayServicesUtil Missing, will check if GCM is Integrated");
									try
									{

										Class<?> cls = Class.forName("com.google.android.gcm.GCMRegistrar");
										if(cls != null)
											Utils.Debug("GCMRegistrar Exists, Chances are we have GCM Integrated");

										Utils.Log("Melrerel will register using GCM");

										// The stored registration id is only logged; register
										// below runs each time this fallback is reached, whether
										// or not an id already exists.
										final String regId = GCMRegistrar.getRegistrationId(MelrerelManager.getContext());
										Utils.Debug("Melrerel ApplicationActive Process regId : " + regId);

										try
										{
											GCMRegistrar.register(MelrerelManager.getContext(), MelrerelManager.getSenderId());
										}
										catch(Exception e)
										{
											Utils.Error("onStart() Failed, Reason : " + e.getMessage());
											return null;
										}
									}
									catch(Exception gcmMissingException)
									{
										Utils.Debug("GCM is also Missing, bad integration after upgrade, will exit now");
										return null;
									}
								}

							}
						}
						else
						{
							Utils.Error("Melrerel failed to gain access to local cache, Activation will not happen");
							return null;
						}

						// The configuration is refetched only when MelrerelManager reports it is
						// due; a failed fetch is logged and does not stop the inbox update or the
						// activation report.
						if(MelrerelManager.timeToUpdateConfiguration())
						{
							try
							{
								MelrerelManager.getClient().getApplicationConfiguration_V3();
							}
							catch(Exception e)
							{
								Utils.Error("Couldn't get AppConf from Melrerel,Reason : " + e.getMessage());
							}
						}
						try
						{
							Utils.Log("Melrerel ApplicationActive Calling Inbox Update");
							// Update receives the last stored message id from MelrerelManager;
							// only an exception thrown while starting it is caught here, and the
							// task moves on either way.
							new Update().execute(MelrerelManager.getLastMessageID_V3());
						}
						catch(Exception inboxUpdateException)
						{
							Utils.Error("Failed to Update Inbox Messages, Reason : " + inboxUpdateException.getMessage());
						}

						// The outcome of the activation report is passed to
						// MelrerelManager.setReady; a failure is logged but does not stop the
						// COPPA check below.
						boolean res = melrerelRestClient.reportApplicationActive_V3(1L);
						if(res)
						{
							Utils.Log("Melrerel ApplicationActive Process Success");
							MelrerelManager.setReady(true);
						}
						else
						{
							MelrerelManager.setReady(false);
							Utils.Error("Melrerel ApplicationActive Process Failed");
						}

						Utils.Debug("Melrerel ApplicationActive Process Checking CoPPA NextDay");
						// Runs after every activation with the saved coppa_link. It acts only when
						// the next-day file written by showCoppa exists, and otherwise logs its
						// missing-file exception.
						shouldShowCoppaNextDay("com.melrerel.activities.InboxMessage", MelrerelManager.getSharedPreferences().getString("coppa_link", ""));

						return null;
					};

					@Override
					protected void onPostExecute(Void result)
					{
						super.onPostExecute(result);
					};
				}.execute();
			}

			MelrerelManager.onStart();
		}
		else
		{
			Log.w("MelrerelSDK", "Missing Melrerel App ID , Did you register Melrerel ?");
		}
	}

	/*****************************
	 * onStop Section
	 *****************************/
	public static void onStop()
	{
		Utils.Log("onStop() Called");

		if(MelrerelManager.getAppId_V3().longValue() != 0L)
		{
			int onStopValue = MelrerelManager.onStop();
			// A value of 0 from MelrerelManager.onStop is treated as the app going to the
			// background. Only then is T1 recorded and the background report sent.
			if(onStopValue == 0) // Background Process Required
			{
				// T1 is taken on the calling thread before the report is queued, so it marks when
				// onStop ran, not when reportApplicationToBG completes.
				MelrerelManager.setTimeInAppT1();

				new AsyncTask<Void, Void, Void>()
				{
					@Override
					protected Void doInBackground(Void... params)
					{
						// The result is only logged; nothing is retried or stored.
						boolean res = melrerelRestClient.reportApplicationToBG();
						if(res)
						{
							Utils.Log("Melrerel Background Process Success");
						}
						else
						{
							Utils.Error("Melrerel Background Process Failed");
						}
						return null;
					};

					@Override
					protected void onPostExecute(Void result)
					{
						super.onPostExecute(result);
					};
				}.execute();
			}
		}
		else
		{
			Log.w("MelrerelSDK", "Missing Melrerel App ID , Did you register Melrerel ?");
		}
	}

	/*****************************
	 * showInterstitial Section
	 *****************************/
	private static void showInterstitial(String eventName)
	{
		// Fetches the interstitial for eventName and passes the id, link, postDate, timeout,
		// location and close values from payload.interstitial to SplashScreen as extras. Any
		// exception while fetching or reading the fields lands in the catch: for the event splash,
		// a SplashScreen without extras is opened anyway; for any other event, only an error is
		// logged.
		Utils.Log("showInterstitial() Called");

		try
		{
			Utils.Debug("showInterstitial Payload : " + melrerelRestClient.getInterstital(eventName).getJSONObject("interstitial").toString());

			JSONObject eventObj = melrerelRestClient.getInterstital(eventName).getJSONObject("payload").getJSONObject("interstitial");

			long id = eventObj.getLong("id");
			String link = eventObj.getString("link");
			String postDate = eventObj.getString("postDate");
			int timeout = eventObj.getInt("timeout");
			int location = eventObj.getInt("location");
			int close = eventObj.getInt("close");

			// With a null mContext nothing is launched and nothing is logged, since this check
			// sits inside the try rather than on an error path.
			if(MelrerelManager.mContext != null)
			{
				Intent intent = new Intent(MelrerelManager.mContext, SplashScreen.class);
				// Starting an activity from a context that is not an Activity requires
				// FLAG_ACTIVITY_NEW_TASK.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				intent.putExtra("id", id);
				intent.putExtra("link", link);
				intent.putExtra("postDate", postDate);
				intent.putExtra("timeout", timeout);
				intent.putExtra("location", location);
				intent.putExtra("close", close);

				MelrerelManager.mContext.startActivity(intent);

				Utils.Log("showInterstitial Success");
			}
		}
		catch(Exception e)
		{
			if(eventName.equalsIgnoreCase("splash"))
			{
				Utils.Log("showInterstitial Error (Will Show Default) = " + e.getMessage());
				Intent intent = new Intent(MelrerelManager.mContext, SplashScreen.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				MelrerelManager.mContext.startActivity(intent);
			}
			else
			{
				Utils.Error("Interstitial are not suppoerted yet. Message : " + e.getMessage());
			}
		}
	}

	/*****************************
	 * Alias API
	 *****************************/

	/**
	 * This method sets an alias for the given device. This alias will be
	 * remembered and assigned for the given device ID. At anytime you can get
	 * the alias of the device using the {@code getDeviceAlias} method.
	 * @param alias
	 *            the alias to be assgined to the device
	 * @return success indicator
	 */
	public static boolean setDeviceAlias(String alias)
	{
		// The alias and tag methods below add no checks of their own; each result comes straight
		// from the MelrerelAliasAPI or MelrerelTagsAPI singleton.
		return MelrerelAliasAPI.getInstance().setDeviceAlias(alias);
	}

	/**
	 * Remove the alias of the current device.
	 * @return true, if successful
	 */
	public static boolean removeDeviceAlias()
	{
		return MelrerelAliasAPI.getInstance().removeDeviceAlias();
	}

	/**
	 * Returns the alias of the current device
	 * @return the device alias or null
	 */
	public static String getDeviceAlias()
	{
		return MelrerelAliasAPI.getInstance().getDeviceAlias();
	}

	/**
	 * Clean the locally cached alias.
	 * @return true, if successful
	 */
	public static boolean cleanAliasCache()
	{
		return MelrerelAliasAPI.getInstance().cleanAliasCache();
	}

	/*****************************
	 * Tags API
	 *****************************/

	/**
	 * Gets the device tags from the server.
	 * @return the device tags
	 */
	public static ArrayList<String> getDeviceTags()
	{
		return MelrerelTagsAPI.getInstance().getDeviceTags();
	}

	/**
	 * Remove Tags from device.
	 * 
	 * @param tags -
	 *            the tags to remove
	 * @return true on success
	 */
	public static boolean removeTagsFromDevice(ArrayList<String> tags)
	{
		return MelrerelTagsAPI.getInstance().removeTagsFromDevice(tags);
	}

	/**
	 * Assigns tags to the given device. This tags will be remembered and can be
	 * used for later segmentation using server API. The segmentation by tags allows
	 * targeting and resending crafted messages with different tags to the given
	 * device.
	 * @param tags
	 *            the tags to be added
	 * @return true on success
	 */
	public static boolean addTagsToDevice(ArrayList<String> tags)
	{
		return MelrerelTagsAPI.getInstance().addTagsToDevice(tags);
	}

	/**
	 * Gets the tag list for the account.
	 * @return the tag list
	 */
	public static ArrayList<String> getTagList()
	{
		return MelrerelTagsAPI.getInstance().getTagList();
	}

	/**
	 * Clean the locally cached tags.
	 * @return true, if successful
	 */
	public static boolean cleanTagCache()
	{
		return MelrerelTagsAPI.getInstance().cleanTagCache();
	}

	/*****************************
	 * Melrerel Device Attributes Section
	 *****************************/

	public static String getMelrerelAppID()
	{
		// getAppId_V3 returns an object, so String.valueOf takes the Object overload and a null id
		// gives the text null instead of throwing.
		return String.valueOf(MelrerelManager.getAppId_V3());
	}

	/**
	 * Returns the os name.
	 * @return the os name
	 */
	public static String getDeviceOsName()
	{
		// The device attribute getters and the two increase methods taking float and int delegate
		// to the MelrerelDeviceAttributes singleton. The String overloads further down call the
		// client directly instead.
		return MelrerelDeviceAttributes.getInstance().getDeviceOsName();
	}

	/**
	 * Returns the os number.
	 * @return the os number
	 */
	public static String getDeviceOsNumber()
	{
		return MelrerelDeviceAttributes.getInstance().getDeviceOsNumber();
	}

	/**
	 * Return the hardware type.
	 * @return the hardware type
	 */
	public static String getHardwareType()
	{
		return MelrerelDeviceAttributes.getInstance().getHardwareType();
	}

	/**
	 * Return device locale.
	 * @return the locale
	 */
	public static String getDeviceLocale()
	{
		return MelrerelDeviceAttributes.getInstance().getDeviceLocale();
	}

	/**
	 * Return the device country.
	 * @return the device country
	 */
	public static String getDeviceCountry()
	{
		return MelrerelDeviceAttributes.getInstance().getDeviceCountry();
	}

	/**
	 * Return the device platform.
	 * @return the device platform
	 */
	public static String getDevicePlatform()
	{
		return MelrerelDeviceAttributes.getInstance().getDevicePlatform();
	}

	/**
	 * Return the device sdk version.
	 * @return the device sdk version
	 */
	public static String getDeviceSdkVersion()
	{
		return MelrerelDeviceAttributes.getInstance().getDeviceSdkVersion();
	}

	/**
	 * Gets device resolution
	 * @return the device resolution
	 */
	public static String getDeviceResolution()
	{
		return MelrerelDeviceAttributes.getInstance().getDeviceResolution();
	}

	/**
	 * Return device density.
	 * @return the device density
	 */
	public static String getDeviceDensity()
	{
		return MelrerelDeviceAttributes.getInstance().getDeviceDensity();
	}

	/**
	 * Increase the in app payment value.
	 * @param value
	 *            the value to add
	 * @return true, if successful
	 */
	public static boolean increaseInAppPayment(float value)
	{
		return MelrerelDeviceAttributes.getInstance().increaseInAppPayment(value);
	}

	/**
	 * Increase number of product purchased value.
	 * @param value
	 *            the value to add
	 * @return true, if successful
	 */
	public static boolean increaseNumProductPurchased(int value)
	{
		return MelrerelDeviceAttributes.getInstance().increaseNumProductPurchased(value);
	}

	/**
	 * Gets the in app payment value.
	 * @return the in app payment
	 */
	public static float getInAppPayment()
	{
		return MelrerelDeviceAttributes.getInstance().getInAppPayment();
	}

	/**
	 * Gets the number of product purchased value.
	 * @return the num product purchased value
	 */
	public static Integer getNumProductPurchased()
	{
		// Reads num_of_purchases from the server rather than from MelrerelDeviceAttributes, and
		// reports 0 for every failure: not ready, null attribute, empty value, unparsable number
		// or any exception. Example: a first list element of {"num_of_purchases":"3"} gives 3.
		Integer value = null;
		if(isReady())
		{
			try
			{
				ArrayList<String> vars = new ArrayList<String>();
				vars.add("num_of_purchases");
				// Only the first element of the returned list is read; a null or empty list throws
				// here, and the catch turns it into 0.
				String result = melrerelRestClient.getStringAttribute_V3(vars).get(0);
				if(result == null)
				{
					Utils.Log("getNumProductPurchased: attribute value is null");
					value = 0;
				}
				else
				{
					JSONObject obj = new JSONObject(result);

					String sVal = obj.getString("num_of_purchases");
					if(sVal == null || sVal.equalsIgnoreCase(""))
					{
						value = 0;
					}
					else
					{
						value = Integer.parseInt(sVal);
					}

				}

			}
			catch(NumberFormatException e1)
			{
				value = 0;
				e1.printStackTrace();
			}
			catch(Exception e1)
			{
				value = 0;
				e1.printStackTrace();
			}
		}
		else
		{
			value = 0;
		}

		return value;
	}

	/*****************************
	 * Client Section
	 *****************************/

	/**
	 * Sets the melrerel client - (private use by the system).
	 * @param melrerelClient
	 *            the new melrerel client
	 */
	public static void setClient(MelrerelClient melrerelClient)
	{
		// A null argument is replaced with a new MelrerelClient, so this method never leaves
		// melrerelRestClient null.
		if(melrerelClient == null)
		{
			Utils.Error("Melrerel RestClient was tried to be set as NULL,Self Init Activated");
			melrerelRestClient = new MelrerelClient();
		}
		else
		{
			melrerelRestClient = melrerelClient;
		}
	}

	/*****************************
	 * Messages Section
	 *****************************/

	/**
	 * Gets the unread messages count.
	 * @return the unread messages count
	 */
	public static int getUnreadMessages()
	{
		return countReadMessages(false);
	}

	/**
	 * Gets the read messages count.
	 * @return the read messages count
	 */
	public static int getReadMessages()
	{
		return countReadMessages(true);
	}

	/**
	 * Counts by running the prepared ORMLite query as a raw Android cursor and taking getCount,
	 * selecting only _id so no Message objects are built. Any error is logged and returns 0, which
	 * callers cannot tell apart from an empty inbox.
	 */
	private static int countReadMessages(boolean read)
	{
		int result = 0;
		Cursor cursor = null;
		Utils.Log("countReadMessages() Called");
		try
		{
			QueryBuilder<Message, Long> qb = MelrerelManager.getHelper().getMessageDao().queryBuilder();

			PreparedQuery<Message> query = qb.selectColumns("_id").where().eq("read", read).and().ne("deleted", true).prepare();
			// The cast assumes the connection source is the Android one, whose compiled statements
			// expose a Cursor; that cursor is closed in finally on every path.
			AndroidCompiledStatement compiledStatement = (AndroidCompiledStatement) query.compile(MelrerelManager.getHelper().getConnectionSource().getReadOnlyConnection(),
			        StatementBuilder.StatementType.SELECT);

			cursor = compiledStatement.getCursor();
			result = cursor.getCount();

			Utils.Debug("countReadMessages result -:" + result);
		}
		catch(IllegalArgumentException e)
		{
			Utils.Log("countReadMessages Specific Error :" + e.getMessage());
			Utils.DebugException(e);
		}
		catch(Exception e)
		{
			Utils.Log("countReadMessages General Error :" + e.getMessage());
			Utils.DebugException(e);
		}
		finally
		{
			if(cursor != null)
			{
				cursor.close();
			}
		}

		return result;
	}

	/*****************************
	 * Update Registration Section
	 *****************************/

	public static ArrayList<String> getCustomFieldsValues(ArrayList<String> listOfAttributes)
	{
		// Returns one JSON string per key, such as {"level":"5"} for a stored level of 5. Each key
		// is looked up in shared preferences first. A key not found there is asked of the server
		// when isReady is true, and otherwise added with an empty value.
		ArrayList<String> result = null;
		Utils.Log("getCustomFieldsValues() Called");

		String value;
		for(String key : listOfAttributes)
		{
			value = null;
			try
			{
				// SharedPreferences getters throw ClassCastException when the stored value has
				// another type; that keeps value null and moves to the next typed read. Example: a
				// stored int 7 fails as String and as Boolean, then getInt returns 7 and value
				// becomes 7 as text. A missing key returns getString's default, so the later reads
				// run only for keys stored with a non-String type.
				value = MelrerelManager.getSharedPreferences().getString(key, "");

			}
			catch(Exception notStringException)
			{
				Utils.Debug(key + " isn't String");
			}

			if(value == null)
			{
				try
				{
					value = String.valueOf(MelrerelManager.getSharedPreferences().getBoolean(key, false));

				}
				catch(Exception notStringException)
				{
					Utils.Debug(key + " isn't Boolean");

				}
			}

			if(value == null)
			{
				try
				{
					value = String.valueOf(MelrerelManager.getSharedPreferences().getInt(key, Integer.MIN_VALUE));

				}
				catch(Exception notIntException)
				{
					Utils.Debug(key + " isn't Integer");

				}
			}

			if(value == null)
			{
				try
				{
					value = String.valueOf(MelrerelManager.getSharedPreferences().getLong(key, Long.MIN_VALUE));

				}
				catch(Exception notLongException)
				{
					Utils.Debug(key + " isn't Long");

				}
			}

			if(value == null)
			{
				try
				{
					value = String.valueOf(MelrerelManager.getSharedPreferences().getFloat(key, Float.NEGATIVE_INFINITY));

				}
				catch(Exception notFloatException)
				{
					Utils.Debug(key + " isn't Float");

				}
			}

			Utils.Log("getCustomFieldsValues() Value = " + value);

			// A non-empty local value becomes a one-entry JSON object without contacting the
			// server.
			if(!value.equalsIgnoreCase(""))
			{
				if(result == null)
					result = new ArrayList<String>();
				JSONObject tempJSON = new JSONObject();
				try
				{
					tempJSON.put(key, value);
					result.add(tempJSON.toString());
				}
				catch(JSONException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				if(result == null)
					result = new ArrayList<String>();
				// Not in the local cache: the server's value, else the empty one.
				ArrayList<String> fromServer = isReady() ? melrerelRestClient.getStringAttribute_V3(new ArrayList<String>(Arrays.asList(key))) : null;
				if(fromServer != null)
				{
					result.addAll(fromServer);
					continue;
				}
				JSONObject res = new JSONObject();
				try
				{
					res.put(key, value);
					result.add(res.toString());
				}
				catch(JSONException e)
				{
					e.printStackTrace();
				}
			}
		}

		// Every loop pass creates result, so it is still null only for an empty listOfAttributes.
		// The empty list is then sent to the server when ready; otherwise null is returned.
		if(result == null)
		{
			if(isReady())
				result = melrerelRestClient.getStringAttribute_V3(listOfAttributes);
		}

		return result;
	}

	public static boolean SetQuietTime(String value, String startValue, String endValue)
	{
		Utils.Log("SetQuietTime() Called");

		// Passes the three strings to the client unchanged; no format check happens here.
		return melrerelRestClient.setQuietTime(value, startValue, endValue);
	}

	public static boolean OptOut(String value, boolean toggleValue)
	{
		Utils.Log("OptOut() Called");

		// Sends through the SQS endpoint only, with no V3 fallback, unlike the two increase
		// methods below.
		return melrerelRestClient.OptOut_SQS(value, toggleValue);

	}

	public static boolean increaseNumProductPurchased(String value)
	{
		Utils.Log("increaseNumProductPurchased() Called");

		// The SQS endpoint gets the raw string. Only when it returns false is the value parsed for
		// the V3 call, so a non-numeric string then throws NumberFormatException to the caller.
		boolean res = melrerelRestClient.increaseNumProductPurchased_SQS(value);
		if(!res) // Failed to get from SQS, Try V3
			res = melrerelRestClient.increaseNumProductPurchased_V3(Integer.parseInt(value));

		return res;
	}

	public static boolean increaseInAppPayment(String value)
	{
		Utils.Log("increaseInAppPayment() Called");
		// Same SQS-then-V3 order as the purchase counter, with Float.parseFloat for the fallback:
		// 2.5 is sent as text first, and as the float 2.5 only if that fails.
		boolean res = melrerelRestClient.increaseInAppPayment_SQS(value);
		if(!res) // Failed to get from SQS, Try V3
			res = melrerelRestClient.increaseInAppPayment_V3(Float.parseFloat(value));

		return res;
	}

	/*****************************
	 * get From Shared Preference section
	 *****************************/

	public static boolean getSoundEnableValue()
	{
		// The preference getters below fall back to their defaults both when the key is unset and
		// when reading throws. Sound, push and badge default to true; inbox and feedback default
		// to false.
		try
		{
			return MelrerelManager.getSharedPreferences().getBoolean("soundEnabled", true);
		}
		catch(Exception ex)
		{
			Utils.Error("Couldn't get soundEnabled Value, True as Default");
			return true;
		}
	}

	public static boolean getPushEnableValue()
	{
		try
		{
			return MelrerelManager.getSharedPreferences().getBoolean("pushEnabled", true);
		}
		catch(Exception ex)
		{
			Utils.Error("Couldn't get pushEnabled Value, return true as default");
		}

		return true;
	}

	public static boolean getBadgeEnableValue()
	{
		try
		{
			return MelrerelManager.getSharedPreferences().getBoolean("badgeEnabled", true);
		}
		catch(Exception ex)
		{
			Utils.Error("Couldn't get badgeEnabled Value, True as Default");
			return true;
		}
	}

	public static boolean getInboxEnableValue()
	{
		try
		{
			return MelrerelManager.getSharedPreferences().getBoolean("inboxEnabled", false);
		}
		catch(Exception ex)
		{
			Utils.Error("Couldn't get inboxEnabled Value, False as Default");
			return false;
		}
	}

	public static boolean getFeedbackEnableValue()
	{
		try
		{
			// Feedback comes from MelrerelManager.isFeedbackEnabled_V3 rather than from a
			// preference key.
			return MelrerelManager.isFeedbackEnabled_V3();
		}
		catch(Exception ex)
		{
			Utils.Error("Couldn't get feedbackEnabled Value , False as Default");
			return false;
		}
	}

	/*****************************
	 * Set Custom Field Section
	 *****************************/

	public static boolean setCustomField(String aName, Object aValue)
	{
		// Sorts aValue by its toString text: Utils.isNumeric picks numeric over string, and a '.'
		// picks the float path over the integer path. Each attempt sends a one-entry JSON object
		// through setAttributesJSON and tries setAttributesJSON_V3 when that returns false. The
		// value is stored locally through MelrerelManager.setConfiguration only after a send
		// succeeds. aValue must not be null, since toString is called first.
		Utils.Log("setCustomField() Called");
		Map<String, String> customStringFields = null;
		Map<String, Float> customNumericFloatFields = null;
		Map<String, Double> customNumericDoubleFields = null;
		Map<String, Long> customNumericLongFields = null;
		Map<String, Integer> customNumericIntFields = null;
		JSONObject jsonFromMap = null;
		Boolean result = false;

		String maybeNumber = aValue.toString();
		Boolean isNumericFlag = Utils.isNumeric(maybeNumber);

		/* Numeric values */
		if(isNumericFlag)
		{
			Utils.Debug("setCustomField isNumericFlag True for :" + maybeNumber);
			if(!maybeNumber.contains("."))
			{
				try
				{
					// Integer is tried first; a value such as 3000000000 overflows
					// Integer.parseInt and is retried below as a long.
					int val = Integer.parseInt(maybeNumber);
					customNumericIntFields = new HashMap<String, Integer>();
					customNumericIntFields.put(aName, val);
					jsonFromMap = new JSONObject(customNumericIntFields);
					result = melrerelRestClient.setAttributesJSON(jsonFromMap);
					// After the first endpoint succeeds, the parsed number is stored; after the V3
					// fallback, the original aValue object is stored instead.
					if(result)
						MelrerelManager.setConfiguration(aName, val);
					else
					{
						result = melrerelRestClient.setAttributesJSON_V3(jsonFromMap);
						if(result)
							MelrerelManager.setConfiguration(aName, aValue);
					}
				}
				catch(Exception e)
				{
					// Any exception in the integer attempt reaches this catch, including one
					// thrown by the send calls, and the same text is then tried as a long.
					Utils.Debug("setCustomField  Not an Integer :" + e.getMessage());

					try
					{
						Utils.Debug("setCustomField instanceof Long");
						long val = Long.parseLong(maybeNumber);
						customNumericLongFields = new HashMap<String, Long>();
						customNumericLongFields.put(aName, val);
						jsonFromMap = new JSONObject(customNumericLongFields);
						result = melrerelRestClient.setAttributesJSON(jsonFromMap);
						if(result)
							MelrerelManager.setConfiguration(aName, val);
						else
						{
							result = melrerelRestClient.setAttributesJSON_V3(jsonFromMap);
							if(result)
								MelrerelManager.setConfiguration(aName, aValue);
						}
					}
					catch(Exception e1)
					{
						Utils.Debug("setCustomField  Not an Long :" + e1.getMessage());
					}
				}
			}
			else
			{
				try
				{
					// Float.parseFloat runs here for the log and again below. The double path runs
					// only if it throws, or if a send call in this block throws.
					Utils.Debug("setCustomField  is an Float :" + Float.parseFloat(maybeNumber));
					Utils.Debug("setCustomField instanceof Float");
					float val = Float.parseFloat(maybeNumber);
					customNumericFloatFields = new HashMap<String, Float>();
					customNumericFloatFields.put(aName, val);
					jsonFromMap = new JSONObject(customNumericFloatFields);
					result = melrerelRestClient.setAttributesJSON(jsonFromMap);
					if(result)
						MelrerelManager.setConfiguration(aName, val);
					else
					{
						result = melrerelRestClient.setAttributesJSON_V3(jsonFromMap);
						if(result)
							MelrerelManager.setConfiguration(aName, aValue);
					}
				}
				catch(Exception e)
				{
					Utils.Debug("setCustomField  Not an Float :" + e.getMessage());

					try
					{
						Utils.Debug("setCustomField  is an Double :" + Double.parseDouble(maybeNumber));
						double val = Double.parseDouble(maybeNumber);
						customNumericDoubleFields = new HashMap<String, Double>();
						customNumericDoubleFields.put(aName, val);
						jsonFromMap = new JSONObject(customNumericDoubleFields);
						result = melrerelRestClient.setAttributesJSON(jsonFromMap);
						if(result)
							MelrerelManager.setConfiguration(aName, val);
						else
						{
							result = melrerelRestClient.setAttributesJSON_V3(jsonFromMap);
							if(result)
								MelrerelManager.setConfiguration(aName, aValue);
						}
					}
					catch(Exception e1)
					{
						Utils.Debug("setCustomField  Not an Double :" + e1.getMessage());
					}
				}
			}
		}
		/* String values */
		else
		{
			// Strings are sent unchanged after a date check that only logs. The marker
			// apx_current_date is first replaced by the current device time in the
			// yyyy-MM-dd'T'HH:mm:ss pattern.
			Utils.Debug("setCustomField isNumericFlag False for :" + aValue.toString());
			Utils.Debug("setCustomField instanceof String");
			String pattern = "yyyy-MM-dd'T'HH:mm:ss";
			SimpleDateFormat sdf = new SimpleDateFormat(pattern);
			String dateToCheck = aValue.toString();

			if(dateToCheck.equalsIgnoreCase("apx_current_date"))
			{
				SimpleDateFormat df = new SimpleDateFormat(pattern);
				dateToCheck = df.format(Calendar.getInstance().getTime());
			}
			else
			{
				try
				{
					Date d = sdf.parse(dateToCheck);
					Utils.Debug("setCustomField instanceof Date : " + d);
				}
				catch(Exception e)
				{
					Utils.Debug("setCustomField Not Date : " + e.getMessage());
				}
			}

			customStringFields = new HashMap<String, String>();
			customStringFields.put(aName, dateToCheck);
			jsonFromMap = new JSONObject(customStringFields);
			// Both branches store aValue locally, so for the marker the text apx_current_date is
			// saved, not the formatted time that was sent.
			result = melrerelRestClient.setAttributesJSON(jsonFromMap);
			if(result)
				MelrerelManager.setConfiguration(aName, aValue);
			else
			{
				result = melrerelRestClient.setAttributesJSON_V3(jsonFromMap);
				if(result)
					MelrerelManager.setConfiguration(aName, aValue);
			}
		}

		return result;
	}

	private static boolean unsetStringFields(Map<String, String> strFields)
	{
		// Sends strFields through setAttributesJSON only, without the V3 fallback that
		// setCustomField uses; any exception returns false.
		Utils.Log("unsetStringFields() Called");

		try
		{
			JSONObject jsonFromMap = new JSONObject(strFields);
			return melrerelRestClient.setAttributesJSON(jsonFromMap);
		}
		catch(Exception ex)
		{
			Utils.Error("Melrerel.unsetStringFields() : Excpetion = " + ex.getMessage() + ", False as Default");
			return false;
		}
	}

	/*****************************
	 * CoPPA Section
	 *****************************/

	public static void shouldShowCoppaNextDay(String activityClassName, String coppaLink)
	{
		// Reads the file written by showCoppa's evening branch, such as Old=3,New=4, takes the
		// number after = in the second comma-separated part, and compares it with today's
		// Calendar.DAY_OF_WEEK. On a match showCoppa runs and the file is deleted; on another day
		// the file is kept for a later check. A missing or malformed file throws and is only
		// logged.
		Utils.Log("shouldShowCoppaNextDay() Called");

		InputStream inputStream = null;
		try
		{
			inputStream = MelrerelManager.mContext.openFileInput("coppaFile.bin");
			InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
			BufferedReader bufferedReader = null;
			StringBuilder sb = new StringBuilder();
			String line;

			try
			{
				bufferedReader = new BufferedReader(inputStreamReader);
				while((line = bufferedReader.readLine()) != null)
				{
					sb.append(line);
				}

			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				if(bufferedReader != null)
				{
					try
					{
						bufferedReader.close();
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			}
			String fileContent = sb.toString();

			// The text needs a comma and an = in the second part; a shorter form throws an index
			// error that the outer catch logs.
			String[] parts = fileContent.split(",");
			String[] innerParts = parts[1].split("=");
			int dayOfWeekFromFile = Integer.parseInt(innerParts[1]);

			Calendar today = Calendar.getInstance();
			int dayOfWeek = today.get(Calendar.DAY_OF_WEEK);

			if(dayOfWeek == dayOfWeekFromFile)
			{
				showCoppa(activityClassName, coppaLink);
				boolean isDeleted = MelrerelManager.mContext.deleteFile("coppaFile.bin");
				if(isDeleted)
				{
					Utils.Debug("shouldShowCoppaNextDay Done , CoPPA Already Scheduled");
				}
			}

		}
		catch(Exception e)
		{
			Utils.Error("Coppa : not available , Exception printed in debug mode");
			Utils.Error("Coppa : Childrens Online Privacy Protection Act - Applicable in the US");
			Utils.DebugException(e);
		}

	}

	public static void showCoppa(String activityClassName, String coppaLink)
	{
		// Time zone IDs for which the notice is handled; a device in any other zone gets nothing
		// from this method.
		String[] coppaLocations = new String[]
		{
		        "America/Adak", "America/Anchorage", "America/Atka", "America/Boise", "America/Chicago", "America/Coral_Harbour", "America/Denver", "America/Detroit", "America/Ensenada", "America/Fort_Wayne",
		        "America/Indiana/Indianapolis", "America/Indiana/Knox", "America/Indiana/Marengo", "America/Indiana/Petersburg", "America/Indiana/Tell_City", "America/Indiana/Vevay", "America/Indiana/Vincennes",
		        "America/Indiana/Winamac", "America/Indianapolis", "America/Juneau", "America/Kentucky/Louisville", "America/Kentucky/Monticello", "America/Knox_IN", "America/Los_Angeles", "America/Louisville",
		        "America/Menominee", "America/Metlakatla", "America/New_York", "America/Nome", "America/North_Dakota/Beulah", "America/North_Dakota/Center", "America/North_Dakota/New_Salem", "America/Phoenix",
		        "America/Shiprock", "America/Sitka", "America/Thule", "America/Virgin", "America/Yakutat", "EST", "EST5EDT", "Etc/GMT+10", "Etc/GMT+3", "Etc/GMT+4", "Etc/GMT+5", "Etc/GMT+6", "Etc/GMT+7",
		        "Etc/GMT+8", "Etc/GMT+9", "GMT", "Pacific/Honolulu", "US/Alaska", "US/Aleutian", "US/Arizona", "US/Central", "US/Eastern", "US/East-Indiana", "US/Hawaii", "US/Indiana-Starke", "US/Michigan",
		        "US/Mountain", "US/Pacific", "US/Pacific-New", "US/Samoa", "UTC"
		};

		Calendar cal = Calendar.getInstance();
		TimeZone tz = cal.getTimeZone();
		String timeZoneID = tz.getID();

		for(String item : coppaLocations)
		{
			// endsWith also accepts a device zone ID equal to the tail of an entry. The loop keeps
			// going after a match, so each matching entry runs the body.
			if(item.endsWith(timeZoneID))
			{
				Calendar now = Calendar.getInstance(TimeZone.getTimeZone(tz.getID()));
				int hourNow = now.get(Calendar.HOUR_OF_DAY);

				// coppa_shown stays 0 until the morning branch sets it to 1. The evening branch
				// leaves it at 0, so the next-day attempt can still pass this check.
				if(MelrerelManager.getCoppaShown() == 0)
				{
					// The alarm time is 20:00:00 on the current day. Milliseconds are not reset,
					// so it fires within the first second after 20:00:00.
					Calendar alarmTime = Calendar.getInstance();
					alarmTime.set(Calendar.HOUR_OF_DAY, 20);
					alarmTime.set(Calendar.MINUTE, 0);
					alarmTime.set(Calendar.SECOND, 0);
					int dayOfWeek = alarmTime.get(Calendar.DAY_OF_WEEK);

					// Before 20:00 an alarm is set for tonight; from 20:00 on, the attempt is
					// deferred to the next day through coppaFile.bin.
					if(hourNow >= 0 && hourNow < 20)
					{
						MelrerelManager.setConfiguration("coppa_shown", 1);
						Intent intent = new Intent(MelrerelManager.mContext, OnCoppaReciever.class);
						intent.putExtra("coppa_screen", activityClassName);
						intent.putExtra("coppa_link", coppaLink);
						// A later call with the same request code and intent reuses this
						// PendingIntent, and FLAG_UPDATE_CURRENT replaces its extras.
						// AlarmManager.set then replaces any earlier alarm for it.
						PendingIntent sender = PendingIntent.getBroadcast(MelrerelManager.mContext, 192837, intent, PendingIntent.FLAG_UPDATE_CURRENT);

						AlarmManager am = (AlarmManager) MelrerelManager.mContext.getSystemService(Context.ALARM_SERVICE);

						am.set(AlarmManager.RTC_WAKEUP, alarmTime.getTimeInMillis(), sender);
					}
					else
					{
						// Calendar days run 1..7, so wrap Saturday to Sunday
						int dayOfWeekNew = dayOfWeek % 7 + 1;
						// Example: on Tuesday (3) the file holds Old=3,New=4, and
						// shouldShowCoppaNextDay acts when DAY_OF_WEEK reads 4.
						String fileContent = "Old=" + dayOfWeek + ",New=" + (dayOfWeekNew);
						String FILENAME = "coppaFile.bin";
						FileOutputStream fos = null;

						try
						{
							fos = MelrerelManager.mContext.openFileOutput(FILENAME, Context.MODE_PRIVATE);
							fos.write(fileContent.getBytes());
						}
						catch(Exception e)
						{
							Utils.Error("CoPPA File - Writing Error");
						}
						finally
						{
							try
							{
								// When openFileOutput failed, fos is null and this call throws;
								// the catch logs it as a closing error.
								fos.close();
							}
							catch(Exception e)
							{
								Utils.Error("CoPPA File - File Closing Error");
							}
						}
					}
				}
			}
		}

	}

	/*****************************
	 * Inbox Activity Section
	 *****************************/

	public static void ShowInbox()
	{
		// Gated on the stored inboxEnabled preference, while isCustomInboxEnabled asks
		// MelrerelManager.isInboxEnabled. A failed launch, such as an undeclared activity, is only
		// logged.
		if(getInboxEnableValue())
		{
			if(MelrerelManager.mContext != null)
			{
				try
				{
					Intent intent = new Intent(MelrerelManager.mContext, Inbox.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					MelrerelManager.mContext.startActivity(intent);
				}
				catch(Exception activityException)
				{
					Utils.Error("Could not open Inbox Activity. Message : " + activityException.getMessage());
					Utils.Error("Could not open Inbox Activity. Did you declare it in your AndroidManifest file?");
				}
			}
			else
			{
				Utils.Error("Could not open Inbox Activity. Context issue.");
			}
		}
		else
		{
			Utils.Error("Could not open Inbox Activity. Inbox not Enabled");
		}
	}

	public static void ShowFeedback()
	{
		// isFeedbackEnabled_V3 is called without the exception guard of getFeedbackEnableValue, so
		// an exception it throws reaches the caller.
		if(MelrerelManager.isFeedbackEnabled_V3())
		{
			if(MelrerelManager.mContext != null)
			{
				try
				{
					Intent intent = new Intent(MelrerelManager.mContext, Feedback.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					MelrerelManager.mContext.startActivity(intent);
				}
				catch(Exception activityException)
				{
					Utils.Error("Could not open Feedback Activity. Did you declare it in your AndroidManifest file?");
				}
			}
			else
			{
				Utils.Error("Could not open Feedback Activity. Context issue.");
			}
		}
		else
		{
			Utils.Error("Could not open Feedback Activity. Feedback not Enabled");
		}
	}

	/*****************************
	 * Custom Messages Section
	 *****************************/

	public static boolean isCustomInboxEnabled()
	{
		// Both the inbox and the custom inbox must be enabled in MelrerelManager; either one off
		// gives false.
		if(MelrerelManager.isInboxEnabled() && MelrerelManager.isCustomInboxEnabled())
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public static ArrayList<Message> getInboxMessages()
	{
		// Returns null when inboxEnabled is false or customInbox is still 0, and an empty list
		// when MelrerelManager.getMessages returns null. These checks read preferences directly
		// instead of calling isCustomInboxEnabled.
		HashMap<Long, Message> messages = null;
		Map<Long, Message> map = null;
		ArrayList<Message> messagesList = new ArrayList<Message>();

		if(MelrerelManager.getSharedPreferences().getBoolean("inboxEnabled", false))
		{
			if(MelrerelManager.getSharedPreferences().getString("customInbox", "0").equalsIgnoreCase("0"))
			{
				Utils.Error("Custom Inbox is not Licensed in this Application");
				Utils.Error("Contact Melrerel for Licensing");
				return null;
			}
			else
			{
				String last_id = MelrerelManager.getLastMessageID_V3();
				messages = MelrerelManager.getMessages(last_id);
				if(messages != null)
				{
					// The TreeMap sorts by id ascending and each message is inserted at index 0,
					// so the list ends up in descending id order: ids 3, 7, 5 come out as 7, 5, 3.
					map = new TreeMap<Long, Message>(messages);
					System.out.println("After Sorting:");
					Set entries = map.entrySet();
					Iterator iterator = entries.iterator();

					while(iterator.hasNext())
					{
						Map.Entry entry = (Map.Entry) iterator.next();
						Utils.Debug(entry.getKey() + ": ");
						Utils.Debug(((Message) entry.getValue()).getPostDate().toLocaleString());
						messagesList.add(0, (Message) entry.getValue());
					}
				}
				else
				{
					Utils.Log("Custom Inbox is Empty");
				}
			}
		}
		else
		{
			Utils.Error("Inbox is not Licensed in this Application");
			Utils.Error("Contact Melrerel for Licensing");
			return null;
		}
		return messagesList;
	}

	public static void deleteMessage(long id)
	{
		// deletedMessages holds the row count from the DAO update. It stays 0 when the message is
		// already deleted, has no row (queryForId returns null and the next line throws), or an
		// exception occurs, and only a positive count leads to the broadcast.
		int deletedMessages = 0;

		try
		{
			Message message = MelrerelManager.getHelper().getMessageDao().queryForId(id);
			if(!message.isDeleted())
			{
				Utils.Debug("Message ID (" + id + ") Needs to be Deleted");
				// The delete is soft: the row is kept and flagged as read and deleted;
				// countReadMessages leaves deleted rows out of both counts.
				message.setRead(true);
				message.setDeleted(true);
				deletedMessages += MelrerelManager.getHelper().getMessageDao().update(message);

				NotificationManager mNotificationManager = (NotificationManager) MelrerelManager.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
				// The notification for this id is handed to the NotificationPriorityQueue
				// singleton only after the database update has run.
				NotificationPriorityQueue.getInstance().removeMessageFromNotificationManager(mNotificationManager, id);
			}
			else
			{
				Utils.Debug("Message ID (" + id + ") Already Deleted");
			}
		}
		catch(Exception e)
		{
			if(e.getMessage() != null)
				Utils.Error("Failed deleting Message ID " + id + "," + "with Exception " + e.getMessage());
			Utils.DebugException(e);
		}

		if(deletedMessages > 0)
		{
			Utils.Debug("Success deleting Message ID : " + id);

			// The MELREREL_INBOX_UPDATE broadcast is sent only when the custom inbox is off.
			if(!Melrerel.isCustomInboxEnabled())
			{
				Intent inbox_broadcast = new Intent("MELREREL_INBOX_UPDATE");
				MelrerelManager.getContext().sendBroadcast(inbox_broadcast);
			}
		}
		else
		{
			Utils.Warn("Failed deleting Message ID : " + id + "," + "Check if already deleted");
		}
	}

	public static Message getMessageByID(long id)
	{
		// ORMLite's queryForId returns null when no row has this id; an SQLException also leaves
		// null.
		Message message = null;

		try
		{
			message = MelrerelManager.getHelper().getMessageDao().queryForId(id);
		}
		catch(SQLException e)
		{
			e.printStackTrace();
		}

		return message;
	}

	public static void openMelrerelMessage(Message msgToOpen)
	{
		// Opens InboxMessage for one stored message; fromCustomInbox carries the value of
		// isCustomInboxEnabled at the moment of opening. msgToOpen must not be null.
		Intent viewIntent = new Intent(MelrerelManager.getmContext(), InboxMessage.class);
		viewIntent.putExtra("url", msgToOpen.getLink());
		viewIntent.putExtra("messageId", msgToOpen.getId());
		viewIntent.putExtra("hasMessage", true);
		viewIntent.putExtra("fromInbox", true);
		viewIntent.putExtra("fromCustomInbox", Melrerel.isCustomInboxEnabled());
		viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		MelrerelManager.getmContext().startActivity(viewIntent);
	}

	/**
	 * Add CustomField oriented Key/Value Pair, To Registration Request String / JSONObject or JSONArray
	 * 
	 * @param key
	 *            String
	 * @param value
	 *            Object
	 */
	public static void addCustomFieldToRegistration(String key, Object value)
	{
		// A value reaches MelrerelManager's additional registration fields only after it passes
		// every check below: not a second alias, a non-empty key and value text, and neither a
		// JSONArray nor a JSONObject. The existing-alias lookup uses the exact key alias, while
		// the new key is compared ignoring case.
		if((key != null) & (value != null))
		{
			// To avoid duplicate 'alias' key, Force Alias
			if(MelrerelManager.getAdditionalRegistrationFields().containsKey("alias") && (key.equalsIgnoreCase("alias")))
			{
				Utils.Error("Cant add Value as Duplicate Alias String");
				return;
			}

			if((key.length() == 0) || key.equalsIgnoreCase(""))
			{
				Utils.Error("Cant add Key as Empty String (zero length)");
				return;
			}

			if((value.toString().length() == 0) || value.toString().equalsIgnoreCase(""))
			{
				Utils.Error("Cant add Value as Empty String (zero length)");
				return;
			}

			if(value instanceof JSONArray)
			{
				Utils.Error("Cant add value as JSONArray");
				return;
			}

			if(value instanceof JSONObject)
			{
				Utils.Error("Cant add value as JSONObject");
				return;
			}

			/* START ========================= Date Content =================== */

			String pattern = "yyyy-MM-dd'T'HH:mm:ss";
			SimpleDateFormat sdf = new SimpleDateFormat(pattern);
			String dateToCheck = value.toString();

			// Only the marker apx_current_date changes the value, to the current device time as
			// text. Any other string, date or not, is stored unchanged, because the parse only
			// logs.
			if(dateToCheck.equalsIgnoreCase("apx_current_date"))
			{
				SimpleDateFormat df = new SimpleDateFormat(pattern);
				value = df.format(Calendar.getInstance().getTime());
			}
			else
			{
				try
				{
					Date d = sdf.parse(dateToCheck);
					Utils.Debug("addCustomFieldToRegistration instanceof Date : " + d);
				}
				catch(Exception e)
				{
					Utils.Debug("addCustomFieldToRegistration value Not Date : " + e.getMessage());
				}
			}

			/* END ========================= Date Content =================== */

			MelrerelManager.getAdditionalRegistrationFields().put(key, value);
		}
		else
		{
			// Each null argument is logged separately, and the method returns without storing
			// anything.
			if(key == null)
				Utils.Error("Cant add key as null");
			if(value == null)
				Utils.Error("Cant add value as null");

			return;
		}
	}

}
