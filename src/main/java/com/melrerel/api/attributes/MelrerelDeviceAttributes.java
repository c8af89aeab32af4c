/*
 * Reads device attributes and keeps purchase counters on the server. Most getters first look for a
 * value cached at registration under a "registration_values_" preferences key. On a miss, and only
 * when the SDK is ready, they ask the shared client for that one attribute, parse the first string
 * it returns as JSON and read the same key back out of it. Purchase totals are incremented on the
 * server with incAttributes_V3 and read back the same way. Failures are reported as "Error", 0 or
 * false rather than thrown.
 */
package com.melrerel.api.attributes;

import com.melrerel.Melrerel;
import com.melrerel.MelrerelManager;
import com.melrerel.connection.MelrerelClient;
import com.melrerel.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONObject;

/**
 * 
 *	Responsible to track Melrerel Device Attributes and increase in app payment/purchases
 */
public class MelrerelDeviceAttributes
{

	/**
	 * Implements the singleton pattern
	 */

	// prefix of the cached registration values
	private static final String REG_PREFIX = "registration_values_";
	/**
	 * An instance of the Melrerel Client.
	 */
	private static MelrerelClient melrerelRestClient;
	/**
	 * INSTANCE is built during class initialization, after melrerelRestClient has its default
	 * null, so the constructor always creates the client that every method here uses, static
	 * methods included.
	 */
	private static final MelrerelDeviceAttributes INSTANCE = new MelrerelDeviceAttributes();

	private MelrerelDeviceAttributes()
	{
		if (melrerelRestClient == null)
		{
			melrerelRestClient = new MelrerelClient();
		}
	}

	/***
	 * 
	 * @return - instance of the MelrerelDeviceAttributes
	 */
	public static MelrerelDeviceAttributes getInstance()
	{
		return INSTANCE;
	}

	// get registration value in cache
	private static String getCachedRegistrationValue(String key)
	{
		String cacheKey = REG_PREFIX + key;
		// "NotFound" is the sentinel that the getters compare against, ignoring case. Both a
		// missing key and a failed preferences read produce it.
		String result = "NotFound";

		try
		{
			// Objects.toString turns a missing key (null) into "NotFound". A stored value that is
			// not a String comes back as its toString text.
			result = Objects.toString(MelrerelManager.getSharedPreferences().getAll().get(cacheKey), "NotFound");

			if (result.equalsIgnoreCase("NotFound"))
			{
				Utils.Warn("Cached value " + key + " not found, will go to Server");
			}
		}
		catch (Exception e)
		{
			// Any exception here leaves result as "NotFound", so the caller falls through to the
			// server path.
			Utils.Error("Cached value " + key + " not found, will go to Server");
		}

		return result;
	}

	public static String getMelrerelAppID()
	{
		return String.valueOf(MelrerelManager.getAppId_V3());
	}

	public String getDeviceOsName()
	{
		String result = null;
		Utils.Log("getDeviceOsName() Called");
		result = getCachedRegistrationValue("onm");
		// A cached hit returns before the readiness check. For example, a cached "onm" value is
		// returned even while the SDK is not ready.
		if (!result.equalsIgnoreCase("NotFound")) return result;

		// When nothing is cached and the SDK is not ready, the "NotFound" sentinel itself is
		// returned to the caller.
		if (isReady())
		{
			ArrayList<String> vars = null;
			try
			{
				JSONObject obj = null;
				vars = new ArrayList<String>();
				vars.add("osName");
				// Only element 0 of the client's result is used. It must be JSON text containing
				// "osName"; otherwise the JSONObject constructor or getString throws, and "Error"
				// is returned.
				result = melrerelRestClient.getStringAttribute_V3(vars).get(0);
				obj = new JSONObject(result);
				result = obj.getString("osName");
			}
			catch (Exception e)
			{
				e.printStackTrace();
				result = "Error";
			}

		}
		return result;
	}

	private static boolean isReady()
	{
		return Melrerel.isReady();
	}

	public String getDeviceOsNumber()
	{
		String result = null;
		Utils.Log("getDeviceOsNumber() Called");
		result = getCachedRegistrationValue("onu");
		if (!result.equalsIgnoreCase("NotFound")) return result;

		if (isReady())
		{
			ArrayList<String> vars = null;
			try
			{
				JSONObject obj = null;
				vars = new ArrayList<String>();
				vars.add("osNumber");
				result = melrerelRestClient.getStringAttribute_V3(vars).get(0);
				obj = new JSONObject(result);
				result = obj.getString("osNumber");
			}
			catch (Exception e)
			{
				e.printStackTrace();
				result = "Error";
			}
		}
		return result;
	}

	public String getHardwareType()
	{
		String result = null;
		Utils.Log("getHardwareType() Called");

		result = getCachedRegistrationValue("ht");
		if (!result.equalsIgnoreCase("NotFound")) return result;

		if (isReady())
		{
			ArrayList<String> vars = null;
			try
			{
				JSONObject obj = null;
				vars = new ArrayList<String>();
				vars.add("hardwareType");
				result = melrerelRestClient.getStringAttribute_V3(vars).get(0);
				obj = new JSONObject(result);
				result = obj.getString("hardwareType");
			}
			catch (Exception e)
			{
				e.printStackTrace();
				result = "Error";
			}
		}
		return result;
	}

	public String getDeviceLocale()
	{
		String result = null;
		Utils.Log("getDeviceLocale() Called");

		result = getCachedRegistrationValue("cl");
		if (!result.equalsIgnoreCase("NotFound")) return result;

		if (isReady())
		{
			ArrayList<String> vars = null;
			try
			{
				JSONObject obj = null;
				vars = new ArrayList<String>();
				vars.add("locale");
				result = melrerelRestClient.getStringAttribute_V3(vars).get(0);
				obj = new JSONObject(result);
				result = obj.getString("locale");
			}
			catch (Exception e)
			{
				e.printStackTrace();
				result = "Error";
			}
		}
		return result;
	}

	public String getDeviceCountry()
	{
		String result = null;
		Utils.Log("getDeviceCountry() Called");
		// No country is cached at registration ("tzn" holds the time zone): it comes from the server.
		result = "NotFound";

		// Because no cached value exists, a call made while the SDK is not ready returns
		// "NotFound".
		if (isReady())
		{
			ArrayList<String> vars = null;
			try
			{
				JSONObject obj = null;
				vars = new ArrayList<String>();
				vars.add("countryCode");
				result = melrerelRestClient.getStringAttribute_V3(vars).get(0);
				obj = new JSONObject(result);
				result = obj.getString("countryCode");
			}
			catch (Exception e)
			{
				e.printStackTrace();
				result = "Error";
			}
		}
		return result;
	}

	public String getDevicePlatform()
	{
		String result = null;
		Utils.Log("getDevicePlatform() Called");
		result = getCachedRegistrationValue("platform");
		// A cached platform value is returned raw, so the "Android" and "Not Android" mapping
		// below applies only to server values.
		if (!result.equalsIgnoreCase("NotFound")) return result;

		if (isReady())
		{
			ArrayList<String> vars = null;
			try
			{
				JSONObject obj = null;
				vars = new ArrayList<String>();
				vars.add("platform");
				result = melrerelRestClient.getStringAttribute_V3(vars).get(0);
				obj = new JSONObject(result);
				result = obj.getString("platform");

				// The server value is mapped by its last character. For example, "1" or "11"
				// becomes "Android", while "2" or an empty string becomes "Not Android".
				if (result.endsWith("1"))
				{
					result = "Android";
				}
				else
				{
					result = "Not Android";
				}

			}
			catch (Exception e)
			{
				e.printStackTrace();
				result = "Error";
			}
		}
		return result;
	}

	public String getDeviceSdkVersion()
	{
		Utils.Log("getDeviceSdkVersion() Called");
		// Skips the cache and the readiness check and returns the manager's client version
		// directly.
		return MelrerelManager.getAppClientVersion();
	}

	public String getDeviceResolution()
	{
		String result = null;
		Utils.Log("getDeviceResolution() Called");
		result = getCachedRegistrationValue("resolution");
		if (!result.equalsIgnoreCase("NotFound")) return result;

		if (isReady())
		{
			ArrayList<String> vars = null;
			try
			{
				JSONObject obj = null;
				vars = new ArrayList<String>();
				vars.add("resolution");
				result = melrerelRestClient.getStringAttribute_V3(vars).get(0);
				obj = new JSONObject(result);
				result = obj.getString("resolution");
			}
			catch (Exception e)
			{
				e.printStackTrace();
				result = "Error";
			}
		}
		return result;
	}

	public String getDeviceDensity()
	{
		String result = null;
		Utils.Log("getDeviceDensity() Called");

		result = getCachedRegistrationValue("density");
		if (!result.equalsIgnoreCase("NotFound")) return result;

		if (isReady())
		{
			ArrayList<String> vars = null;
			try
			{
				JSONObject obj = null;
				vars = new ArrayList<String>();
				vars.add("density");
				result = melrerelRestClient.getStringAttribute_V3(vars).get(0);
				obj = new JSONObject(result);
				result = obj.getString("density");
			}
			catch (Exception e)
			{
				e.printStackTrace();
				result = "Error";
			}
		}
		return result;
	}

	/**
	 * The value is sent as a Float under "money_spent" and only when the SDK is ready.
	 */
	public boolean increaseInAppPayment(float value)
	{
		boolean result = false;
		Utils.Log("increaseInAppPayment() Called");

		if (isReady())
		{
			HashMap<String, Object> attr = new HashMap<String, Object>();
			attr.put("money_spent", value);
			// result stays false when the SDK is not ready; otherwise it is whatever
			// incAttributes_V3 reports.
			result = melrerelRestClient.incAttributes_V3(attr);
		}

		return result;
	}

	/**
	 * The increment is sent under "num_of_purchases" only when the SDK is ready.
	 */
	public boolean increaseNumProductPurchased(int value)
	{
		boolean result = false;
		Utils.Log("increaseNumProductPurchased() Called");

		if (isReady())
		{
			HashMap<String, Object> attr = new HashMap<String, Object>();
			attr.put("num_of_purchases", value);
			result = melrerelRestClient.incAttributes_V3(attr);
		}

		return result;
	}

	public float getInAppPayment()
	{
		// 0 is returned when the SDK is not ready, the response is null, the value is empty, or
		// JSON or number parsing fails. A return of 0 therefore does not tell "nothing spent"
		// apart from a failure.
		float value = 0;

		if (isReady())
		{
			JSONObject obj = null;

			ArrayList<String> vars = null;
			try
			{
				vars = new ArrayList<String>();
				vars.add("money_spent");
				String result = melrerelRestClient.getStringAttribute_V3(vars).get(0);
				if (result != null)
				{
					obj = new JSONObject(result);
					String sVal = obj.getString("money_spent");
					// Math.abs turns a negative stored amount positive, so "-12.5" yields 12.5. An
					// empty string leaves value at 0.
					if (sVal != null && !sVal.equalsIgnoreCase("")) value = Math.abs(Float.parseFloat(sVal));
				}
				else
				{
					Utils.Log("getInAppPayment: attribute value is null");
					value = 0;
				}
			}
			catch (NumberFormatException e)
			{
				value = 0;
				e.printStackTrace();
			}
			catch (Exception e)
			{
				value = 0;
				e.printStackTrace();
			}
		}

		return value;
	}

	/**
	 * Calling this static method first initializes the class, which constructs INSTANCE and so the
	 * client, before melrerelRestClient is read.
	 */
	public static Integer getNumProductPurchased()
	{
		Integer value = null;

		if (isReady())
		{
			JSONObject obj = null;

			ArrayList<String> vars = null;
			try
			{
				vars = new ArrayList<String>();
				vars.add("num_of_purchases");
				String result = melrerelRestClient.getStringAttribute_V3(vars).get(0);
				if (result != null)
				{
					obj = new JSONObject(result);
					String sVal = obj.getString("num_of_purchases");
					// No Math.abs is applied here, so "-3" returns -3. A decimal such as "2.5"
					// throws NumberFormatException and is caught, giving 0.
					if (sVal != null && !sVal.equalsIgnoreCase("")) value = Integer.parseInt(sVal);
					else value = 0;
				}
				else
				{
					Utils.Log("getNumProductPurchased: attribute value is null");
					value = 0;
				}
			}
			catch (NumberFormatException e)
			{
				value = 0;
				e.printStackTrace();
			}
			catch (Exception e)
			{
				value = 0;
				e.printStackTrace();
			}
		}
		else
		{
			// Every path assigns a number, so this method never returns null despite its Integer
			// type.
			value = 0;
		}

		return value;
	}
}
