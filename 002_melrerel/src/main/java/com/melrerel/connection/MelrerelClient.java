package com.melrerel.connection;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.melrerel.Melrerel;
import com.melrerel.MelrerelManager;
import com.melrerel.inbox.Message;
import com.melrerel.utils.Utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The <code>MelrerelClient</code> class is a JSON client based API to the Melrerel server. 
 * The client API hides the actual communication protocol and provides object-oriented access in Java.
 * 
 * API calls are synchronous.
 * 
 */
@SuppressLint("SimpleDateFormat")
public class MelrerelClient extends JSONServerClient {

	public MelrerelClient() {
		Melrerel.setClient(this);
	}

	/**
	 * Report device message action open.
	 * 
	 * @param messageGroupID
	 *            message group ID; a zero ID is not reported
	 * @throws JSONException
	 * 
	 *             {"action":"ReportDeviceMessageActionOpen",
	 *             "ReportDeviceMessageActionOpen":{"key":"...",
	 *             "messageGroupID":...}, "auth":{ ... }}
	 */
	public boolean reportDeviceMessageActionOpen(long messageGroupID)
			throws JSONException {

		if (messageGroupID == 0) {
			Utils.Debug("reportDeviceMessageActionOpen: message with Zero ID");
			return true;
		}

		JSONObject oJson = new JSONObject();
		oJson.put("action", "ReportDeviceMessageActionOpen");

		JSONObject params = new JSONObject();
		params.put("key", MelrerelManager.getDeviceID());
		params.put("messageGroupID", messageGroupID);
		oJson.put("ReportDeviceMessageActionOpen", params);

		JSONObject jSONObject = call(oJson);

		// check if result is OK
		boolean status = checkResponse(jSONObject);
		return status;
	}

	/**
	 * Report device push open. Send a server an indication that the user opened
	 * a push message.
	 * 
	 * @param messageGroupID
	 *            message group ID; a zero ID is not reported
	 * @throws JSONException
	 * 
	 *             <code>
	 *             {
	 * 				"action": "ReportDevicePushOpen",
	 * 				"ReportDevicePushOpen": {
	 * 					"key": "...",
	 * 					"messageGroupID": ...
	 * 				}, 
	 * 				"auth": { ... }
	 * 			}    
	 * </code>
	 */
	public boolean reportDevicePushOpen(long messageGroupID)
			throws JSONException {

		if (messageGroupID == 0) {
			Utils.Debug("reportDevicePushOpen:  message with Zero ID");
			return true;
		}

		JSONObject oJson = new JSONObject();
		oJson.put("action", "ReportDevicePushOpen");

		JSONObject params = new JSONObject();
		params.put("key", MelrerelManager.getDeviceID());
		params.put("messageGroupID", messageGroupID);
		oJson.put("ReportDevicePushOpen", params);

		JSONObject jSONObject = call(oJson);

		// check if result is OK
		boolean status = checkResponse(jSONObject);
		return status;
	}

	/**
	 * Change the device ID known to the server.
	 * 
	 * @param newKey
	 *            new device ID
	 * @param oldKey
	 *            previous device ID
	 * @throws JSONException
	 * 
	 *             <code>
	 *             {
	 * 	           "action":"ChangeDeviceID",
	 * 	           "ChangeDeviceID": { 
	 * 	             "oldkey":"...",
	 * 	             "newkey":"..."
	 *             }, 
	 *         "auth":{ ... }
	 *         }    
	 * </code>
	 */
	public boolean changeDeviceID(String newKey, String oldKey)
			throws JSONException {

		JSONObject oJson = new JSONObject();
		oJson.put("action", "ChangeDeviceID");

		JSONObject params = new JSONObject();
		params.put("newkey", newKey);
		params.put("oldkey", oldKey);
		oJson.put("ChangeDeviceID", params);

		JSONObject jSONObject = call(oJson);

		// check if result is OK
		boolean status = checkResponse(jSONObject);
		return status;
	}

	/**
	 * Register device and its properties for sending push notifications.
	 * On success the registered values are stored in the configuration.
	 * 
	 * @param pushToken
	 *            device push token
	 * @return true if the server accepted the registration
	 */
	public boolean registerDevice(String pushToken) {

		boolean status = false;

		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) MelrerelManager.getContext()
				.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);

		TimeZone tz = TimeZone.getDefault();
		Locale locale = Locale.getDefault();

		JSONObject oJson = new JSONObject();
		try {
			oJson.put("action", "RegisterDevice");

			JSONObject params = new JSONObject();
			params.put("key", MelrerelManager.getDeviceID());
			params.put("pt", pushToken);
			params.put("apv",	MelrerelManager.getAppVersion());
			params.put("apcv",MelrerelManager.getAppClientVersion());
			params.put("ht", Build.MODEL);
			params.put("onm", Build.VERSION.RELEASE);
			params.put("onu", Build.VERSION.SDK_INT);
			params.put("cl", locale.toString());
			params.put("tzn",	 tz.getID());
			params.put("tzs", (tz.getRawOffset() / 1000) + (tz.getDSTSavings() / 1000));
			params.put("platform", "Android");
			params.put("resolution", dm.widthPixels + "x" + dm.heightPixels);
			params.put("density", dm.densityDpi);
			params.put("doPush", MelrerelManager.isPushEnabled());
			params.put("doSound", MelrerelManager.isSoundEnabled());
			params.put("doVib", MelrerelManager.isVibrateEnabled());

			oJson.put("RegisterDevice", params);
			JSONObject jSONObject = call(oJson);
			// check if result is OK
			status = checkResponse(jSONObject);
			if (status) {
				MelrerelManager.setConfiguration(
						"registration_values_key",
						MelrerelManager.getDeviceID());
				MelrerelManager.setConfiguration(
						"registration_values_pt", pushToken);
				MelrerelManager.setConfiguration(
						"registration_values_apv",
						MelrerelManager.getAppVersion());
				MelrerelManager.setConfiguration(
						"registration_values_apcv",
						MelrerelManager.getAppClientVersion());
				MelrerelManager.setConfiguration(
						"registration_values_ht",
						Build.MODEL);
				MelrerelManager.setConfiguration(
						"registration_values_onm",
						Build.VERSION.RELEASE);
				MelrerelManager.setConfiguration(
						"registration_values_onu",
						Build.VERSION.SDK_INT);
				MelrerelManager.setConfiguration(
						"registration_values_cl",
						locale.toString());
				MelrerelManager.setConfiguration(
						"registration_values_tzn",
						tz.getID());
				MelrerelManager.setConfiguration(
						"registration_values_tzs",
						(tz.getRawOffset() / 1000)
								+ (tz.getDSTSavings() / 1000));
				MelrerelManager.setConfiguration(
						"registration_values_platform",
						"Android");
				MelrerelManager.setConfiguration(
						"registration_values_resolution", dm.widthPixels
								+ "x" + dm.heightPixels);
				MelrerelManager.setConfiguration(
						"registration_values_density", dm.densityDpi);
				MelrerelManager.setConfiguration(
						"registration_values_doPush",
						MelrerelManager.isPushEnabled());
				MelrerelManager.setConfiguration(
						"registration_values_doSound",
						MelrerelManager.isSoundEnabled());
				MelrerelManager.setConfiguration(
						"registration_values_doVib",
						MelrerelManager.isVibrateEnabled());
				MelrerelManager.setConfiguration(
						"registration_values_timestamp",
						new Date().getTime());

			}

			else {
				Utils.Debug("registerDevice get no responce.");
			}
		} catch (JSONException e) {
			Utils.Debug("registerDevice JSONException - problem with parameters");
			Utils.DebugException(e);
			return status;
		}
		return status;
	}

	/**
	 * Unregister the device. Not implemented; does nothing.
	 * 
	 * @param nid
	 * @throws JSONException
	 * @throws ServiceNotAvailableException
	 */
	public void unregisterDevice(long nid) throws JSONException,
			ServiceNotAvailableException {
	}

	/**
	 * Returns a map of the device's messages, keyed by message ID.
	 * 
	 * @param latestMessageDate
	 *            last message date in the format "yyyy-MM-dd'T'HH:mm:ss"
	 * @param queryType
	 *            type of messages to query
	 * @return HashMap, or null if the request failed
	 * @throws JSONException
	 *             
	 *                          {
	 * 							"action":"getDeviceMessages",
	 * 							"getDeviceMessages":{
	 * 								"key":"<MY_DEVICE_UNIQUE_KEY>",
	 * 		                        "latestMessageDate":"yyyy-MM-ddTHH:mm:ss",
	 * 								"queryType":"..."
	 * 		                 },
	 * 	                    "auth":{..}
	 * 	                  }   
	 */
	public HashMap<Long, Message> getDeviceMessages(String latestMessageDate,
			String queryType) throws JSONException {

		Utils.Debug("Calling" + " getDeviceMessages query " + queryType + " - last time=" + latestMessageDate);

		JSONObject oJson = new JSONObject();

		oJson.put("action", "getDeviceMessages");

		JSONObject params = new JSONObject();
		params.put("key", MelrerelManager.getDeviceID());
		params.put("latestMessageDate", latestMessageDate);
		params.put("queryType", queryType);

		oJson.put("getDeviceMessages", params);

		JSONObject jSONObject = call(oJson);

		HashMap<Long, Message> hm = null;

		// check if result is OK
		boolean status = checkResponse(jSONObject);

		if (!status) {
			Utils.Debug("getDeviceMessages error: result is null");
			return null;
		}

		try {

			JSONObject obj = null;
			JSONArray array = null;

			hm = new HashMap<Long, Message>();
			if (jSONObject.has("result")) {
				Object data = jSONObject.get("result");
				if (data instanceof JSONArray) {
					array = (JSONArray) data;
					for (int i = 0; i < array.length(); i++) {
						obj = (JSONObject) array.get(i);
						Message pmessage = Message.FromJson(obj);
						if (pmessage != null) {
							hm.put(pmessage.getId(), pmessage);
						}
					}
				}

				else if (data instanceof JSONObject) {
					obj = (JSONObject) data;
					try {
						Message pmessage = Message.FromJson(obj);
						if (pmessage != null) {
							hm.put(pmessage.getId(), pmessage);
						}
					} catch (Exception e) {
						Log.e("JSON EXCEPTION", e.getMessage());
					}
				}

				else {
					Utils.Debug("getDeviceMessages error: result is not valid messages");
				}
			}
		} catch (JSONException e) {
			Utils.Debug("getDeviceMessages error: JSONException");
			Utils.DebugException(e);
		}

		return hm;
	}

	/**
	 * Returns the current server time and stores the difference between
	 * server and device time in the configuration.
	 * 
	 * @return server time, or null if it could not be retrieved or parsed
	 * @throws JSONException
	 *            
	 *             <code>
	 *      			{
	 *      				"action":"getServerTime",
	 *      	"auth":{..}}
	 *          </code>
	 */
	public String getServerTime() throws JSONException {

		String serverTime = null;
		JSONObject oJson = new JSONObject();
		oJson.put("action", "getServerTime");

		JSONObject jSONObject = call(oJson);

		// check if result is OK
		boolean status = checkResponse(jSONObject);
		if (!status) {
			Utils.Debug("getServerTime error: result is null");
		} else {
			try {
				serverTime = jSONObject.getString("result");
			} catch (JSONException e) {
				Utils.Debug("getServerTime error: JSONException");
				Utils.DebugException(e);
			}
		}

		if (serverTime != null) {
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			try {
				Date server_time_now_date = (Date) df.parse(serverTime);
				Date device_time_now_date = new Date();
				long lServerDeviceDiffTime = server_time_now_date.getTime()
						- device_time_now_date.getTime();
				MelrerelManager.setConfiguration(
						"SERVER_DEVICE_TIME_DIFF",
						lServerDeviceDiffTime);
			} catch (ParseException e) {
				Utils.Debug("getServerTime is not a valid time");
				serverTime = null;
			}
		}

		return serverTime;
	}

	public JSONObject alias(String name, String object) {
		JSONObject root = new JSONObject();
		try {
			root.put("action", "alias");
			root.put("udid", MelrerelManager.getDeviceID());
			if (object == null) {
				root.put("alias", name);
			} else {
				JSONObject di = new JSONObject();
				di.put(name, object);
				root.put("alias", di);
			}

		} catch (JSONException e) {
			Utils.Debug("Alias API: problem with creating request");
			Utils.DebugException(e);
			return null;
		}

		Utils.Debug("alias " + name + " with " + object);
		JSONObject jSONObject = call(root);

		// check if result is OK
		boolean status = checkResponse(jSONObject);
		if (status) {
			return jSONObject;
		} else {
			Utils.Debug("Alias API: error: result is null");
		}
		return null;
	}

	public JSONObject tag(String name) {
		return tag(name, null);
	}

	public JSONObject tag(String name, ArrayList<String> tags) {
		JSONObject root = new JSONObject();
		try {
			root.put("action", "tag");
			JSONArray tgs = null;
			JSONObject di = new JSONObject();
			root.put("udid", MelrerelManager.getDeviceID());
			if (tags == null) {
				root.put("tags", name);
			} else {
				tgs = new JSONArray(tags);
				di.put(name, tgs);
				root.put("tags", di);
			}

		} catch (JSONException e) {
			Utils.Debug("Tags API: problem with creating request");
			Utils.DebugException(e);
			return null;
		}

		JSONObject jSONObject = call(root);

		// check if result is OK
		boolean status = checkResponse(jSONObject);
		if (status) {
			return jSONObject;
		} else {
			Utils.Debug("Tags API: error: result is null");
		}

		return null;
	}

	public ArrayList<Object> toArray(JSONArray ar) {
		ArrayList<Object> res = new ArrayList<Object>();

		if (ar != null) {
			int len = ar.length();

			for (int i = 0; i < len; i++) {
				try {
					res.add(ar.get(i));
				} catch (JSONException e) {
					Utils.DebugException(e);
				}
			}
		}
		return res;
	}

	public Object getKeyValue(String name) {
		Object res = null;

		if ((name != null) && (name.length() != 0)) {
			try {
				JSONObject root = new JSONObject();
				root.put("action", "key-value");
				root.put("udid", MelrerelManager.getDeviceID());
				root.put("get", name);

				JSONObject jSONObject = call(root);

				// check if result is OK
				boolean status = checkResponse(jSONObject);
				if (status) {
					res = getResult(jSONObject);
				}
			} catch (JSONException e) {
				Utils.Log("Key-Value API: problem with creating request");
				Utils.DebugException(e);
			}
		} else {
			Utils.Log("Key-Value API: problem with creating request - key cannot be null nor empty");
		}

		return res;
	}

	public boolean removeKeyValue(ArrayList<String> names) {
		boolean res = false;

		if (names == null) {
			Utils.Log("Key-Value API: problem with creating request - key-value cannot be null");
		} else {
			try {
				JSONObject root = new JSONObject();
				root.put("action", "key-value");
				root.put("udid", MelrerelManager.getDeviceID());

				JSONArray arr = new JSONArray();
				for (String o : names) {
					arr.put(o);
				}

				root.put("remove", arr);

				JSONObject jSONObject = call(root);

				// check if result is OK
				res = checkResponse(jSONObject);
			} catch (JSONException e) {
				Utils.Log("Key-Value API: problem with creating request");
				Utils.DebugException(e);
			}
		}

		return res;
	}

	public boolean assignKeyValue(String cmd, HashMap<String, Object> names) {
		boolean res = false;

		if ((cmd == null)
				|| !(cmd.equals("set") || cmd.equals("increase"))) {
			Utils.Log("Key-Value API: problem with creating request - action is neither set nor increase");
		} else if (names == null) {
			Utils.Log("Key-Value API: problem with creating request - key-value cannot be null");
		} else { 		

			try {
				JSONObject root = new JSONObject();
				root.put("action", "key-value");
				root.put("udid", MelrerelManager.getDeviceID());

				JSONObject data = new JSONObject();

				Set<String> keys = names.keySet();

				for (String key : keys) {
					data.put(key, names.get(key));
				}


				root.put(cmd, data);
				
				JSONObject jSONObject = call(root);

				// check if result is OK
				res = checkResponse(jSONObject);
			} catch (JSONException e) {
				Utils.Log("Key-Value API: problem with creating request");
				Utils.DebugException(e);
			}
		}

		return res;
	}

	public String getStringAttribute(String name) {
		Object result = getAttribute(name);
		String res = null;

		if ((result != null) && (result instanceof String)) {
			res = (String) result;
		}

		return res;
	}

	public Object getAttribute(String name) {
		Object res = null;

		if ((name != null) && (name.length() != 0)) {

			JSONObject root = new JSONObject();
			try {
				root.put("action", "attribute");
				root.put("udid", MelrerelManager.getDeviceID());
				JSONObject attr = new JSONObject();
				attr.put("get", name);
				root.put("attribute", attr);

				JSONObject jSONObject = call(root);

				// check if result is OK
				boolean status = checkResponse(jSONObject);
				if (status) {
					res = getResult(jSONObject);
				}

			} catch (JSONException e) {
				Utils.Debug("Attributes API: problem with creating request");
				Utils.DebugException(e);
			}
		} else {
			Utils.Log("Attributes API: problem with creating request - attribute cannot be null or empty");
		}
		return res;
	}

	/**
	 * Sets or increases a numeric device attribute.
	 * 
	 * @param cmd
	 *            "set" or "increase"
	 */
	public boolean assignAttribute(String cmd, String key, float value) {
		boolean res = false;

		if (cmd == null) {
			Utils.Log("assignAttribute: null action");
		} else if (cmd.equals("set") || cmd.equals("increase")) {
			JSONObject root = new JSONObject();

			try {
				root.put("action", "attribute");
				root.put("udid", MelrerelManager.getDeviceID());
				if (key == null)
					Utils.Log("assignAttribute: attribute can't be null");
				else {
					JSONObject data = new JSONObject();
					data.put(key, value);
					JSONObject attr = new JSONObject();
					attr.put(cmd, data);
					root.put("attribute", attr);

					JSONObject jSONObject = call(root);

					// check if result is OK
					res = checkResponse(jSONObject);
				}
			} catch (JSONException e) {
				Utils.Debug("Attributes API: problem with creating request");
				Utils.DebugException(e);
			}
		} else {
			Utils.Debug("assignAttribute: invalid action " + cmd);
		}

		return res;
	}

	/**
	 * Report to the server how long the application was active.
	 * 
	 * @param lTime
	 *            time in the application
	 *             <code>
	 *         {
	 *          "action":"ReportApplicationActive",
	 *           "ReportApplicationActive":{"key":"<MY_DEVICE_UNIQUE_KEY>",
	 *            "timeInApp":"..."},
	 *    "auth":{..}}    
	 *         </code>
	 */
	public boolean reportApplicationActive(long lTime) {
		boolean status = false;
		JSONObject oJson;
		try {
			oJson = new JSONObject();
			oJson.put("action", "ReportApplicationActive");

			JSONObject params = new JSONObject();
			params.put("key", MelrerelManager.getDeviceID());
			params.put("timeInApp", lTime);
			oJson.put("ReportApplicationActive", params);

			JSONObject jSONObject = call(oJson);

			status = checkResponse(jSONObject);

		} catch (JSONException e) {
			Utils.Debug("reportApplicationActive API: problem with creating request");
			Utils.DebugException(e);
			return false;
		}

		return status;
	}

	/**
	 * Check response from server
	 * 
	 * @return true if the server answered "Success"
	 */
	public boolean checkResponse(JSONObject jSONObject) {
		boolean ret = false;
		// check if result is OK
		if (jSONObject != null) {
			if (jSONObject.has("response")) {
				try {
					Object oResponse = jSONObject.get("response");
					if (oResponse != null) {
						if (oResponse instanceof String) {
							String sResponse = (String) oResponse;
							if (sResponse.equals("Success")) {
								ret = true;
							} else if (sResponse.equals("Error")) {
								Utils.Debug("Response is Error");
								try {
									// server error message
									String sMessage = jSONObject
											.getString("message");
									String sCode = jSONObject.getString("code");
									Utils.Debug("Response error: " + sMessage
											+ " (" + sCode + ")");
								} catch (JSONException e) {
									Utils.Debug("Response error: failed to retrieve error message/code");
									Utils.DebugException(e);
								}
							} else {
								Utils.Debug("Response error: unknown response "
										+ sResponse);
							}
						} else {
							Utils.Debug("Response error: response object is not a String");
						}
					} else {
						Utils.Debug("Response error: response object is null");
					}
				} catch (JSONException e) {
					Utils.Debug("Response error: response made JSONException, might not exist");
					Utils.DebugException(e);
				}
			} else {
				Utils.Debug("Response error: response key does not exist");
			}
		} else {
			Utils.Debug("Response error: result is null");
		}
		return ret;
	}

	/**
	 * Returns the "result" value of a server response.
	 * 
	 * @param json
	 * @return the result, or null if missing
	 */
	private Object getResult(JSONObject json) {
		Object res = null;

		if (json != null) {
			if (json.has("result")) {
				try {
					res = json.get("result");
				} catch (JSONException e) {
					Utils.Debug("Response error: response made JSONException, might not exist");
					Utils.DebugException(e);
				}
			}
		}

		return res;
	}

	public String getStringResult(JSONObject json) {
		String res = null;
		Object result = getResult(json);

		if (result != null) {
			if (result instanceof String) {
				res = (String) result;
			}
		}

		return res;
	}

	public boolean getBooleanResult(JSONObject json) {
		boolean res = false;
		if (json != null)
			res = true;

		return res;
	}

	public ArrayList<String> getArrayResult(JSONObject json) {
		ArrayList<String> res = new ArrayList<String>();
		Object result = getResult(json);

		if (result != null) {
			if (result instanceof JSONArray) {
				Object temp;
				JSONArray arr = (JSONArray) result;
				ArrayList<Object> array = toArray(arr);

				for (Object object : array) {
					if (object instanceof String) {
						temp = (String) object;
						if (((String) temp).length() > 0)
							res.add((String) temp);
					}
				}
			} else if (result instanceof String) {
				String temp = (String) result;
				if (((String) temp).length() > 0)
					res.add((String) result);
			} else {
				Utils.Debug("Result error: result is neither array nor string");
			}
		}

		return res;
	}

}
