package com.melrerel.api.tags;

import com.melrerel.Melrerel;
import com.melrerel.MelrerelManager;
import com.melrerel.connection.MelrerelClient;
import com.melrerel.utils.ObjectSerializer;
import com.melrerel.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 *	Responsible to tracks the Melrerel Tags on the Melrerel Server
 */
public class MelrerelTagsAPI
{
	/**
	 * Implements the singleton pattern
	 */

	/**
	 * An instance of the Melrerel Client.
	 */
	private static MelrerelClient melrerelRestClient;
	/**
	 * A lock that is used to avoid multiple 'get/set tags at the same time.
	 */
	private static Lock tagLock;

	/**
	 * Eager singleton creation. The shared client is built once here; the tag lock is created
	 * lazily by createTagLock.
	 */
	private static final MelrerelTagsAPI INSTANCE = new MelrerelTagsAPI();

	private MelrerelTagsAPI()
	{
		if (melrerelRestClient == null)
		{
			melrerelRestClient = new MelrerelClient();
		}
	}

	/***
	 * 
	 * @return An instance of the MelrerelTagsAPI
	 */
	public static MelrerelTagsAPI getInstance()
	{
		return INSTANCE;
	}

	/***
	 * <p/>
	 * Fetches the Apps current device tags from the Melrerel Server
	 * <p/>
	 * *
	 * 
	 * @return The Device Tags as ArrayList of Strings (Collection of Strings).
	 *         a non-null Object with no Device Tags = Empty Object. In case of
	 *         error, Return non-null Object with no Device Tags = Empty Object
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<String> getDeviceTags()
	{
		// Every tag operation creates the lock on first use and takes it before touching the
		// "tags" cache. Creation is synchronized, so all callers share one lock object.
		createTagLock();
		tagLock.lock();
		ArrayList<String> tags = null;
		try
		{
			Utils.Log("getDeviceTags() Called");

			String oldValue = MelrerelManager.getSharedPreferences().getString("tags", null);
			JSONObject response = null;
			try
			{
				// A null result means nothing is cached and leads to the server fetch. A
				// deserialize exception takes the outer catch, which does the same fetch and also
				// logs when the SDK is not ready.
				tags = (ArrayList<String>) ObjectSerializer.deserialize(oldValue);

				if (tags != null)
				{
					Utils.Log("Melrerel Tags found in local device cache(tags) : " + tags);
				}
				else
				{
					Utils.Log("No Melrerel Tags in local device cache,will get from server");
					if (isReady())
					{
						// Get all tags from server
						response = melrerelRestClient.tag_V3("get");
						// A null response leaves tags null, so despite the Javadoc the method can
						// return null, also when the SDK is not ready.
						if (response != null)
						{
							try
							{
								tags = melrerelRestClient.getArrayResult_V3(response.getJSONObject("payload")
										.getJSONObject("get").getJSONArray("tags"));
								// Server tags are written back to the cache, so later calls are
								// served locally until cleanTagCache removes them.
								MelrerelManager.setConfiguration("tags", tags);
							}
							catch (JSONException eJson)
							{
								Utils.Error("MelrerelSDK : No Tags from Server,failed to read payload. Check connectivity/networking.");
								Utils.Error("MelrerelSDK : If problem continues contact Melrerel Support (support@vendor.example) & Add LogCAT data to email.");
								tags = new ArrayList<String>();
								eJson.printStackTrace();
							}
						}
					}

				}
			}
			catch (Exception e)
			{
				Utils.Log("Error Parsing Melrerel Tags in local device cache,will get from server");

				if (isReady())
				{
					// Get all tags from server
					response = melrerelRestClient.tag_V3("get");
					if (response != null)
					{
						try
						{
							tags = melrerelRestClient.getArrayResult_V3(response.getJSONObject("payload")
									.getJSONObject("get").getJSONArray("tags"));
							MelrerelManager.setConfiguration("tags", tags);
						}
						catch (JSONException eJson)
						{
							Utils.Error("MelrerelSDK : No Tags from Server,failed to read payload. Check connectivity/networking.");
							Utils.Error("MelrerelSDK : If problem continues contact Melrerel Support (support@vendor.example) & Add LogCAT data to email.");
							tags = new ArrayList<String>();
							eJson.printStackTrace();
						}
					}

				}
				else
				{
					Utils.Error("MelrerelSDK : Failed to Get Device Tags. SDK is not ready");
					Utils.Error("MelrerelSDK : Was the registration completed succesfully?");
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Only the outer catch guarantees a non-null empty list.
			tags = new ArrayList<String>();
		}
		finally
		{
			tagLock.unlock();
		}

		return tags;
	}

	// Initialize lock, it locks tag activity (get/set)
	private static synchronized void createTagLock()
	{
		if (tagLock == null)
		{
			tagLock = new ReentrantLock(true);
		}
	}

	/***
	 * <p/>
	 * Removes a List of Tags from the Melrerel Server
	 * 
	 * @param tags
	 *            - List of tags to remove(collection of Strings)
	 * 
	 * @return True if successes, False otherwise(server error or illegal tags)
	 */
	@SuppressWarnings("unchecked")
	public boolean removeTagsFromDevice(ArrayList<String> tags)
	{
		createTagLock();
		tagLock.lock();
		boolean result = false;
		JSONObject response = null;

		try
		{
			Utils.Log("removeTagsFromDevice() Called");
			String oldValue = MelrerelManager.getSharedPreferences().getString("tags", null);
			ArrayList<String> oldTags = null;
			try
			{
				// If nothing is cached, oldTags stays null, no request is sent, and the method
				// returns false.
				oldTags = (ArrayList<String>) ObjectSerializer.deserialize(oldValue);
				Utils.Log("Melrerel Cache Tags (" + oldTags.toString()
						+ ") in local device cache,needs to check what to remove from (" + tags.toString() + ")");

			}
			catch (Exception e)
			{
				Utils.Log("No Melrerel Tags in local device cache to remove from server (" + tags.toString() + ")");
			}

			Object[] newTagsArray = tags.toArray();
			ArrayList<String> tagsToRemove = new ArrayList<String>();
			// Find out what tags we need to remove!
			if (oldTags != null)
			{
				// Only requested tags already present in the cache are removed. Tags unknown to
				// the cache are neither sent nor reported.
				for (int i = 0; i < newTagsArray.length; i++)
				{
					if (oldTags.contains(newTagsArray[i]))
					{
						tagsToRemove.add((String) newTagsArray[i]);
						oldTags.remove((String) newTagsArray[i]);
					}
				}
			}

			if (isReady())
			{
				// In this case we will not set tags but will go directly to Server
				if (oldTags != null)
				{
					// An empty tagsToRemove list is still sent to the server when none of the
					// requested tags are cached.
					response = melrerelRestClient.tag_V3("remove", tagsToRemove);
					result = melrerelRestClient.getBooleanResult(response);
				}
				else
				{
					result = false;
				}

				if (result)
				{
					// Overwrite in the list in the cache with the new tags
					MelrerelManager.setConfiguration("tags", oldTags);
				}
				else
				{
					Utils.Error("MelrerelSDK : Failed to remove Device Tags on Server.");
					Utils.Error("Melrerel : Reasons can be either bad network or removing illegal tags (non-existing)");
					Utils.Error("MelrerelSDK : If problem continues contact Melrerel Support (support@vendor.example) & Add LogCAT data to email.");
				}
			}
			else
			{
				Utils.Error("MelrerelSDK : Failed to remove Device Tags. SDK is not ready");
				Utils.Error("MelrerelSDK : Was the registration completed succesfully?");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			result = false;
		}
		finally
		{
			tagLock.unlock();
		}

		return result;
	}

	/****
	 * <p/>
	 * Set a List of Tags on the Melrerel Server
	 * 
	 * @param tags
	 *            - List of tags to add(collection of Strings)
	 * @return True if successes, False otherwise(server error or illegal tags)
	 */
	@SuppressWarnings("unchecked")
	public boolean addTagsToDevice(ArrayList<String> tags)
	{
		Utils.Log("addTagsToDevice() Called");
		ArrayList<String> appTagsCached = null;

		try
		{
			// Only IOException is caught here. Other deserialize failures escape addTagsToDevice
			// before the lock is taken.
			appTagsCached = (ArrayList<String>) ObjectSerializer.deserialize(MelrerelManager.getSharedPreferences()
					.getString("app_tags", null));
		}
		catch (IOException e1)
		{
			Utils.Error("MelrerelSDK : Can't Load Apps Tags from Device Cache, Reason : " + e1.getMessage());
			appTagsCached = null;
		}

		// If app tags cache is empty,we will get tags from server
		if (appTagsCached == null)
		{
			Utils.Error("MelrerelSDK : No Apps Tags in Device Cache");
			// getTagList takes the lock itself, so this call happens before this method locks, and
			// the lock is never held twice here.
			appTagsCached = getTagList();
		}
		else
		{
			Utils.Log("ApposeeSDK : Apps Tags in Device Cache, Content : " + appTagsCached.toString());
		}

		createTagLock();
		tagLock.lock();
		boolean result = true;
		try
		{
			JSONObject response = null;

			String oldValue = MelrerelManager.getSharedPreferences().getString("tags", null);
			ArrayList<String> oldTags = null;
			try
			{
				oldTags = (ArrayList<String>) ObjectSerializer.deserialize(oldValue);
				Utils.Log("Melrerel Cache Tags (" + oldTags.toString()
						+ ") in local device cache,needs to check what to add from (" + tags.toString() + ")");
			}
			catch (Exception e)
			{
				Utils.Log("No Melrerel Tags in local device cache,will set in server (" + tags.toString() + ")");
			}

			Object[] newTagsArray = tags.toArray();
			ArrayList<String> tagsToAdd = new ArrayList<String>();
			// Find out what tags we need to add!
			if (oldTags != null)
			{
				for (int i = 0; i < newTagsArray.length; i++)
				{
					// Validate that application have the tag we are trying to add
					if (appTagsCached.contains(newTagsArray[i]))
					{
						if (!oldTags.contains(newTagsArray[i]))
						{
							tagsToAdd.add((String) newTagsArray[i]);
							oldTags.add((String) newTagsArray[i]);
						}
					}
					// Tag to add is not part of app tags, but it exist in oldTags, remove it from oldTags
					else
					{
						if (oldTags.contains(newTagsArray[i]))
						{
							// A cached tag that is no longer among the app tags is removed from
							// the local list only, with no server call.
							oldTags.remove((String) newTagsArray[i]);
						}
					}
				}
			}
			else
			{
				Utils.Debug("No oldTags Value");
			}
			if (isReady())
			{
				if (tagsToAdd.size() == 0)
				{
					// When nothing new was found, the whole requested list is sent, including
					// tags that are already cached or not among the app tags.
					tagsToAdd = tags;
				}
				Utils.Debug("MelrerelSDK : Trying to add tags : " + tagsToAdd.toString());
				response = melrerelRestClient.tag_V3("set", tagsToAdd);
				result = melrerelRestClient.getBooleanResult(response);
				if (result)
				{
					Utils.Debug("MelrerelSDK : Added Tags Successfully");

				}

				// If operation to Server was successful, Append the new added Tags to the old tag list
				if (result)
				{
					// Overwrite in the list in the cache with the new tags
					if (oldTags == null)
					{
						// With no previous cache, the requested list is stored as is, even
						// tags the server may not have accepted.
						oldTags = tags;
					}
					// The final result also depends on the cache write succeeding, not just
					// the server reply.
					result = MelrerelManager.setConfiguration("tags", oldTags);
				}
				else
				{
					Utils.Error("Melrerel : Failed to add Device Tags on Server. .");
					Utils.Error("Melrerel : Reasons can be either bad network or adding illegal tags (existing or outside app scope)");
					Utils.Error("Melrerel : If problem continues contact Melrerel Support (support@vendor.example) & Add LogCAT data to email.");
				}
			}
			else
			{
				Utils.Error("MelrerelSDK : Failed to Add Device Tags. SDK is not ready");
				Utils.Error("MelrerelSDK : Was the registration completed succesfully?");
				result = false;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			result = false;
		}
		finally
		{
			tagLock.unlock();
		}

		return result;
	}

	@SuppressWarnings("unchecked")
	public ArrayList<String> getTagList()
	{
		createTagLock();
		tagLock.lock();
		Utils.Log("getTagList() Called");
		JSONObject response = null;
		ArrayList<String> tags = null;
		try
		{
			if (isReady())
			{
				// Fetches the app-wide allowed tags and caches them under "app_tags".
				// addTagsToDevice checks requested tags against this list.
				response = melrerelRestClient.tag_V3("app_tags");
				if (response != null)
				{
					try
					{
						tags = melrerelRestClient.getArrayResult_V3(response.getJSONObject("payload").getJSONArray(
								"app_tags"));
						MelrerelManager.setConfiguration("app_tags", tags);
					}
					catch (JSONException e)
					{
						Utils.Error("MelrerelSDK : No Application Tags from Server,failed to read payload. Check that you have set App Tags on Melrerel Dashboard.");
						Utils.Error("MelrerelSDK : If problem continues contact Melrerel Support (support@vendor.example) & Add LogCAT data to email.");
						e.printStackTrace();
					}
				}
				else
				{
					Utils.Error("MelrerelSDK : Failed to get Application Tags on Server,failed to read payload. Check connectivity/networking.");
					Utils.Error("MelrerelSDK : If problem continues contact Melrerel Support (support@vendor.example) & Add LogCAT data to email.");
				}
			}
			else
			{
				Utils.Error("MelrerelSDK : Failed to to get Application Tags. SDK is not ready");
				Utils.Error("MelrerelSDK : Was the registration completed succesfully?");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Returns null on any failure or when the SDK is not ready, and callers must handle
			// null.
			tags = null;
		}
		finally
		{
			tagLock.unlock();
		}

		return tags;
	}

	/****
	 * <p/>
	 * Removes all tags from the device (user device) cache
	 * <p/>
	 * In case tracking on server end is broken, cleaning cache will allow user
	 * to re-set his tags.
	 * 
	 * @return True if the cached tags were removed
	 ***/
	public boolean cleanTagCache()
	{
		createTagLock();
		tagLock.lock();
		boolean result = false;

		try
		{
			Utils.Log("cleanTagCache() Called");
			// Only the device "tags" cache is removed. Cached "app_tags" are kept, so the next get
			// re-fetches device tags from the server.
			result = MelrerelManager.removeConfiguration("tags");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			tagLock.unlock();
		}

		return result;
	}

	private static boolean isReady()
	{
		return Melrerel.isReady();
	}
}
