/*
 * Builds JSON requests for the Melrerel server, sends them with the inherited call or call_V3,
 * checks each reply and copies selected reply values into the shared configuration through
 * MelrerelManager.setConfiguration. Two request shapes are used: the V3 methods nest their work
 * under "key" (the device ID) and "actions" and are judged by checkResponse_V3, while the older
 * methods put an "action" name at the top level and are judged by checkResponse. Registration
 * stores the values it sent under "registration_values_*" keys, which checkChangedParams later
 * reads at session start so that only changed locale, client version or time zone values go back
 * to the server. Configuration, UUID, quiet time and opt-in state live in the shared preferences
 * that many methods read and write. Each call waits for its reply; only
 * reportDevicePushOpenFromButton moves its work onto an AsyncTask.
 */
package com.melrerel.connection;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.melrerel.Melrerel;
import com.melrerel.MelrerelManager;
import com.melrerel.inbox.Message;
import com.melrerel.push.notificationqueue.NotificationPriorityQueue;
import com.melrerel.utils.Utils;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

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
public class MelrerelClient  extends JSONServerClient {

	/**
	 * The constructor publishes this instance through Melrerel.setClient, so creating a second
	 * client replaces the one the rest of the SDK reaches through Melrerel.
	 */
	public MelrerelClient() {
		Melrerel.setClient(this);
	}
	
	/**
	 * Accepts and ignores both arguments, so this client keeps no key or password.
	 */
	public void setAmazon(String key, String pass) {
		// do nothing, not needed here
	}
	
	public ArrayList<Object> toArray(JSONArray array) {
		// Copies a JSONArray into a plain list in index order. An entry whose read throws
		// JSONException is logged and skipped, so the list can be shorter than the array. A null
		// array gives an empty list, not null.
		ArrayList<Object> list = new ArrayList<Object>();
		if (array != null) {
			int len = array.length();
			for (int i = 0; i < len; i++) {
				try {
					list.add(array.get(i));
				} catch (JSONException e) {
					Utils.DebugException(e);
				}
			}
		}
		return list;
	}

	/**
	 * Returns the "result" value of a server response.
	 * 
	 * @param response
	 * @return the result, or null if missing
	 */
	private Object getResult(JSONObject response) {
		Object result = null;
		// Returns the raw "result" value, which may be a String, JSONArray, JSONObject or number.
		// A null response or a missing "result" key yields null, and so does a read that throws.
		if (response != null && response.has("result")) {
			try {
				result = response.get("result");
			} catch (JSONException e) {
				Utils.Debug("Response error: response made JSONException, might not exist");
				Utils.DebugException(e);
			}
		}
		return result;
	}

	public String getStringResult(JSONObject response) {
		String result = null;
		Object resultObject = getResult(response);
		// Only a String "result" is returned. A numeric or array result gives null, the same as a
		// missing one.
		if (resultObject != null && resultObject instanceof String) {
			return (String) resultObject;
		}
		return result;
	}

	public boolean getBooleanResult(JSONObject response) {
		// True for any non-null response. The content is not inspected, so a reply that reports an
		// error still counts as true here.
		boolean result = false;
		if (response != null) {
			result = true;
		}

		return result;
	}

	public ArrayList<String> getArrayResult(JSONObject response) {
		// Always returns a list, never null. An array result keeps only its non-empty String
		// entries, so ["a", "", 5] gives ["a"]. A single non-empty String result gives a
		// one-element list. Anything else gives an empty list, and non-array, non-string results
		// are also logged.
		ArrayList<String> result = new ArrayList<String>();
		Object resultObject = getResult(response);
		if (resultObject != null) {
			if (resultObject instanceof JSONArray) {
				JSONArray a = (JSONArray) resultObject;
				for (Object o : toArray(a)) {
					if (o instanceof String) {
						String value = (String) o;
						if (value.length() > 0) {
							result.add(value);
						}
					}
				}
				
			} else if (resultObject instanceof String) {
				String value = (String) resultObject;
				if (value.length() > 0) {
					result.add((String) resultObject);
				}
			} else {
				Utils.Debug("Result error: result is neither array nor string");
			}
		}

		return result;
	}

	// entries that cannot be read as strings are added as empty strings
	public ArrayList<String> getArrayResult_V3(JSONArray response) {
		// The list has one entry per array element, in index order, so positions match the server
		// array even where an element falls back to an empty string. A null array gives an empty
		// list.
		ArrayList<String> result = new ArrayList<String>();
		if (response != null) {
			for (int i = 0; i < response.length(); i++) {
				try {
					result.add(response.getString(i));
				} catch (JSONException e) {
					result.add("");
				}
			}
		}
		return result;
	}
	

	public JSONObject getApplicationConfiguration_V3() throws JSONException {
		// Fetches the app configuration, checks it, stores its fields in the configuration and
		// returns the whole "payload" object, which holds both "app_conf" and "default_values". It
		// returns null when the reply fails checkResponse_V3 or when a required field is missing.
		JSONObject applicationConfiguration = null;
		
		Utils.Debug("getApplicationConfiguration_V3 -> Called");		
		SharedPreferences shared = MelrerelManager.getSharedPreferences();
		String uuidToServer = null;
		// Makes sure a persisted "uuid" exists, creating a random one on first use.
		// prepareRegisterDevice_V3 uses the same key, so both paths share one value. The value is
		// not sent in this request.
		if (shared.getString("uuid", null) == null) 
		{			
		   uuidToServer = UUID.randomUUID().toString();
		   MelrerelManager.setConfiguration("uuid", uuidToServer);
		}
		else
		{
		   uuidToServer = shared.getString("uuid", null);
		}
		
		Utils.Debug("getApplicationConfiguration_V3 -> Creating AppConfig and Splash Definitions");
		// The request is {"key": deviceID, "actions": {"app_conf": "", "default_values": ""}},
		// asking the server for both sections at once.
		JSONObject params = new JSONObject();
		JSONObject app_conf_params = new JSONObject();
		params.put("app_conf", "");
		params.put("default_values", "");
		app_conf_params.put("key", MelrerelManager.getDeviceID());
		app_conf_params.put("actions", params);
		
		Utils.Debug("getApplicationConfiguration_V3 -> Request : " + app_conf_params.toString());
		JSONObject response = call_V3(app_conf_params);
		
		JSONObject serverConfiguration = null;
		
		// The reply counts only when metadata.error is false. Otherwise nothing is stored and null
		// is returned.
		boolean result = checkResponse_V3(response);

 		if (result) {
			try {
				// getJSONObject throws JSONException when "payload" or either section is absent.
				// That exception skips every store below and leads to a null return.
				serverConfiguration = response.getJSONObject("payload");
				if (serverConfiguration != null)
				{
					Utils.Debug("getApplicationConfiguration_V3 -> Server Rsponse Payload : "+ serverConfiguration.toString());
					JSONObject appConf = serverConfiguration.getJSONObject("app_conf");
					JSONObject serverConfDefaultValues = serverConfiguration.getJSONObject("default_values");
					
					Utils.Debug("getApplicationConfiguration_V3 -> Server AppConfig : "+ appConf.toString());
					Utils.Debug("getApplicationConfiguration_V3 -> Server AppConfig DefaultValues : "+ serverConfDefaultValues.toString());
					// Every getString or getLong on appConf from here on is required. A missing
					// key throws before any setConfiguration call runs, so a partial reply changes
					// nothing in storage. The only exceptions are "url_prefix" and "display_last",
					// which have their own fallbacks.
					String apiLink = appConf.getString("api_link");
					
					String apiLinkPrefix = "";
					
					try
					{
						// When "url_prefix" is missing, the prefix comes from
						// MelrerelManager.getPrefixSecure() instead of failing the whole
						// configuration.
						apiLinkPrefix = appConf.getString("url_prefix");
					}
					catch ( Exception ex )
					{
						apiLinkPrefix = MelrerelManager.getPrefixSecure();
					}
				
					String userSQS = "";
					String passSQS = "";
					String linkSQS = "";
					
					// getLong also accepts numeric strings, so "id": "17" and "id": 17 both give
					// 17.
					Long appId = appConf.getLong("id");
					String mailboxTitle = appConf.getString("mailboxTitle");
					
					String rtl = appConf.getString("RTL");
					
					String moreAppsEnabled = appConf.getString("moreApps");
					
					String feedbackEnabled = appConf.getString("feedback");
					
					String appDeleted = "false";
					try{
						if (apiLink.equalsIgnoreCase("") || apiLink == null){
						   appDeleted = "true";
						}
						Utils.Debug("appDeleted Flag = " + appDeleted);
					}
					catch (Exception ex)
					{
						Utils.Debug("appDeleted Flag Missing , False Set");
						appDeleted = "false";
					}
					
					// Only the first character matters: "1" and "10" both become "true", while
					// "0", "" and "true" become "false". The same rule is applied to moreApps.
					if (feedbackEnabled.startsWith("1")) {
						feedbackEnabled = "true";
					} else {
						feedbackEnabled = "false";
					}
					if (moreAppsEnabled.startsWith("1")) {
						moreAppsEnabled = "true";
					} else {
						moreAppsEnabled = "false";
					}
		
					String hasInboxFlag = appConf.getString("inbox");
					String poweredByLink = appConf.getString("powered");	
					String projectId = appConf.getString("google_pid");
					
					// A non-digit project number only causes warnings. The value is still stored
					// under "google_pid" unchanged.
					if (!TextUtils.isDigitsOnly(projectId))
					{
						Utils.Warn("Google Project Number is probably wrong, contains non-digit chars.");
						Utils.Warn("This might cause GCM rejecting the token request.");
						Utils.Warn("Check Melrerel Dashboard App Settings and Verify against your Google Account.");
					}
					
					
					String sleep = appConf.getString("sleep");
					String timeout = appConf.getString("timeout");
					String isCoppa = appConf.getString("coppa");
					String isCustomInbox = appConf.getString("customInbox");
					String udidHashed = appConf.getString("UDIDHashed");
				
					
					//reading the coppa link
					String coppaLink = "";
					
					// A "coppa" value ending in "0" (for example "0" or "10") skips reading
					// "coppa_link", which leaves the link empty. Any other value makes
					// "coppa_link" required, and its absence aborts the whole configuration.
					if (!isCoppa.endsWith("0"))
					{
						coppaLink = appConf.getString("coppa_link");
					}
					
					if (!coppaLink.equalsIgnoreCase(""))
					{	
						// The notice is shown only while getCoppaShown() is 0. Before showing it,
						// "coppa_shown" is written as 0 again. Showing happens before any of the
						// configuration below is stored.
						if (MelrerelManager.getCoppaShown() == 0)
						{
							Utils.Debug("CoPPA Never Shown");
							MelrerelManager.setConfiguration("coppa_shown", 0);						
							Melrerel.showCoppa("com.melrerel.activities.InboxMessage", coppaLink);	
						}
						else
						{
							Utils.Debug("CoPPA Already Shown");
						}
					}
					else
					{
						Utils.Debug("CoPPA Not Applicable");
					}			
					
					// From here on the values read above are written to the configuration. The
					// reads all came first, so the stores run only when every required field was
					// present.
					MelrerelManager.setConfiguration("id", appId);
					MelrerelManager.setConfiguration("mailboxTitle", mailboxTitle);
					
					// Only the exact string "0" (ignoring case) turns RTL off. Any other value,
					// including "false" or "", turns it on.
					if (rtl.equalsIgnoreCase("0")) {
						MelrerelManager.setConfiguration("RTL", false);
					} else {
						MelrerelManager.setConfiguration("RTL", true);
					}
					
					MelrerelManager.setConfiguration("moreApps",
							Boolean.parseBoolean(moreAppsEnabled));
					MelrerelManager.setConfiguration("feedback",
							Boolean.valueOf(feedbackEnabled));
					// Boolean.parseBoolean is true only for "true" in any case. An inbox value of
					// "1" is therefore stored as false, whereas feedback and moreApps were first
					// mapped from a leading "1".
					MelrerelManager.setConfiguration("inbox",
							Boolean.parseBoolean(hasInboxFlag));				
					
					MelrerelManager.setConfiguration("powered", poweredByLink);
					MelrerelManager.setConfiguration("google_pid", projectId);
					// These three keys are always overwritten with empty strings, because the
					// local variables are never filled from the reply.
					MelrerelManager.setConfiguration("secret", userSQS);
					MelrerelManager.setConfiguration("key", passSQS);
					MelrerelManager.setConfiguration("sqs_link", linkSQS);
					
					MelrerelManager.setConfiguration("sleep", sleep);
					MelrerelManager.setConfiguration("timeout", timeout);		
					MelrerelManager.setConfiguration("coppa", isCoppa);
					MelrerelManager.setConfiguration("customInbox", isCustomInbox);
					
					MelrerelManager.setConfiguration("UDIDHashed", udidHashed);
					
					MelrerelManager.setConfiguration("coppa_link", coppaLink);		
					MelrerelManager.setConfiguration("deleted", appDeleted);
					
					MelrerelManager.setConfiguration("api_link", apiLink);
					MelrerelManager.setConfiguration("url_prefix", apiLinkPrefix);
					MelrerelManager.setConfiguration("default_values", serverConfDefaultValues.toString());
				
					try
					{
						// A missing or non-numeric "display_last" stores -1 instead of failing the
						// configuration.
						Long numOfNotificationsToDisplay = appConf.getLong("display_last");
						Utils.Debug("numOfNotificationsToDisplay = "+  numOfNotificationsToDisplay);
						MelrerelManager.setConfiguration("display_last", numOfNotificationsToDisplay);
					}
					catch ( Exception exNumOfNotifications )
					{
						Utils.Error("numOfNotificationsToDisplay Error, Goes to -1 = "+ exNumOfNotifications.getMessage());
						MelrerelManager.setConfiguration("display_last", (long) -1);
					}
					
					Utils.Debug("getApplicationConfiguration_V3 serverConfiguration in Payload (getAppId_V3) : "+ MelrerelManager.getAppId_V3());
					
					result = true;							
				
					// The epoch-millisecond time of this successful store is kept, so other code
					// can tell how old the stored configuration is.
					MelrerelManager.setConfiguration("configuration_values_timestamp", (new Date()).getTime());
				}	
				// The payload is returned even when getJSONObject gave a non-null object and
				// nothing below threw. No copy is made; the caller receives the parsed reply
				// object itself.
				applicationConfiguration = serverConfiguration;
			} catch (JSONException e) {
				Utils.Debug("getApplicationConfiguration_V3 error: failed to retrieve payload");
				Utils.DebugException(e);
			}

		} else {
			Utils.Debug("getApplicationConfiguration_V3 error: bad result");
		}
		return applicationConfiguration;
	}
	
	public ArrayList<String> getStringAttribute_V3(ArrayList<String> attributes) {
		// Delegates to getAttributes_V3 and returns its list, or null when that call failed or was
		// given no names.
		ArrayList<String> attributeValues = null;
		Object value = getAttributes_V3(attributes);
		if(value != null && value instanceof ArrayList<?>) {
			attributeValues = (ArrayList<String>) value;
		}
		return attributeValues;
	}
	

	public JSONObject tag_V3(String tagAction) {
		// Same as passing no values, which selects the read-style request shapes below.
		return tag_V3(tagAction, null);
	}
	
	public JSONObject tag_V3(String tagAction, ArrayList<String> values) {
		JSONObject params = new JSONObject();
		JSONObject action = new JSONObject();
		try {
			action.put("key", MelrerelManager.getDeviceID());
			// Three request shapes are possible. With no values, "app_tags" sends {"actions":
			// {"app_tags": ""}}; any other action, for example "get", sends {"actions": {"get":
			// ["tags"]}}; with values it sends {"actions": {"tags": {tagAction: [values...]}}}.
			// Each is wrapped with the device key.
			if (values == null) {
				Utils.Debug("Tags API: IF");

				if (tagAction.equalsIgnoreCase("app_tags")) {
					params.put(tagAction, "");
					action.put("actions", params);
				} else {
					Utils.Debug("Tags API: NOT APP_TAGS");

					JSONArray arr = new JSONArray();
					arr.put("tags");
					params.put(tagAction, arr);
					action.put("actions", params);
				}
				
			}
			else {
				Utils.Debug("Tags API: Else");
				JSONArray valuesArray = new JSONArray(values);
				JSONObject tags = new JSONObject();
				tags.put(tagAction, valuesArray);
				params.put("tags", tags);
				action.put("actions", params);
			}

		} catch (JSONException e) {
			Utils.Debug("Tags API: problem with creating request");
			Utils.DebugException(e);
			return null;
		}
		Utils.Debug("Tags API: creating request = " + action.toString());

		// The full response is returned only when checkResponse_V3 accepts it. The caller gets the
		// raw reply and must read "payload" itself.
		JSONObject response = call_V3(action);

		boolean resultBool = checkResponse_V3(response);
		if (resultBool) {
			return response;
		} else {
			Utils.Debug("Tags API: error: result is null");
			return null;
		}
	}

	// V3 Version of Get Device Messages
	@SuppressLint("UseSparseArrays")
	public HashMap<Long, Message> getDeviceMessages_V3(String lastMessageID)
			throws JSONException {

		// Asks for messages after lastMessageID: {"key": deviceID, "actions": {"messages":
		// {"last_id": lastMessageID}}}. With a null ID, org.json drops the "last_id" key from the
		// request.
		JSONObject params = new JSONObject();
		JSONObject arguments = new JSONObject();
		JSONObject innerValues = new JSONObject();
		innerValues.put("last_id", lastMessageID);
		params.put("key", MelrerelManager.getDeviceID());
		arguments.put("messages", innerValues);
		params.put("actions", arguments);

		Utils.Debug("getDeviceMessages_V3 Params: " + params.toString());

		JSONObject response = call_V3(params);
		Log.i("MelrerelClient: getDeviceMessages_V3  ", "" + response);
		HashMap<Long, Message> messages = null;
		boolean result = checkResponse_V3(response);

		
		// Return values carry different meanings. Null means a failed call or an empty messages
		// array. An empty map means there is no payload, the list is unchanged, or the payload
		// could not be read. A filled map holds new messages keyed by id.
		if (!result) {
			Utils.Debug("getDeviceMessages_V3 error: result is null");
			return null;
		} else {
			Utils.Debug("getDeviceMessages_V3 msg: result is not null");
		}
		try {
			messages = new HashMap<Long, Message>();
			// A successful reply without "payload" is treated as "no messages" rather than as an
			// error.
			if (!response.has("payload")) {
				return messages;
			}
			
			Object resultObject = ((JSONObject)response.get("payload")).get("messages");
			
			if (resultObject instanceof JSONArray) {
				JSONArray jsonMessages = (JSONArray) resultObject;
				Utils.Debug("getDeviceMessages_V3 messages array");
				
				
				// An empty array returns null, not an empty map, so callers see it the same way as
				// a failed request.
				if (jsonMessages.length() != 0) {
					
					JSONObject lastObj = (JSONObject)jsonMessages.get(jsonMessages.length()-1);
					Message lastMessage = Message.FromJson_V3(lastObj);
					
					boolean isLong = false; 
					
					// A non-numeric or null lastMessageID, for example "" after registration,
					// makes isLong false. In that case the comparison below is skipped and every
					// message in the array is returned.
					try {
						Long.parseLong(lastMessageID);
						isLong = true;
					}
					catch (Exception ex)
					{
						isLong = false;
					}
					
				
					// no new messages since the last known message id
					if (isLong && lastMessage.getId() == Long.parseLong(lastMessageID)) {	
						Utils.Debug("getDeviceMessages_V3 Nothing new in messages array");
						return messages;
					}
		
					if (isLong && (!isLong || lastMessage.getId() == Long.parseLong(lastMessageID))) {
						return messages;
					}
					
					Utils.Debug("getDeviceMessages_V3 new messages in messages array");
	
					// Messages are keyed by id, so a repeated id keeps the later entry. Entries
					// that Message.FromJson_V3 cannot turn into a message are skipped.
					for (int index = 0; index < jsonMessages.length(); index++) {
						JSONObject jsonMessage = (JSONObject) jsonMessages
								.get(index);

						Message message = Message.FromJson_V3(jsonMessage);
	
						if (message != null) {
							Utils.Debug("getDeviceMessages_V3 putting into messages array");
							messages.put(message.getId(), message);
						} else {
							Utils.Debug("getDeviceMessages_V3 nothing to put into messages array");
						}
					}
	
					return messages;
				} else {
					Utils.Debug("getDeviceMessages_V3 Empty messages array");
					return null;
				}
			} else if (resultObject instanceof JSONObject) {
				JSONObject jsonMessage = (JSONObject) resultObject;
	
				Utils.Debug("getDeviceMessages_V3 message Obj");
	
				try {			
					
					// A single message object is parsed with Message.FromJson, whereas array
					// entries use Message.FromJson_V3. Any exception here is logged and an empty
					// or one-entry map is returned.
					Message message = Message.FromJson(jsonMessage);
					if(message!=null)
					{
					  messages.put(message.getId(), message);
					}
					return messages;
				} catch (Exception e) {
					Log.e("getDeviceMessages_V3 JSONObject EXCEPTION",
							e.getMessage());
					return messages;
				}
			} else {
				Utils.Debug("getDeviceMessages_V3 error: result is not valid messages");
				return messages;
			}
		} catch (JSONException e) {
			// A JSONException, for example from a payload without "messages" or a non-object array
			// entry, returns whatever had been collected so far, which may be an empty map.
			Utils.Debug("getDeviceMessages_V3 error: General JSONException : " + e.getMessage());
			return messages;
		}
	}


	// V3 Version
	public Object getAttributes_V3(ArrayList<String> attributes)
	{
		Object result = null;
		// Null or empty input returns null without any request. A null reply from call_V3 also
		// returns null.
		if (attributes == null || attributes.size() == 0) {
			Utils.Log("Attributes_V3 API: problem with creating request - attribute cannot be null or empty");
			return result;
		}

		JSONObject params = new JSONObject();
		JSONObject action = new JSONObject();
		try {
			action.put("key", MelrerelManager.getDeviceID());
			// The request is {"key": deviceID, "actions": {"get": [names...]}}.
			params.put("get", new JSONArray(attributes));
			action.put("actions", params);
			
			JSONObject response = call_V3(action);
			if (response == null)
				return null;

			Utils.Debug("Attributes_V3 API: response : " + response.toString());

			boolean resultBool = checkResponse_V3(response);
			if (resultBool) {
				// The server answers with one comma-joined string, which is split into a list. For
				// example "red,5,on" gives ["red", "5", "on"]. A value that itself contains a
				// comma is split as well.
				String joinedValues = response.getJSONObject("payload").getString(
						"get");
				String[] keyValueArray = joinedValues.split(",");
				ArrayList<String> arrayListOfKeyValue = new ArrayList<String>();
				for (int i = 0; i < keyValueArray.length; i++) {
					arrayListOfKeyValue.add(keyValueArray[i]);
				}
				Utils.Debug("Attributes_V3 API: error: result is not null");
				result = arrayListOfKeyValue;
				return result;
			} else {
				Utils.Debug("Attributes_V3 API: error: result is null");
				return null;
			}
		} catch (JSONException e) {
			Utils.Debug("Attributes_V3 API: problem with creating request");
			Utils.DebugException(e);
			return result;
		}

	}

	// V3 Version
	// similar to updateDeviceField and setTags functions
	public boolean setAttributesJSON_V3(JSONObject attributes)
	{
		// Sends {"key": deviceID, "actions": {"set": attributes}} and returns checkResponse_V3 of
		// the reply. A JSONException while building returns false. Most setters in this class end
		// up here.
		boolean result = false;

		try {
			JSONObject params = new JSONObject();
			JSONObject action = new JSONObject();
			action.put("key", MelrerelManager.getDeviceID());

			params.put("set", attributes);
			action.put("actions", params);

			
			Utils.Debug("setAttributesJSON SET API: action : "+ action.toString());

			JSONObject response = call_V3(action);
			if (response != null)
				Utils.Debug("setAttributesJSON SET API: response : " + response.toString());

			boolean resultBool = checkResponse_V3(response);
			if (resultBool) {
				Utils.Debug("Attributes_V3 SET API: error: result is not null");
					result = true;
				return result;
			} else {
				Utils.Debug("Attributes_V3 SET API: error: result is null");
				return false;
			}
		} catch (JSONException e) {
			Utils.Debug("Attributes_V3 SET API: problem with creating request");
			Utils.DebugException(e);
			return result;
		}

	}
	
	
	// V3 Version
	// similar to updateDeviceField and setTags functions
	public boolean unsetAttributesJSON_V3(JSONObject attributes)
	{
		// Same as setAttributesJSON_V3 but under "unset". OptOut_V3 uses it to clear a push field.
		boolean result = false;

		try {
			JSONObject params = new JSONObject();
			JSONObject action = new JSONObject();
			action.put("key", MelrerelManager.getDeviceID());

			params.put("unset", attributes);
			action.put("actions", params);

			
			Utils.Debug("setAttributesJSON SET API: action : "+ action.toString());

			JSONObject response = call_V3(action);
			if (response != null)
				Utils.Debug("setAttributesJSON SET API: response : " + response.toString());

			boolean resultBool = checkResponse_V3(response);
			if (resultBool) {
				Utils.Debug("Attributes_V3 SET API: error: result is not null");
					result = true;
				return result;
			} else {
				Utils.Debug("Attributes_V3 SET API: error: result is null");
				return false;
			}
		} catch (JSONException e) {
			Utils.Debug("Attributes_V3 SET API: problem with creating request");
			Utils.DebugException(e);
			return result;
		}

	}

	// V3 Version
	public boolean setAttributes_V3(HashMap<String, Object> attributes)
	{
		boolean result = false;
		// The map is converted with JSONObject(Map) before sending, so every key becomes a field
		// of "set". The "error" texts logged below are only debug labels.
		JSONObject obj = new JSONObject(attributes);

		try {
			JSONObject params = new JSONObject();
			JSONObject action = new JSONObject();
			action.put("key", MelrerelManager.getDeviceID());

			params.put("set", obj);
			action.put("actions", params);

			Utils.Debug("Attributes_V3 SET API: action : "+ action.toString());

			JSONObject response = call_V3(action);
			if (response != null)
				Utils.Debug("Attributes_V3 SET API: response : " + response.toString());

			boolean resultBool = checkResponse_V3(response);
			if (resultBool) {
				Utils.Debug("Attributes_V3 SET API: error: result is not null");
					result = true;
				return result;
			} else {
				Utils.Debug("Attributes_V3 SET API: error: result is null");
				return false;
			}
		} catch (JSONException e) {
			Utils.Debug("Attributes_V3 SET API: problem with creating request");
			Utils.DebugException(e);
			return result;
		}
	}

	// V3 Version
	public boolean setTags_V3(ArrayList<String> setAttr,
			ArrayList<String> removeAttr)
	{
		boolean result = false;

		// At least one list is needed. With both null nothing is sent and false is returned, while
		// an empty list is still sent.
		if (setAttr == null && removeAttr == null) {
			return false;
		}

		try {

			JSONObject params = new JSONObject();
			JSONObject tags = new JSONObject();
			JSONObject action = new JSONObject();
			action.put("key", MelrerelManager.getDeviceID());

			// The request is {"actions": {"tags": {"set": [...], "remove": [...]}}}; each list is
			// included only when it is non-null.
			if (setAttr != null) {
				JSONArray setArray = new JSONArray(setAttr);
				params.put("set", setArray);
			}

			if (removeAttr != null) {
				JSONArray unsetArray = new JSONArray(removeAttr);
				params.put("remove", unsetArray);
			}

			tags.put("tags", params);
			action.put("actions", tags);

			Utils.Debug("setTags_V3 SET API: action : "+ action.toString());

			JSONObject response = call_V3(action);
			if (response == null)
				return false;

			Utils.Debug("setTags_V3 SET API: response : " + response.toString());

			boolean resultBool = checkResponse_V3(response);

			if (resultBool) {
				Utils.Debug("setTags_V3 SET API: error: result is not null");
					result = true;
				return result;
			} else {
				Utils.Debug("setTags_V3 SET API: error: result is null");
				return false;
			}
		} catch (JSONException e) {
			Utils.Debug("setTags_V3 SET API: problem with creating request");
			Utils.DebugException(e);
			return result;
		}

	}

	// V3 Version
	public boolean incAttributes_V3(HashMap<String, Object> attributes)
	{
		boolean result = false;
		JSONObject obj = new JSONObject(attributes);

		// The call is refused unless the map has "num_of_purchases" or "money_spent". When one of
		// them is present, every entry in the map, including other keys, is sent under "inc".
		boolean hasPurchases = attributes.containsKey("num_of_purchases");
		boolean hasMoneySpent = attributes.containsKey("money_spent");

		if (!hasPurchases && !hasMoneySpent) {
			return false;
		}

		try {

			JSONObject params = new JSONObject();
			JSONObject action = new JSONObject();
			action.put("key", MelrerelManager.getDeviceID());

			params.put("inc", obj);
			action.put("actions", params);

			Utils.Debug("Attributes_V3 INC API: action : "+ action.toString());

			JSONObject response = call_V3(action);
			if (response != null)
				Utils.Debug("Attributes_V3 INC API: response : " + response.toString());

			boolean resultBool = checkResponse_V3(response);
			if (resultBool) {
				Utils.Debug("Attributes_V3 INC API: error: result is not null");
					result = true;
				return result;
			} else {
				Utils.Debug("Attributes_V3 INC API: error: result is null");
				return false;
			}
		} catch (JSONException e) {
			Utils.Debug("Attributes_V3 SET INC: problem with creating request");
			Utils.DebugException(e);
			return result;
		}

	}

	// V3 Version
	public boolean reportApplicationToBG_V3(long timeInApp) {	
			
		boolean result = false;
		try {

			// Sends {"key": deviceID, "actions": {"activation": {"timeSpent": timeInApp}}}. A
			// JSONException while building leaves the result false.
			JSONObject params = new JSONObject();
			JSONObject report = new JSONObject();

			JSONObject time = new JSONObject();
			time.put("timeSpent", timeInApp);

			report.put("activation", time);

			params.put("key", MelrerelManager.getDeviceID());

			params.put("actions", report);

			Utils.Debug("reportApplicationToBG_V3 Params: " + params.toString());

			JSONObject response =  call_V3(params);
			Log.i("reportApplicationToBG_V3: ", "" + response);
			result =  checkResponse_V3(response);
		} catch (JSONException e) {
			Utils.Debug("reportApplicationToBG_V3 API: problem with creating request");
			Utils.DebugException(e);
		}

		return result;
	}

	// V3 Version
	public boolean reportApplicationActive_V3(long timeInApp) {
		boolean result = false;
		try {

			JSONObject params = new JSONObject();
			JSONObject report = new JSONObject();

			JSONObject time = new JSONObject();
			// A session start always reports the string "1" as timeSpent, whatever timeInApp is
			// passed.
			time.put("timeSpent", "1");

			report.put("activation", time);
			// only the registration values that changed since the last session
			report.put("set",
							checkChangedParams());
			// checkChangedParams returns null for an unregistered device. org.json's put with a
			// null value removes the key, so "set" is then simply absent from the request.
			params.put("key", MelrerelManager.getDeviceID());
			params.put("actions", report);

			Utils.Debug("reportApplicationActive_V3 Params: " + params.toString());

			JSONObject response =call_V3(params);

			Log.i("reportApplicationActive_V3: ", "" + response);
			
			result = checkResponse_V3(response);
			
		} catch (JSONException e) {
			Utils.Debug("reportApplicationActive_V3 API: problem with creating request");
			Utils.DebugException(e);
		}

		return result;
	}
	
	

	
	// V3 Version
	public boolean reportDeviceMessageActionOpen_V3(long messageID)
			throws JSONException {

		// Reports a rich-message open as {"actions": {"rich_open": {"id": messageID}}, "key":
		// deviceID}. JSONException is thrown to the caller.
		JSONObject params = new JSONObject();
		JSONObject report = new JSONObject();
		JSONObject msgID = new JSONObject();
		msgID.put("id", messageID);

		report.put("rich_open", msgID);

		params.put("actions", report);
		params.put("key", MelrerelManager.getDeviceID());

		Utils.Debug("reportDeviceMessageActionOpen_V3 Params: "
				+ params.toString());

		JSONObject response = call_V3(params);

		return checkResponse_V3(response);
	}

	// V3 Version
	public boolean reportDevicePushOpen_V3(long messageID) throws JSONException {

		JSONObject params = new JSONObject();
		JSONObject report = new JSONObject();
		JSONObject msgID = new JSONObject();
		msgID.put("id", messageID);

		report.put("push_open", msgID);

		params.put("actions", report);
		params.put("key", MelrerelManager.getDeviceID());

		Utils.Debug("reportDevicePushOpen_V3 Params: " + params.toString());

		JSONObject response = call_V3(params);

		// The notification is removed whether or not the report succeeded. The id is narrowed to
		// int for that call, so only its low 32 bits count; for example 4294967297 becomes 1.
		boolean result = checkResponse_V3(response);

		// remove the opened notification from the notification manager
		NotificationPriorityQueue.getInstance().removeMessageFromNotificationManager(null, (int) messageID);
		
		return result;
	}
	
	
	// V3 Version
	public boolean reportDevicePushOpenWithAction_V3(long messageID, String typeOfOpen) throws JSONException {

		// Same as reportDevicePushOpen_V3 but adds the open type, app id and OS name and version
		// to the "push_open" object, and then removes the notification in the same way.
		JSONObject params = new JSONObject();
		JSONObject report = new JSONObject();
		JSONObject messageDetails = new JSONObject();
		
			messageDetails.put("id", messageID);
			messageDetails.put("type", typeOfOpen);
			messageDetails.put("app_id", Melrerel.getMelrerelAppID());
			messageDetails.put("osName", "Android");
			messageDetails.put("osVersion", android.os.Build.VERSION.RELEASE);
			report.put("push_open", messageDetails);
			
			params.put("actions", report);
			params.put("key", MelrerelManager.getDeviceID());

			Utils.Debug("reportDevicePushOpenWithAction_V3 Params: " + params.toString());
			
		JSONObject response = call_V3(params);

		boolean result = checkResponse_V3(response);

		// remove the opened notification from the notification manager
		NotificationPriorityQueue.getInstance().removeMessageFromNotificationManager(null, (int) messageID);
		
		return result;
	}
	
	// V3 Version
	private JSONObject prepareRegisterDevice_V3(String registrationId)
	{
		// gather information
		DisplayMetrics metrics = new DisplayMetrics();
		// Builds the "register" object sent by registerDevice_V3. It needs a non-null context
		// here, because the window manager is read directly, with no fallback.
		WindowManager wm = (WindowManager) MelrerelManager.getContext()
				.getSystemService(Context.WINDOW_SERVICE);
		TimeZone timezone = TimeZone.getDefault();
		Locale locale = Locale.getDefault();


		JSONObject params = new JSONObject();

		wm.getDefaultDisplay().getMetrics(metrics);
		
		// Shared Pref for UUID
		SharedPreferences shared = MelrerelManager.getSharedPreferences();
		String uuidToServer = null;
		// Shares the persisted "uuid" with getApplicationConfiguration_V3; whichever runs first
		// creates it.
		if (shared.getString("uuid", null) == null) 
		{			
		   uuidToServer = UUID.randomUUID().toString();
		   MelrerelManager.setConfiguration("uuid", uuidToServer);
		}
		else
		{
		   uuidToServer = shared.getString("uuid", null);
		}
				
		try {
			// org.json's put drops keys whose value is null, so a null token or version is left
			// out of the object rather than sent as null.
			params.put("UDIDHashed", MelrerelManager.getAppUDIDHashed());
			params.put("appID", MelrerelManager.getAppId_V3());
			params.put("uuid", uuidToServer);
			
			params.put("realUDID", MelrerelManager.getDeviceID());
			params.put("pushToken", registrationId);
			params.put("appVersion", MelrerelManager.getAppVersion());
			params.put("clientVersion", MelrerelManager.getAppClientVersion());
			params.put("hardwareType", Build.MODEL); 
			params.put("osName",Build.VERSION.RELEASE );
			params.put("osNumber", Build.VERSION.SDK_INT);
			params.put("locale", locale.toString());
			params.put("timeZone", timezone.getID());
			params.put("resolution",
					metrics.widthPixels + "x" + metrics.heightPixels);
			params.put("density", metrics.densityDpi); 
			
			// platform info
			params.put("platform", "Android");

			//putting custom fields
			Map<String, Object> customFieldsForRegistration = MelrerelManager.getAdditionalRegistrationFields(); 
			// Extra registration fields are nested as one "customFields" object. When there are
			// none the key is omitted.
			if (customFieldsForRegistration!=null)
			{
				 JSONObject json = new JSONObject(customFieldsForRegistration);
				 Utils.Debug("customFieldsForRegistration : " + json.toString());
				 params.put("customFields", json);
			}
			else
			{
				Utils.Debug("customFieldsForRegistration : Empty");
			}
					
			Utils.Debug("prepareRegisterDevice Params : " + params.toString());
		} catch (JSONException e) {
			Utils.Debug("prepareRegisterDevice JSONException - problem with parameters");
			Utils.DebugException(e);
		}

		// A JSONException only logs. The object is returned with whatever fields were added before
		// the failure.
		return params;
	}

	// V3 Version
	public boolean registerDevice_V3(String registrationId)
	{
		// Registers the device once. After "REGISTERED_ON_MELREREL" is set, later calls return
		// true without a request. On success it stores each sent value under a
		// "registration_values_*" key, clears "latestMessageID" and records the server-to-device
		// clock difference.
		boolean result = false;
		
		//We Register Only Once based on Melrerel Parameter.
		SharedPreferences pref = MelrerelManager.getSharedPreferences();
		// Once "REGISTERED_ON_MELREREL" is true, this returns true without contacting the server,
		// even if the push token has changed.
		if (pref.getBoolean("REGISTERED_ON_MELREREL", false)) 
		{
			Utils.Warn("Probably Multiple Calls to Melrerel Registration");
			Utils.Warn("Use the Observers as explained in the Melrerel Wiki Pages");
			return true;
		}
		
		
		// gather information
		DisplayMetrics metrics = new DisplayMetrics();
		TimeZone timezone = TimeZone.getDefault();
		Locale locale = Locale.getDefault();
		WindowManager wm = null;

		// Without a context the system resource metrics are used instead of the window manager.
		// prepareRegisterDevice_V3 below still reads the context on its own, so this fallback
		// covers only the values stored afterwards.
		if (MelrerelManager.getContext() != null) {
			wm = (WindowManager) MelrerelManager.getContext().getSystemService(
					Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(metrics);	
		}
		else
		{
			metrics = Resources.getSystem().getDisplayMetrics();
		}

		JSONObject params = new JSONObject();
		try {
			// The request is {"key": deviceID, "actions": {"time": "", "register": {...}}}. The
			// reply's payload "time" is read further down.
			JSONObject paramsToSend = new JSONObject();
			params.put("key", MelrerelManager.getDeviceID());
			paramsToSend.put("time", "");

			paramsToSend
					.put("register", prepareRegisterDevice_V3(registrationId));
			
			params.put("actions", paramsToSend);

			Utils.Debug("registerDevice_V3 Params: " + params.toString());

			JSONObject response = call_V3(params);
			// From here result is true only when metadata.error is false, which also guarantees
			// that response is non-null in the success branch.
			result = checkResponse_V3(response);

			if (result) {
				if (response != null) {
					Utils.Debug("registerDevice_V3 response : "
							+ response.toString());
				}
				

				// In case of successful registration, saving the currently used configuration
				MelrerelManager.setConfiguration("registration_values_key",
						MelrerelManager.getDeviceID());
				
				MelrerelManager.setConfiguration("registration_values_pt",
					registrationId);


				MelrerelManager.setConfiguration("registration_values_apv",
						MelrerelManager.getAppVersion());
				MelrerelManager.setConfiguration("registration_values_apcv",
						MelrerelManager.getAppClientVersion());
				MelrerelManager.setConfiguration("registration_values_ht",
						Build.MODEL);
				MelrerelManager.setConfiguration("registration_values_onm",
						Build.VERSION.RELEASE);				
				MelrerelManager.setConfiguration("registration_values_onu", Build.VERSION.SDK_INT);
				MelrerelManager.setConfiguration("registration_values_cl",
						locale.toString());
				MelrerelManager.setConfiguration("registration_values_tzn",
						timezone.getID());
				MelrerelManager.setConfiguration("registration_values_platform", "Android");


				//Saving custom fields for registration
				if (MelrerelManager.getAdditionalRegistrationFields() != null)
				{
					// Custom registration fields are stored under their own names, not with the
					// "registration_values_" prefix, so a field can overwrite any configuration
					// key with the same name.
					Set<String> keySetOfCustomFields = MelrerelManager.getAdditionalRegistrationFields().keySet();
					for (String key : keySetOfCustomFields)
					{
						MelrerelManager.setConfiguration(key, MelrerelManager.getAdditionalRegistrationFields().get(key));
					}
				}
				
				// metrics always points at an object in the code above, so the 480x800
				// medium-density default is stored only if that ever changes.
				if (metrics != null) {
					MelrerelManager.setConfiguration(
							"registration_values_resolution", metrics.widthPixels
									+ "x" + metrics.heightPixels);
					MelrerelManager
							.setConfiguration("registration_values_density",
									metrics.densityDpi);
				} else {
					Utils.Warn("Cannot get Display DPI and Metrics for this Device, Setting Medium Default with 800x480");
					MelrerelManager.setConfiguration("registration_values_resolution", "480x800");
					MelrerelManager.setConfiguration("registration_values_density",  DisplayMetrics.DENSITY_MEDIUM);
				}

				// store empty latestMessageID
				MelrerelManager.setConfiguration("latestMessageID", "");

				// update the configs last update date		
				MelrerelManager.setConfiguration("registration_values_timestamp",
						(new Date()).getTime());
				
				// calculating time diff with server
			
				String serverTime = null;
				
				try
				{
					// A missing payload or "time" is only logged. Registration still succeeds, but
					// no clock difference is stored.
					JSONObject timeObj = response.getJSONObject("payload");
					serverTime = timeObj.getString("time");
				}
				catch ( Exception ex)
				{
					if (ex.getMessage() != null)
					{
						Utils.Error("Registration Time Error: Exception:" + ex.getMessage());
					}
					else
					{
						Utils.Error("Registration Time Error: Exception:" + ex.toString());
					}
				}
				
				if (serverTime != null)
				{
				
					DateFormat formatter 
					= new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

					Date serverNow;
		
					try {
						// The text is read as "yyyy-MM-dd'T'HH:mm:ss" in the device's default time
						// zone. An unparsable time returns true at once, because the registration
						// itself already succeeded, and stores no difference.
						serverNow = formatter.parse(serverTime);
					} catch (ParseException e) {
				
						Utils.Debug("registerDevice_V3 is not a valid time");
						serverTime = null;
						return result;
					}
		
					Date deviceNow = new Date();
					// The difference is server minus device in milliseconds. For example, a server
					// clock 5 s ahead stores 5000, and one 2 s behind stores -2000.
					long diff = serverNow.getTime() - deviceNow.getTime();
		
					MelrerelManager.setConfiguration("SERVER_DEVICE_TIME_DIFF", diff);
					
				}
				
			} else {
				Utils.Debug("Registration Failed - Payload - Missing");
				return false;
			}
		}catch (Exception ex) {
			// Any exception in the block, including runtime ones, returns false even if some
			// registration values were already stored.
			if (ex.getMessage() != null)
			{
				Utils.Error("Registration Failed - Exception Message :" + ex.getMessage());
			}
			else
			{
				Utils.Error("Registration Failed - Exception toString :" + ex.toString());
			}
			Utils.DebugException(ex);
			return false;
		}
		return result;
	}

	// V3 Version
	private boolean checkResponse_V3(JSONObject callResult) {
		// True only when the reply has a "metadata" object whose "error" reads as false. A null
		// reply, a missing metadata or error field, or error true all give false.
		boolean result = false;
		if (callResult != null) {
			try {
				boolean noError = false;
				JSONObject metadata = callResult.getJSONObject("metadata");
				noError = !metadata.getBoolean("error");
				if (noError)
					result = true;
			} catch (JSONException e) {

				e.printStackTrace();
			}
		}

		return result;
	}


	// V3 Version
	public boolean increaseNumericCustomField(String fieldName, Object fieldValue) {
		// Sends an "inc" for one field, and only while Melrerel.isReady(). Numbers are sent as
		// they are. Strings are tried as a whole number first and then as a decimal; for example
		// "5" sends 5, "2.5" sends 2.5, and "abc" sends nothing. Other types return false.
		boolean result = false;
		Number numberValue = null;

		if (fieldValue instanceof Number) {

			numberValue = Number.class.cast(fieldValue);

			ArrayList<String> attributes = new ArrayList<String>();
			attributes.add(fieldName);

			// When Melrerel is not ready, nothing is sent and false is returned.
			if (Melrerel.isReady()) {
		     	result = assignAttribute_V3("inc", attributes, numberValue);
			}
		} else if (fieldValue instanceof String) {
			String numberToParse = String.valueOf(fieldValue);
			Long longValue;
			Double doubleValue;
			try {
				// A successful parseLong returns right after the long attempt, whether or not the
				// send succeeded.
				longValue = Long.parseLong(numberToParse);

				ArrayList<String> attributes = new ArrayList<String>();
				attributes.add(fieldName);
				if (Melrerel.isReady()) {
					result = assignAttribute_V3("inc", attributes, longValue);
				}
				// parsed as a whole number, must not be increased again as a decimal
				return result;

			} catch (Exception ex) {
			}

			try {
				// Reached only when the whole-number parse failed, which is how decimals such as
				// "2.5" or "1e3" are handled.
				doubleValue = Double.valueOf(numberToParse);

				ArrayList<String> attributes = new ArrayList<String>();
				attributes.add(fieldName);
				if (Melrerel.isReady()) {
					result = assignAttribute_V3("inc", attributes, doubleValue);

				}

			} catch (Exception ex) {

			}
		}

		return result;
	}

	// V3 Version
	public boolean increaseNumProductPurchased_V3(int value) {
		// The int argument resolves to the float overload of assignAttribute_V3, because widening
		// int to float is preferred over boxing to Object. For example, 3 is sent as 3.0.
		boolean result = false;
		String attr = "num_of_purchases"; 

		ArrayList<String> attributes = new ArrayList<String>();
		attributes.add(attr);
		if (Melrerel.isReady()) {
			result = assignAttribute_V3("inc", attributes, value);
		}
		return result;
	}

	// V3 Version
	public boolean increaseInAppPayment_V3(float value) {
		// Sent as {"inc": {"money_spent": value}}, but only while Melrerel.isReady(); otherwise
		// false.
		boolean result = false;
		String attr = "money_spent";
		ArrayList<String> attributes = new ArrayList<String>();
		attributes.add(attr);
		if (Melrerel.isReady()) {
			result = assignAttribute_V3("inc", attributes, value);
		}
		return result;
	}

	// V3 Version
	private boolean OptOut_V3(String value, boolean toggleValue)
	{
		// toggleValue true opts out. For a name starting with "push", opting out unsets the field
		// and opting in sets it to the GCM registration id, and "pushEnabled" is updated. Any
		// other name is set to 0 or 1 and "<name>Enabled" is updated. The local flag is updated
		// even when the send fails, and any exception leaves false.
		boolean result = false;
		if (Melrerel.isReady()) {
			try {
				JSONObject innerParams = new JSONObject();
				if (value.startsWith("push")) {
					if (toggleValue) {
						innerParams.put(value, 1);
						result = unsetAttributesJSON_V3(innerParams);
						MelrerelManager.setConfiguration("pushEnabled", false);
					} else {
						String regId = GCMRegistrar.getRegistrationId(MelrerelManager.getContext());
						innerParams.put(value, regId);
						result = setAttributesJSON_V3(innerParams);
						MelrerelManager.setConfiguration("pushEnabled", true);
					}
				} else if (toggleValue) {
					innerParams.put(value, 0);
					result = setAttributesJSON_V3(innerParams);
					MelrerelManager.setConfiguration(value + "Enabled", false);
				} else {
					innerParams.put(value, 1);
					result = setAttributesJSON_V3(innerParams);
					MelrerelManager.setConfiguration(value + "Enabled", true);
				}
			} catch (Exception e) {
			}
		}
		return result;
	}

	// V3 Version
	public boolean SetQuietTime_V3(String value, String startValue,
			String endValue)
	{
		// Sends quiet_from and quiet_to through setAttributesJSON_V3. The local start and end
		// times are stored even when the send failed. The value argument is not used.
		boolean result = false;
		try {
			JSONObject innerParams = new JSONObject();
			innerParams.put("quiet_from", startValue);
			innerParams.put("quiet_to", endValue);

			Utils.Debug("SetQuietTime_V3 Params: " + innerParams.toString());

			result = setAttributesJSON_V3(innerParams);
			MelrerelManager.setConfiguration("startQuietTime", startValue);
			MelrerelManager.setConfiguration("endQuietTime", endValue);
		} catch (Exception e) {
			Utils.Debug("SetQuietTime_V3 API: problem with creating request");
			Utils.DebugException(e);
		}
		return result;
	}

	// V3 Version
	// only the "inc" action is sent, the key is the first attribute
	public boolean assignAttribute_V3(String action,
			ArrayList<String> attributes, Object value)
	{
		// Only "inc" builds a request. Any other action returns false without sending. Only
		// attributes.get(0) is used as the key, so an empty list throws IndexOutOfBoundsException,
		// which is not caught here.
		boolean result = false;
		if (action == null) {
			Utils.Log("assignAttribute_V3: null action");
			return result;
		}
	
		if (action.equals("inc"))
		{
			JSONObject params = new JSONObject();
			JSONObject request = new JSONObject();
			
			try {
				
				request.put("key", MelrerelManager.getDeviceID());

				JSONObject jsonKeyValue = new JSONObject();
				// Boxed numbers such as Long and Double reach this overload and keep their type in
				// the JSON. For example, a Long 5 goes out as 5, not 5.0.
				jsonKeyValue.put(attributes.get(0), value);
				
				params.put(action, jsonKeyValue);						
				request.put("actions", params);
				Utils.Debug("action = " + request.toString());

				JSONObject response = call_V3(request);
				
				result = checkResponse_V3(response);
			}
			 catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}	
	
	// V3 Version
	// only the "inc" action is sent, the key is the first attribute
		public boolean assignAttribute_V3(String action,
				ArrayList<String> attributes, float value)
		{
			// Same as the Object overload, but the float is widened to double by JSONObject.put. A
			// NaN or infinite value makes put throw JSONException, which leaves false.
			boolean result = false;
			if (action == null) {
				Utils.Log("assignAttribute_V3: null action");
				return result;
			}
		
			if (action.equals("inc"))
			{
				JSONObject params = new JSONObject();
				JSONObject request = new JSONObject();
				
				try {
					
					request.put("key", MelrerelManager.getDeviceID());

					JSONObject jsonKeyValue = new JSONObject();
					jsonKeyValue.put(attributes.get(0), value);
					
					params.put(action, jsonKeyValue);						
					request.put("actions", params);
					Utils.Debug("action = " + request.toString());

					JSONObject response = call_V3(request);
					
					result = checkResponse_V3(response);
				}
				 catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return result;
		}	
		
	
	// V3 Version
	public boolean reportApplicationToBG() 
	{
		// Computes seconds in the app from the static MelrerelManager fields after getOldTimeInApp
		// and setTimeInAppT0 have run, so the fields are read only after those calls update them.
		// A report is sent only when both timestamps are non-zero and the computed seconds are
		// positive.
		boolean result = false;
		long timeInApp = 0;//Calculated from T0 and T1
		try 
		{		
				JSONObject params = new JSONObject();

				MelrerelManager.getOldTimeInApp();
				MelrerelManager.setTimeInAppT0();
	
				// For example, T1 = 25000 and T0 = 10000 give -15000, which the check below turns
				// into 15000 ms and then 15 s. Equal timestamps give 0 seconds, so nothing is
				// sent.
				timeInApp = (MelrerelManager.mOldTimeInAppT0) - (MelrerelManager.mOldTimeInAppT1);
				Utils.Debug("Calculated time in app from : mOldTimeInAppT1 = "+MelrerelManager.mOldTimeInAppT1+", mOldTimeInAppT0 = "+MelrerelManager.mOldTimeInAppT0 + ", timeInApp = " + timeInApp);

		
				if (MelrerelManager.mOldTimeInAppT1 != 0 && MelrerelManager.mOldTimeInAppT0 != 0 && timeInApp <= 0) {
					timeInApp = Math.abs(timeInApp);	
					// per second
					timeInApp = (timeInApp / 1000);
				}
				else
				{				
					timeInApp = 0;
				}
			  				
				
				// The local params object is only logged. The request actually sent is built by
				// reportApplicationToBG_V3 from timeInApp alone.
				if (timeInApp > 0) {
					
					params.put("appID", MelrerelManager.getAppId_V3());
					params.put("UDIDHashed", MelrerelManager.getAppUDIDHashed());
					params.put("timeSpent", timeInApp);
					
					Utils.Debug("reportApplicationToBG_SQS Params: " + params.toString());					
					result = reportApplicationToBG_V3(timeInApp);
				}
		} 
		catch (Exception e) 
		{	
				Utils.Debug("reportApplicationActive_SQS API: problem with creating request");
				Utils.DebugException(e);	
				// On any exception the report is still sent, with whatever timeInApp held at that
				// point, which may be 0.
				result = reportApplicationToBG_V3(timeInApp);
		}

		return result;
	}

	// V3 Version
	@SuppressWarnings("unused")
	public boolean updateDeviceFields(String cmd, String value,
			String setFieldName)
	{
		// Sends one field. "inc" goes through incAttributes_V3 and every other command goes
		// through setAttributesJSON_V3 as a "set". A NumberFormatException from the parsing below,
		// for example "abc" for money_spent, is caught and returns false.
		boolean result = false;
		JSONObject innerParams = new JSONObject();

		try {
			JSONObject params = new JSONObject();					
			// Two field names get numeric values. For example, ("inc", "3", "num_of_purchases")
			// holds the integer 3, and ("inc", "1.5", "money_spent") holds 1.5. Any other name
			// keeps the string.
			if (setFieldName.equalsIgnoreCase("money_spent")) {
				innerParams.put(setFieldName, Float.parseFloat(value));
			} else if (setFieldName.equalsIgnoreCase("num_of_purchases")) {
				innerParams.put(setFieldName, Integer.parseInt(value));
			} else {
				innerParams.put(setFieldName, value);
			}
			// This params object, with appID, UDIDHashed and cmd, is only logged. It is never
			// sent.
			params.put("appID", MelrerelManager.getAppId_V3());
			params.put("UDIDHashed", MelrerelManager.getAppUDIDHashed());
			params.put(cmd, innerParams);

			Utils.Debug("updateDeviceFields_SQS Params: " + params.toString());


			// This runs after innerParams has been logged, so the log does not show these
			// pushToken changes. "inc" is sent as "inc"; the other commands send the fields
			// through "set".
			if (cmd.equalsIgnoreCase("inc")) {
				HashMap<String, Object> inc = new HashMap<String, Object>();
				inc.put(setFieldName, innerParams.get(setFieldName));
				return incAttributes_V3(inc);
			} else if (cmd.equalsIgnoreCase("unset") && setFieldName.equals("pushToken")) {

				innerParams.put(setFieldName, "");
			} else if (cmd.equalsIgnoreCase("set") && setFieldName.equals("pushToken")) {

				innerParams.put("pushToken_bk", "");
			}

			// Commands other than "inc", including "unset", are delivered as a "set" of
			// innerParams. For example, ("unset", "1", "pushToken") sends {"pushToken": ""}.
			result = setAttributesJSON_V3(innerParams);
		} catch (Exception e) {			
			Utils.Error("updateDeviceFields API: problem with request");
			Utils.DebugException(e);
		}
		return result;
	}
	
	// V3 Version
	@SuppressWarnings("unused")
	public boolean updateDeviceFieldsViaArrays(String cmd, ArrayList<String> values,
			ArrayList<String> setFieldNames)
	{
		boolean result = false;
		JSONObject innerParams = new JSONObject();

		try {
			
			// The lists must be the same length, otherwise false is returned without a request. A
			// null list throws NullPointerException, which the catch turns into false.
			if (values.size() != setFieldNames.size())
			{
				return false;
			}
			
			JSONObject params = new JSONObject();					
			
			// Names and values are paired by index. A repeated name keeps its last value, since
			// JSONObject.put replaces an existing key. All values go out as strings.
			for (int i=0; i<values.size(); i++)
			{
				String key =  setFieldNames.get(i);
				String val =  values.get(i);
				innerParams.put(key, val);
	
			}

			params.put("appID", MelrerelManager.getAppId_V3());
			params.put("UDIDHashed", MelrerelManager.getAppUDIDHashed());
			params.put(cmd, innerParams);

			// Only innerParams is sent, always as a "set". cmd affects only the unused params
			// object.
			result = setAttributesJSON_V3(innerParams);
		} catch (Exception e) {			
			Utils.Error("updateDeviceFieldsViaArray API: problem with request");
			Utils.DebugException(e);
		}
		return result;
	}
	

		
	public boolean increaseNumProductPurchased_SQS(String value)
	{
		// Passes the string on to updateDeviceFields("inc", ...), which parses it with
		// Integer.parseInt. For example, "2" increases by 2, while "2.5" fails and returns false.
		// Nothing is sent unless Melrerel.isReady().
		boolean result = false;
		String attr = "num_of_purchases";

		if (Melrerel.isReady()) {
			result = updateDeviceFields("inc", value, attr);
		}
		return result;
	}

	public boolean increaseInAppPayment_SQS(String value)
	{
		boolean result = false;
		String attr = "money_spent";

		if (Melrerel.isReady()) {
			result = updateDeviceFields("inc", value, attr);
		}
		return result;
	}

	// Equivalent for OptIn, OptOut
	public boolean OptOut_SQS(String value, boolean toggleValue)
	{
		// Here toggleValue true means opt in, the reverse of OptOut_V3. For a push name, false
		// sends an empty value through "set" and clears "pushEnabled", while true obtains a
		// registration id and sends it. Other names are set to "0" or "1" and "<name>Enabled" is
		// updated.
		boolean result = false;
		if (value.startsWith("push")) {
			if (!toggleValue) {
				result = updateDeviceFields("unset", "1", value);
				MelrerelManager.setConfiguration("pushEnabled", false);
			} else {

				try {
					String className = "com.google.android.gms.common.GooglePlayServicesUtil";
					// Class.forName throws ClassNotFoundException when Play Services is absent.
					// The outer catch then falls back to the GCMRegistrar id.
					if (Class.forName(className) != null) {
						Utils.Log("PlayServices Is Included");
					}
					int resultCode = GooglePlayServicesUtil
							.isGooglePlayServicesAvailable(MelrerelManager.getContext());

					// PlayServices Code
					if (resultCode == ConnectionResult.SUCCESS) {
						Utils.Debug("OptOut : GooglePlayServicesUtil Exists, Chances are we have GooglePlayServices Integrated");
						try {
							String regId = null;
							GoogleCloudMessaging gcm = GoogleCloudMessaging
									.getInstance(MelrerelManager.getmContext());						
							regId = gcm.register(MelrerelManager.getSenderId());
							
							result = updateDeviceFields("set", regId, value);
							MelrerelManager.setConfiguration("pushEnabled", true);

						} catch (Exception ex) {
							// When getting the token fails, result stays false and "pushEnabled"
							// is left unchanged.
							Utils.Error("OptOut : Could not set pushToken enabled, Exception = "+ex.getMessage());
							Utils.DebugException(ex);
						}
					}
					// Cannot get GooglePlayServices, check standalone GCM
					else {
						Utils.Debug("OptOut : GooglePlayServicesUtil Doesnt exists, Chances are we have GCM Integrated");
						
						String regId = GCMRegistrar.getRegistrationId(MelrerelManager.getContext());
						result = updateDeviceFields("set", regId, value);
						MelrerelManager.setConfiguration("pushEnabled", true);
					}
				} catch (Exception exNotInstalledPlayServices) {
					Utils.Debug("OptOut : GooglePlayServicesUtil Doesnt exists, Chances are we have GCM Integrated");
					
					// This fallback runs for any exception in the Play Services path, including a
					// missing library, and still marks push as enabled locally.
					String regId = GCMRegistrar.getRegistrationId(MelrerelManager.getContext());
					result = updateDeviceFields("set", regId, value);
					MelrerelManager.setConfiguration("pushEnabled", true);
				}

			}
		} else {

			// A non-push field is sent as the string "0" or "1", not as a number.
			if (!toggleValue) {
				result = updateDeviceFields("set", "0", value);
				MelrerelManager.setConfiguration(value + "Enabled", false);
			} else {
				result = updateDeviceFields("set", "1", value);
				MelrerelManager.setConfiguration(value + "Enabled", true);
			}
		}
		return result;
	}

	public boolean setQuietTime(String value, String startValue,
			String endValue)
	{
		// Unlike SetQuietTime_V3, the local start and end times are saved only when the server
		// accepts the change. The params object is only logged.
		boolean result = false;

		JSONObject params = new JSONObject();
		JSONObject innerParams = new JSONObject();
		try {
		
		innerParams.put("quiet_from",startValue);
		innerParams.put("quiet_to", endValue);
		params.put("appID", MelrerelManager.getAppId_V3());
		params.put("UDIDHashed", MelrerelManager.getAppUDIDHashed());
		params.put("set", innerParams);

		Utils.Debug("SetQuietTime Params: " + params.toString());
		
		// Only the quiet_from and quiet_to pair is sent, through the V3 "set" path.
		result = setAttributesJSON_V3(innerParams);
		if (result) {
			MelrerelManager.setConfiguration("startQuietTime", startValue);
			MelrerelManager.setConfiguration("endQuietTime", endValue);
		} else {
			Utils.Error("SetQuietTime Failed");
		}

		} 
		catch (Exception e) {
			Utils.Debug("updateDeviceField(QuietTime) API: problem with request");
			Utils.DebugException(e);
		}

		return result;
	}

	// Requests the interstitial object for the given event
	public JSONObject getInterstital(String eventName) throws JSONException {
		
		// Requests {"actions": {"interstitial": {"event": eventName}}, "key": deviceID} and
		// returns payload.interstitial, or null on a failed reply or a missing object. A null
		// eventName throws NullPointerException at the splash check.
		JSONObject params = new JSONObject();
		JSONObject report = new JSONObject();
		JSONObject eventObj = new JSONObject();
		eventObj.put("event", eventName);
		report.put("interstitial", eventObj);
		
		// Any event name containing "splash", for example "app_splash", also sends a "device"
		// block so the server can match on version, locale, screen and purchase totals.
		if (eventName.contains("splash"))
		{	
			JSONObject splashParams = new JSONObject();
			splashParams.put("appVersion", MelrerelManager.getAppVersion());
			splashParams.put("clientVersion", MelrerelManager.getAppClientVersion());
			splashParams.put("locale",  Melrerel.getDeviceLocale());
			splashParams.put("timeZone",  TimeZone.getDefault().getID());
			splashParams.put("hardwareType", "");
			splashParams.put("osName", Melrerel.getDeviceOsName());
			splashParams.put("osNumber", Melrerel.getDeviceOsNumber());
			splashParams.put("density", Melrerel.getDeviceDensity());
			splashParams.put("resolution", Melrerel.getDeviceResolution());
			
			//V3
			splashParams.put("num_of_purchases", Melrerel.getNumProductPurchased());
			splashParams.put("money_spent", Melrerel.getInAppPayment());
			eventObj.put("device", splashParams);	
			
		}
		params.put("actions", report);
		params.put("key", MelrerelManager.getDeviceID());

		Utils.Debug("getInterstital Params: " + params.toString());
		JSONObject response = call_V3(params);
		
		boolean result = checkResponse_V3(response);

		if (result) {
			Utils.Debug("getInterstital : Success from Melrerel Server");
			Utils.Debug("getInterstital response: "+response);
			
			try
			{
				// A missing payload or interstitial is logged and falls through to the null return
				// below.
				return response.getJSONObject("payload").getJSONObject("interstitial");
			}
			catch (Exception ex)
			{
				Utils.Debug("getInterstital : response empty");
			}
		}
		Utils.Debug("getInterstital : Failed from Melrerel Server");
		return null;
	}

	// V3 Version
	private JSONArray getDeletedMessages(Long lastChecked) {
		// Asks for messages deleted since lastChecked and removes each returned id from the local
		// message store, then returns the id array. It returns null on a failed reply, a missing
		// payload or any exception.
		try {
			JSONObject params = new JSONObject();
			JSONObject report = new JSONObject();
			JSONObject lastTime = new JSONObject();
			lastTime.put("last_checked", lastChecked);

			report.put("del_messages", lastTime);


			params.put("actions", report);
			params.put("key", MelrerelManager.getDeviceID());

			Utils.Debug("getDeletedMessages Params: " + params.toString());
			
			JSONObject response = call_V3(params);
			
			boolean result = checkResponse_V3(response);
	
			if (result) {
				if(response!=null)
				{
					Utils.Debug("getDeletedMessages : Melrerel Server Response is : "+response.toString());
				}
	
			    if (response.has("payload"))
			    {
					try
					{
						JSONArray arrayOfMsgs = response.getJSONObject("payload").getJSONArray("del_messages");
						Utils.Debug("getDeletedMessages : Payload from Melrerel Server Not Empty");
						
						
						// Each delete is tried on its own, so one failing id is logged and the
						// loop goes on with the rest.
						int i=0;
						while(i<arrayOfMsgs.length())
						{
							try
							{
								MelrerelManager.getHelper().getMessageDao().deleteById(arrayOfMsgs.getLong(i));

							}
							catch (Exception sqlEx)
							{
								Utils.Debug("getDeletedMessages : Cannot Delete MsgID("+arrayOfMsgs.getLong(i)+"):"+sqlEx);
							}
							i++;
						}
						
						return arrayOfMsgs;
					}
					catch (Exception ex)
					{
						Utils.Debug("getDeletedMessages : Payload from Melrerel Server  Empty,Reason = "+ex.getMessage());
					}
			
				}
			}
			return null;
		} catch (Exception e) {

			Utils.Debug("getDeletedMessages : Failed from Melrerel Server,Reason = "+e.getMessage());
			e.printStackTrace();
			return null;
		}

	}

	// V3 Version
	private long getUnixTimeSync() {
	    // Fetches the server's "unix_time", stores it under "unix_time" and returns it. It returns
	    // 0 for a failed reply, a missing payload or any exception, so 0 cannot be told apart from
	    // a real time of 0.
	    JSONObject params = new JSONObject();
	    JSONObject unixTime = new JSONObject();
	    try {
			
	           unixTime.put("unix_time", "");
	           params.put("actions", unixTime);
	           params.put("key", MelrerelManager.getDeviceID());
	           
	           Utils.Debug("getUnixTimeSync Params: " + params.toString());
			
	           JSONObject response = call_V3(params);
			
	            
	           boolean result = checkResponse_V3(response);

	           if (result) {
			
		          if(response.has("payload"))
		          {
				    Utils.Debug("getUnixTimeSync : payload = "+((JSONObject) response.get("payload")).toString());
				
				    if ( response.get("payload") instanceof JSONArray)
				    {
					   Utils.Debug("getUnixTimeSync : Failed from Melrerel Server, Payload Empty");
					   return 0;
				    }
				    else
				    {
					   // getLong accepts a number or a numeric string for "unix_time". A missing
					   // key throws and ends in the 0 return.
					   Long serverUnixTime = ((JSONObject) response.get("payload")).getLong("unix_time");		
					   MelrerelManager.setConfiguration("unix_time", serverUnixTime);
					
					   return serverUnixTime;
				    }
			    }
	         }
	         else
	         {
	        	 return 0;
	         }			
	      } catch (Exception e) {
	         Utils.Debug("getUnixTimeSync : Failed from Melrerel Server, Reason = "+e.getMessage());
	         e.printStackTrace();
	         return 0;
	     }
	     return 0;
	}

	// Function used on Session start to see if there is a difference in values
	// of <Locale, ClientVersion, TimeZone>
	private JSONObject checkChangedParams()
	{
		// Works only for a registered device. It compares the current locale, client version and
		// time zone with the stored "registration_values_*" values and returns just the ones that
		// differ, storing the new values as it goes. Otherwise it returns null.
		JSONObject innerSetParams = new JSONObject();
		
		try {
			
			TimeZone timezone = TimeZone.getDefault();
			Locale locale = Locale.getDefault();
			String cl = "";
			String tzn = "";
			Integer tzs =0;

			String apcv = "";
			
			String currentClientVersion = MelrerelManager.getAppClientVersion();
			
			SharedPreferences pref = MelrerelManager.getSharedPreferences();			
			
			// Unregistered devices return null. reportApplicationActive_V3 then sends no "set" at
			// all.
			if (pref.getBoolean("REGISTERED_ON_MELREREL", false)) 
			{
				cl = pref.getString("registration_values_cl", "");
	
				tzn = pref.getString("registration_values_tzn", "");
				tzs = pref.getInt("registration_values_tzs", 0);
				apcv = pref.getString("registration_values_apcv", "");
				SharedPreferences.Editor editor = pref.edit();

				
				// For example, a stored "en_US" and a current "fr_FR" add {"locale": "fr_FR"} and
				// store "fr_FR", so the same change is not reported again next session.
				if (!cl.equals(locale.toString())) {
					innerSetParams.put("locale", locale.toString());
					editor.putString("registration_values_cl",
							locale.toString());

				} else {
					Utils.Debug("Locale is Equal");
				}

				if (!currentClientVersion.equals(apcv)) {
					innerSetParams.put("clientVersion", currentClientVersion);
					editor.putString("registration_values_apcv", currentClientVersion);
				} else {
					Utils.Debug("Client Version is Equal");
				}
				if (!tzn.equals(timezone.getID())) {
					innerSetParams.put("timeZone", timezone.getID());
					editor.putString("registration_values_tzn",
							timezone.getID());
				} else {
					Utils.Debug("TimeZone is Equal");
				}

				// commit writes the updated values at once. An exception anywhere, such as a null
				// client version, skips it and returns null.
				editor.commit();
				
				return innerSetParams;	
			}
			else
			{
				// A returned empty object means registered with nothing changed, which differs
				// from this null for an unregistered device.
				return null;
			}
			
		} catch (Exception ex) {
			Log.e("MelrerelSDK", "Cannot create setParams, Error Message : " + ex.getMessage());
			return null;
		}
	}

	public boolean setAttributesJSON(JSONObject attributes)
	{
		// The appID and UDIDHashed wrapper is only logged. The attributes are sent as they are
		// through setAttributesJSON_V3.
		boolean result = false;

		try {
			JSONObject params = new JSONObject();
			params.put("appID", MelrerelManager.getAppId_V3());
			params.put("UDIDHashed", MelrerelManager.getAppUDIDHashed());
			params.put("set", attributes);

			Utils.Debug("updateDeviceFields Params: " + params.toString());
			
			result = setAttributesJSON_V3(attributes);	
		} catch (Exception e) {
			Utils.Error("updateDeviceFields API: problem with request");
			Utils.DebugException(e);
		}

		return result;
	}
	
	
	// Function called on the background to report push open with different
	// action_taken value.
	public void reportDevicePushOpenFromButton(final long messageId,
			final String typeOfOpen) {

		// Task execution on AsyncTask (Background Thread)
		class PushOpeningAsync extends AsyncTask<Void, Void, Void> {

				@Override
				protected Void doInBackground(Void... params) {
					
					// Runs on the AsyncTask's background thread, so the report does not block the
					// caller. Any exception is logged and dropped, and nothing reaches
					// onPostExecute.
					try {	
						Utils.Debug("Application Opened from PushNotification Button, doInBackground PushOpenID =" + messageId);
						reportDevicePushOpenWithAction_V3(messageId, typeOfOpen);
						
					} catch (Exception e) {
						
						Utils.Debug("reportDevicePushOpenFromButton: error reporting message " + messageId);
						Utils.DebugException(e);
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
				}
			}

			// Starts the background report and returns at once. The caller never learns whether
			// the report succeeded.
			new PushOpeningAsync().execute();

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

		// A zero group ID counts as reported. It returns true without a request.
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

		JSONObject response = call(oJson);

		// check if result is OK
		return checkResponse(response);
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

		// As with the message-open report, a zero ID returns true without contacting the server.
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

		JSONObject response = call(oJson);

		// check if result is OK
		return checkResponse(response);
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

		// Sends both keys and returns checkResponse of the reply. JSONException goes to the
		// caller.
		JSONObject oJson = new JSONObject();
		oJson.put("action", "ChangeDeviceID");

		JSONObject params = new JSONObject();
		params.put("newkey", newKey);
		params.put("oldkey", oldKey);
		oJson.put("ChangeDeviceID", params);

		JSONObject response = call(oJson);

		// check if result is OK
		return checkResponse(response);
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

		// Sends the flat "RegisterDevice" request and, on "Success", stores every sent value under
		// "registration_values_*" plus a timestamp. It needs a non-null context for the screen
		// metrics.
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
			// The zone offset now is sent in seconds. For example, a zone two hours ahead gives
			// 7200000 / 1000 = 7200.
			params.put("tzs", tz.getOffset(System.currentTimeMillis()) / 1000);
			params.put("platform", "Android");
			params.put("resolution", dm.widthPixels + "x" + dm.heightPixels);
			params.put("density", dm.densityDpi);
			params.put("doPush", MelrerelManager.isPushEnabled());
			params.put("doSound", MelrerelManager.isSoundEnabled());
			params.put("doVib", MelrerelManager.isVibrateEnabled());

			oJson.put("RegisterDevice", params);
			JSONObject response = call(oJson);
			// check if result is OK
			status = checkResponse(response);
			// The same key names as registerDevice_V3 are written, plus tzs and the three do*
			// flags, so checkChangedParams can compare against either registration.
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
						tz.getOffset(System.currentTimeMillis()) / 1000);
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

		// The request is {"action": "getDeviceMessages", "getDeviceMessages": {"key",
		// "latestMessageDate", "queryType"}}. A failed reply returns null, and a successful one
		// always returns a map.
		JSONObject oJson = new JSONObject();

		oJson.put("action", "getDeviceMessages");

		JSONObject params = new JSONObject();
		params.put("key", MelrerelManager.getDeviceID());
		params.put("latestMessageDate", latestMessageDate);
		params.put("queryType", queryType);

		oJson.put("getDeviceMessages", params);

		JSONObject response = call(oJson);

		HashMap<Long, Message> messages = null;

		// check if result is OK
		boolean status = checkResponse(response);

		if (!status) {
			Utils.Debug("getDeviceMessages error: result is null");
			return null;
		}

		try {

			JSONObject obj = null;
			JSONArray array = null;

			messages = new HashMap<Long, Message>();
			// A successful reply without "result" yields an empty map.
			if (response.has("result")) {
				Object data = response.get("result");
				if (data instanceof JSONArray) {
					array = (JSONArray) data;
					// Array entries are parsed with Message.FromJson and keyed by id, so a
					// repeated id keeps the later one. A non-object entry throws JSONException and
					// leaves the messages collected before it.
					for (int i = 0; i < array.length(); i++) {
						obj = (JSONObject) array.get(i);
						Message message = Message.FromJson(obj);
						if (message != null) {
							messages.put(message.getId(), message);
						}
					}
				}

				else if (data instanceof JSONObject) {
					obj = (JSONObject) data;
					try {
						Message message = Message.FromJson(obj);
						if (message != null) {
							messages.put(message.getId(), message);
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

		return messages;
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

		// Returns the raw server time text and, when it parses as "yyyy-MM-dd'T'HH:mm:ss", also
		// stores the server-minus-device difference in milliseconds under
		// "SERVER_DEVICE_TIME_DIFF".
		String serverTime = null;
		JSONObject oJson = new JSONObject();
		oJson.put("action", "getServerTime");

		JSONObject response = call(oJson);

		// check if result is OK
		boolean status = checkResponse(response);
		if (!status) {
			Utils.Debug("getServerTime error: result is null");
		} else {
			try {
				serverTime = response.getString("result");
			} catch (JSONException e) {
				Utils.Debug("getServerTime error: JSONException");
				Utils.DebugException(e);
			}
		}

		// An unparsable time makes the method return null, the same as a failed request, and
		// stores no difference.
		if (serverTime != null) {
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			try {
				Date server_time_now_date = df.parse(serverTime);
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
		// With a null object the alias is the plain name, {"alias": name}; otherwise it is
		// {"alias": {name: object}}. The whole response is returned on success.
		JSONObject root = new JSONObject();
		try {
			root.put("action", "alias");
			root.put("udid", MelrerelManager.getDeviceID());
			if (object == null) {
				root.put("alias", name);
			} else {
				JSONObject aliasValue = new JSONObject();
				aliasValue.put(name, object);
				root.put("alias", aliasValue);
			}

		} catch (JSONException e) {
			Utils.Debug("Alias API: problem with creating request");
			Utils.DebugException(e);
			return null;
		}

		Utils.Debug("alias " + name + " with " + object);
		JSONObject response = call(root);

		// check if result is OK
		boolean status = checkResponse(response);
		if (status) {
			return response;
		} else {
			Utils.Debug("Alias API: error: result is null");
		}
		return null;
	}

	public JSONObject tag(String name) {
		return tag(name, null);
	}

	public JSONObject tag(String name, ArrayList<String> tags) {
		// With null tags, "tags" is the plain name; otherwise it is {name: [tags...]}. On success
		// the raw response is returned.
		JSONObject root = new JSONObject();
		try {
			root.put("action", "tag");
			JSONArray tagArray = null;
			JSONObject tagsByName = new JSONObject();
			root.put("udid", MelrerelManager.getDeviceID());
			if (tags == null) {
				root.put("tags", name);
			} else {
				tagArray = new JSONArray(tags);
				tagsByName.put(name, tagArray);
				root.put("tags", tagsByName);
			}

		} catch (JSONException e) {
			Utils.Debug("Tags API: problem with creating request");
			Utils.DebugException(e);
			return null;
		}

		JSONObject response = call(root);

		// check if result is OK
		boolean status = checkResponse(response);
		if (status) {
			return response;
		} else {
			Utils.Debug("Tags API: error: result is null");
		}

		return null;
	}

	public Object getKeyValue(String name) {
		Object res = null;

		// A null or empty name returns null without a request. Otherwise the reply's "result" is
		// returned as it is.
		if ((name != null) && (name.length() != 0)) {
			try {
				JSONObject root = new JSONObject();
				root.put("action", "key-value");
				root.put("udid", MelrerelManager.getDeviceID());
				root.put("get", name);

				JSONObject response = call(root);

				// check if result is OK
				boolean status = checkResponse(response);
				if (status) {
					res = getResult(response);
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

		// A null list returns false without a request, while an empty list is still sent as an
		// empty "remove" array.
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

				JSONObject response = call(root);

				// check if result is OK
				res = checkResponse(response);
			} catch (JSONException e) {
				Utils.Log("Key-Value API: problem with creating request");
				Utils.DebugException(e);
			}
		}

		return res;
	}

	public boolean assignKeyValue(String cmd, HashMap<String, Object> names) {
		boolean res = false;

		// Only "set" and "increase" are accepted, and the command becomes the request key. For
		// example, assignKeyValue("set", {"a": 1}) sends "set": {"a": 1}.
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
				
				JSONObject response = call(root);

				// check if result is OK
				res = checkResponse(response);
			} catch (JSONException e) {
				Utils.Log("Key-Value API: problem with creating request");
				Utils.DebugException(e);
			}
		}

		return res;
	}

	public String getStringAttribute(String name) {
		// A non-string attribute value, such as a number, gives null, the same as a failed lookup.
		Object result = getAttribute(name);
		String res = null;

		if ((result != null) && (result instanceof String)) {
			res = (String) result;
		}

		return res;
	}

	public Object getAttribute(String name) {
		Object res = null;

		// Sends {"action": "attribute", "udid": ..., "attribute": {"get": name}} and returns the
		// reply's "result", or null.
		if ((name != null) && (name.length() != 0)) {

			JSONObject root = new JSONObject();
			try {
				root.put("action", "attribute");
				root.put("udid", MelrerelManager.getDeviceID());
				JSONObject attr = new JSONObject();
				attr.put("get", name);
				root.put("attribute", attr);

				JSONObject response = call(root);

				// check if result is OK
				boolean status = checkResponse(response);
				if (status) {
					res = getResult(response);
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
		// Only "set" and "increase" are sent, for example {"attribute": {"increase": {key:
		// value}}}. A null key or any other command returns false without a request.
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

					JSONObject response = call(root);

					// check if result is OK
					res = checkResponse(response);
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
			// Sends the active time under "timeInApp". A JSONException while building returns
			// false.
			oJson = new JSONObject();
			oJson.put("action", "ReportApplicationActive");

			JSONObject params = new JSONObject();
			params.put("key", MelrerelManager.getDeviceID());
			params.put("timeInApp", lTime);
			oJson.put("ReportApplicationActive", params);

			JSONObject response = call(oJson);

			status = checkResponse(response);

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
	public boolean checkResponse(JSONObject response) {
		// Checks the older reply format. The "response" field must be a String; "Error" logs the
		// server's message and code, and any other string is logged as unknown.
		boolean ret = false;
		// check if result is OK
		if (response != null) {
			if (response.has("response")) {
				try {
					Object oResponse = response.get("response");
					if (oResponse != null) {
						if (oResponse instanceof String) {
							String sResponse = (String) oResponse;
							// Only the exact, case-sensitive text "Success" gives true. "success"
							// or "OK" are treated as unknown responses.
							if (sResponse.equals("Success")) {
								ret = true;
							} else if (sResponse.equals("Error")) {
								Utils.Debug("Response is Error");
								try {
									// server error message
									String sMessage = response
											.getString("message");
									String sCode = response.getString("code");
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
}
