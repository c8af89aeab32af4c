package com.melrerel;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.melrerel.connection.MelrerelClient;
import com.melrerel.inbox.Message;
import com.melrerel.inbox.Update;
import com.melrerel.utils.ObjectSerializer;
import com.melrerel.utils.Utils;
import com.j256.ormlite.android.AndroidCompiledStatement;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.StatementBuilder;

import java.sql.SQLException;
import java.util.ArrayList;

import org.json.JSONObject;

/***
 * The Class Melrerel, this class is a facade to the Melrerel platform and
 * provides a straight forward usage in order to control every aspect of an Melrerel
 * lifecycle.
 */
public class Melrerel {

	/**
	 * Set only through setClient; every server call below dereferences it after isReady() passes,
	 * so readiness must never be reported before a client is assigned.
	 */
	private static MelrerelClient mClient;

	/**
	 * Sets up the whole Melrerel system, stores the context and configuration
	 * and starts the background setup.
	 * Be sure to check {@code isReady} before performing other Melrerel
	 * operations.
	 * @param context
	 *            the context
	 * @param configuration
	 *            - the configuration of the Melrerel system.
	 */
	public static void Setup(Context context, Configuration configuration) {
		// Context and configuration must be stored before setAppVersion and the default settings
		// below, since both read or write through MelrerelManager.
		MelrerelManager.mContext = context;
		MelrerelManager.mConfiguration = configuration;
		setAppVersion();
		//Set mailbox defaults 
		if (MelrerelManager.getAppId() == 0L) {
			MelrerelManager.setConfiguration("mailboxTitle", "Inbox");
			MelrerelManager.setConfiguration("RTL", true);
			MelrerelManager.setConfiguration("moreAppsEnabled", false);
			MelrerelManager.setConfiguration("feedbackEnabled", false);
		}
		// The logger is set up only after the configuration writes, so debug output from those
		// writes is not routed through it.
		Utils.setupLogger();
		
		// Setup runs asynchronously; isReady() stays false until it finishes, so calls made right
		// after Setup return false or null.
		new Setup().execute();
		return;
	}

	private static void setAppVersion() {
		// Version values are filled in only when none were set, so an app-provided AppVersion is
		// kept.
		if (Configuration.AppVersion == null) {
			int appVersion = 6;
			MelrerelManager.mConfiguration.setAppVersion(appVersion);
			String ClientVersion = "1.23";
			Configuration.setAppClientVersion(ClientVersion);
		}
	}

	/**
	 * Indicates if the Melrerel system is ready to accept new calls. Each Melrerel api
	 * call must be inside the {@code isReady} check. The following code example
	 * describes the usage: {@code if (isReady()) { ... call API ... }}.
	 * @return true, if the system is Ready.
	 */
	public static boolean isReady() {
		// Reading mReady has no side effect beyond the debug line; callers get false rather than
		// an exception when not ready.
		if (MelrerelManager.mReady == false)
			Utils.Debug("Melrerel is not ready yet!");

		return MelrerelManager.mReady;
	}

 
	/**
	 * This method should be called whenever your primary <Activity> is started.
	 * In the background it waits for the system to become ready (up to 5 tries,
	 * 5 seconds apart), then reports the application as active and starts
	 * a messages update.
	 */
	public static void onStart() {
		Utils.Debug("onStart is called");
		// Polls readiness at most 5 times with 5000 ms sleeps, about 25 seconds in all, off the
		// calling thread.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				int wait = 0;

				// wait is post-incremented, so after a success on the 5th try wait is 5 and the
				// failure message below is still logged.
				while (wait++ < 5) {
					if (!Melrerel.isReady()) {
						try {
							// An interrupt is logged and the loop continues, so interruption does
							// not stop the polling.
							Thread.sleep(5000L);
						} catch (InterruptedException e) {
							Utils.Debug("reportApplicationActive error: failed to sleep while waiting to isReady()");
							Utils.DebugException(e);
						}
					} else {
						try {
							MelrerelManager.reportApplicationActive();
							//get Message and Update
							new Update().execute("Regular");
						} catch (MelrerelClientException e) {
							Utils.DebugException(e);
						}
						// Leave after a single report attempt even if it threw, so the application
						// is reported active at most once per onStart.
						break;
					}
				}
				if (wait >= 5) {
					Utils.Debug("reportApplicationActive error: failed to notify even after 5 times");
				}
				return null;
			}
		}.execute();
	}

	/**
	 * On stop handler.
	 */
	public static void onStop() {
		Utils.Debug("onStop is called");
		if (isReady()) {
			// Recorded only when ready; calls before setup completes are dropped.
			MelrerelManager.setTimeInAppT1();
		}
	}

	/**
	 * This method sets an alias for the given device. This alias will be
	 * remembered and assigned for the given device ID. At anytime you can get
	 * the alias of the device using the {@code getDeviceAlias} method.
	 * @param alias
	 *            the alias to be assgined to the device
	 * @return success indicator
	 */
	public static boolean setDeviceAlias(String alias) {

		boolean success = true;
		String prevAlias = MelrerelManager.getSharedPreferences().getString(Actions.ALIAS, null);
		// The server is contacted only when the alias differs from the cached one; a repeat call
		// with the same alias returns true without any network traffic, even when not ready.
		if (prevAlias == null || !prevAlias.equals(alias)) {
			if (isReady()) {
				JSONObject response = mClient.alias("set", alias);
				success = mClient.getBooleanResult(response);
				if (success) {
					// The local cache is updated only after the server confirms, keeping cache and
					// server in step.
					success = MelrerelManager.setConfiguration(Actions.ALIAS, alias);
				}
			} else {
				success = false;
			}
		}
		return success;
	}

	/**
	 * Remove the alias of the current device.
	 * @return true, if successful
	 */
	public static boolean removeDeviceAlias() {
		JSONObject response = null;
		boolean success = false;

		if (isReady()) {
			response = mClient.alias("remove", null);
			success = mClient.getBooleanResult(response);
			if (success) {
				// The cache removal result is ignored; success reflects the server only.
				MelrerelManager.removeConfiguration(Actions.ALIAS);
			}
		}
		return success;
	}

	/**
	 * Returns the alias of the current device
	 * @return the device alias or null
	 */
	public static String getDeviceAlias() {
		JSONObject response = null;
		String alias = null;

		if (isReady()) {
			response = mClient.alias("get", null);
			// Always asks the server; the cached alias is not consulted.
			alias = mClient.getStringResult(response);
		}

		return alias;
	}

	/**
	 * Clean the locally cached alias.
	 * @return true, if successful
	 */
	public static boolean cleanAliasCache() {
		// Only local state is cleared, so the next setDeviceAlias with the same value will reach
		// the server again.
		return MelrerelManager.removeConfiguration(Actions.ALIAS);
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
	@SuppressWarnings("unchecked")
	public static boolean addTagsToDevice(ArrayList<String> tags) {
		JSONObject response = null;
		boolean success = true;
		String prevTagsHashValue = "";
		ArrayList<String> tagsList = null;

		//
		// Read the previously stored tags
		prevTagsHashValue = MelrerelManager.getSharedPreferences().getString("tags", null);
		try {
			// A missing or unreadable stored list is treated as absent, forcing a server update.
			tagsList = (ArrayList<String>) ObjectSerializer.deserialize(prevTagsHashValue);
		} catch (Exception e) {
			tagsList = null;
		}

		// ArrayList hashCode depends on element order, so the same tags in another order count as
		// a change and are resent.
		if (tagsList == null || tagsList.hashCode() != tags.hashCode()) {
			if (isReady()) {
				response = mClient.tag("set", tags);
				success = mClient.getBooleanResult(response);
				if (success) {
					success = MelrerelManager.setConfiguration("tags", tags);
				}
			} else {
				success = false;
			}
		}
		return success;
	}

	/**
	 * Remove Tags from device.
	 * 
	 * @param tags -
	 *            the tags to remove
	 * @return true on success
	 */
	public static boolean removeTagsFromDevice(ArrayList<String> tags) {
		JSONObject response = null;
		boolean success = false;

		if (isReady()) {
			response = mClient.tag("remove", tags);
			success = mClient.getBooleanResult(response);
			if (success) {
				// All cached tags are dropped even when only some were removed, so the next
				// addTagsToDevice always reaches the server.
				MelrerelManager.removeConfiguration("tags");
			}
		}

		return success;
	}

	/**
	 * Gets the device tags from the server.
	 * @return the device tags
	 */
	public static ArrayList<String> getDeviceTags() {
		JSONObject response = null;
		ArrayList<String> tags = null;

		if (isReady()) {
			response = mClient.tag("get");
			if (response != null) {
				tags = mClient.getArrayResult(response);
			}
		}

		return tags;
	}

	/**
	 * Gets the tag list for the account.
	 * @return the tag list
	 */
	public static ArrayList<String> getTagList() {
		JSONObject response = null;
		ArrayList<String> tagList = null;

		if (isReady()) {
			response = mClient.tag("tagList");
			if (response != null) {
				tagList = mClient.getArrayResult(response);
			}
		}
		return tagList;
	}

	/**
	 * Clean the locally cached tags.
	 * @return true, if successful
	 */
	public static boolean cleanTagCache() {
		return MelrerelManager.removeConfiguration("tags");
	}

	/**
	 * Returns the os name.
	 * @return the os name
	 */
	public static String getDeviceOsName() {
		String osName = null;
		if (isReady()) {
			osName = mClient.getStringAttribute("osName");
		}
		return osName;
	}

	/**
	 * Returns the os number.
	 * @return the os number
	 */
	public static String getDeviceOsNumber() {
		String osNumber = null;
		if (isReady()) {
			osNumber = mClient.getStringAttribute("osNumber");
		}
		return osNumber;
	}

	/**
	 * Return the hardware type.
	 * @return the hardware type
	 */
	public static String getHardwareType() {
		String hardwareType = null;
		if (isReady()) {
			hardwareType = mClient.getStringAttribute("hardwareType");
		}
		return hardwareType;
	}

	/**
	 * Return device locale.
	 * @return the locale
	 */
	public static String getDeviceLocale() {
		String locale = null;
		if (isReady()) {
			locale = mClient.getStringAttribute("locale");
		}
		return locale;
	}

	/**
	 * Return the device country.
	 * @return the device country
	 */
	public static String getDeviceCountry() {
		String countryCode = null;
		if (isReady()) {
			countryCode = mClient.getStringAttribute("countryCode");
		}
		return countryCode;
	}

	/**
	 * Return the device platform.
	 * @return the device platform
	 */
	public static String getDevicePlatform() {
		String devicePlatform = null;
		if (isReady()) {
			devicePlatform = mClient.getStringAttribute("platform");
		}
		return devicePlatform;
	}

	/**
	 * Return the device sdk version.
	 * @return the device sdk version
	 */
	public static String getDeviceSdkVersion() {
		// Read locally, so unlike the other getters this works before the system is ready.
		return MelrerelManager.getAppClientVersion();
	}

	/**
	 * Gets device resolution
	 * @return the device resolution
	 */
	public static String getDeviceResolution() {
		String DeviceResolution = null;
		if (isReady()) {
			DeviceResolution = mClient.getStringAttribute("resolution");
		}
		return DeviceResolution;
	}
	
	/**
	 * Return device density.
	 * @return the device density
	 */
	public static String getDeviceDensity() {
		String DeviceResolution = null;
		if (isReady()) {
			DeviceResolution = mClient.getStringAttribute("density");
		}
		return DeviceResolution;
	}
	
	/**
	 * Increase the in app payment value.
	 * @param value
	 *            the value to add
	 * @return true, if successful
	 */
	public static boolean increaseInAppPayment(float value) {
		boolean success = false;
		if (isReady()) {
			success = mClient.assignAttribute("increase", "payment", value);
		}
		return success;
	}

	/**
	 * Increase number of product purchased value.
	 * @param value
	 *            the value to add
	 * @return true, if successful
	 */
	public static boolean increaseNumProductPurchased(int value) {
		boolean success = false;
		if (isReady()) {
			success = mClient.assignAttribute("increase", "numProductPurchased", value);
		}
		return success;
	}

	/**
	 * Gets the in app payment value.
	 * @return the in app payment
	 */
	public static Double getInAppPayment() {
		Double inAppPaymentValue = null;
		if (isReady()) {
			// Only a Double is accepted; any other numeric type returned is logged and yields
			// null.
			Object inAppPaymentObj = mClient.getAttribute("payment");
			if (inAppPaymentObj == null) {
				Utils.Log("getInAppPayment: attribute value is null");
			} else if (inAppPaymentObj instanceof Double) {
				inAppPaymentValue = (Double) inAppPaymentObj;
			} else {
				Utils.Log("getInAppPayment: " + inAppPaymentObj + " is not a valid float number");
			}
		}
		return inAppPaymentValue;
	}

	/**
	 * Gets the number of product purchased value.
	 * @return the num product purchased value
	 */
	public static Integer getNumProductPurchased() {
		Integer numProductPurchasedValue = null;
		if (isReady()) {
			// Only an Integer is accepted; a Long or Double value is logged and yields null.
			Object numProductPurchasedObj = mClient.getAttribute("numProductPurchased");
			if (numProductPurchasedObj == null) {
				Utils.Log("getNumProductPurchased: attribute value is null");
			} else if (numProductPurchasedObj instanceof Integer) {
				numProductPurchasedValue = (Integer) numProductPurchasedObj;
			} else {
				Utils.Log("getNumProductPurchased: " + numProductPurchasedObj + " is not a valid Integer number");
			}
		}
		return numProductPurchasedValue;
	}

	/**
	 * Sets the melrerel client - (private use by the system).
	 * @param melrerelClient
	 *            the new melrerel client
	 */
	public static void setClient(MelrerelClient melrerelClient) {
		mClient = melrerelClient;
	}

	/**
	 * Gets the unread messages count.
	 * @return the unread messages count
	 */
	public static int getUnreadMessages() {
		return countReadMessages(false);
	}

	/**
	 * Gets the read messages count.
	 * @return the read messages count
	 */
	public static int getReadMessages() {
		return countReadMessages(true);
	}

	/**
	 * Count UnRead and Read messages
	 * @param read
	 *            the read
	 * @return the number of messages
	 */
	private static int countReadMessages(boolean read) {
		int unreadCount = 0;
		Cursor cursor = null;
		try {
			QueryBuilder<Message, Long> queryBuilder = MelrerelManager.getHelper().getMessageDao().queryBuilder();
			// Only the id column is selected; the count comes from the cursor row count rather
			// than SQL COUNT.
			PreparedQuery<Message> preparedQuery = queryBuilder.selectColumns("_id").where().eq("read", read).prepare();
			AndroidCompiledStatement cs = (AndroidCompiledStatement) preparedQuery.compile(MelrerelManager.getHelper().getConnectionSource()
	                .getReadOnlyConnection(), StatementBuilder.StatementType.SELECT);
			cursor = cs.getCursor();
			// Any failure leaves the count at 0, so callers cannot tell an error from an empty
			// inbox.
			unreadCount = cursor.getCount();
		} catch (SQLException e) {
			Utils.Debug("countReadMessages API: problem: " + e.getMessage());
			Utils.DebugException(e);
		} catch (IllegalArgumentException ee) {
			Utils.Debug("countReadMessages problem -IllegalArgumentException:" + ee.getMessage());
			Utils.DebugException(ee);
		} catch (Exception eee) {
			Utils.Debug("countReadMessages problem :" + eee.getMessage());
			Utils.DebugException(eee);
		} finally {
			// The cursor is closed on every path, including failures after it was obtained.
			if (cursor != null)
				cursor.close();
		}
		return unreadCount;

	}

}
