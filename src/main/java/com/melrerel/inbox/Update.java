/*
 * Runs an inbox sync off the main thread. The caller passes the last known message ID to execute,
 * and doInBackground hands it to LoadDeviceMessages_V3. That method fetches newer messages and
 * writes them to the local message table. It then broadcasts MELREREL_INBOX_UPDATE with the count
 * and advances the stored latestMessageID. The count, or -1 when the inbox preference is off,
 * reaches onPostExecute on the main thread, which logs it and notifies the Setup observer;
 * LoadDeviceMessages is a variant that tracks a server date in latestMessageDate instead of an ID.
 */
package com.melrerel.inbox;

import android.content.Intent;
import android.os.AsyncTask;

import com.melrerel.MelrerelManager;
import com.melrerel.asyncs.Setup;
import com.melrerel.exceptions.MelrerelClientException;
import com.melrerel.utils.Utils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;

//inbox update Impl

/**
 * class is used for receiving and syncing messages, by delegating it to a separated thread not working from the system
 */
public class Update extends AsyncTask<String, Void, Integer> {

	@Override
	protected Integer doInBackground(final String... params) {
		// Only the first argument given to execute is read; it is the message ID after which
		// messages are requested.
		return LoadDeviceMessages_V3(params[0]);
	}

	/**
	 * Returns milliseconds since the previous call, or since the epoch on the first call, because
	 * a missing lastUpdate reads as 0.
	 */
	private long timeSinceLastUpdate(){
		long lastUpdate = MelrerelManager.getSharedPreferences().getLong("lastUpdate",0);
		long currentTime = (new Date()).getTime();
		// The current time is saved on every call, so the next call measures from this one.
		MelrerelManager.setConfiguration("lastUpdate", currentTime);
		return  currentTime - lastUpdate;
	}

	/**
	 * Loads new messages to the device.
	 */
	public Integer LoadDeviceMessages(String queryCriteria) {
		int newMessagesCount = 0;
		try {
			// A missing latestMessageDate means no earlier sync, so the current server time
			// becomes the start point and a first run begins from now.
			String previousLatestServerTime = MelrerelManager.getSharedPreferences().getString("latestMessageDate", null);
			String newLatestServerTime = MelrerelManager.getClient().getServerTime();
			if (previousLatestServerTime == null)
				previousLatestServerTime = newLatestServerTime;

			// Still null only when the stored date was missing and the server time could not be
			// read either.
			if (previousLatestServerTime != null){

				HashMap<Long, Message> loaded = MelrerelManager.getClient().getDeviceMessages(previousLatestServerTime, queryCriteria );

				if ( loaded!= null && loaded.size() > 0 ) {

					for(Message message : loaded.values()){
						try {
							// a message stored before takes the server's newer version
							MelrerelManager.getHelper().getMessageDao().createOrUpdate(message);
						} catch (SQLException e) {
							Utils.Debug("Failed to store message in the SQL server. ID=" + message.getId() );
							Utils.DebugException(e);
						}
					}

					// The reported count is every message the server returned, including any whose
					// database write failed above.
					newMessagesCount = loaded.size();

					//Sending update inbox broadcast
					Intent broadcastUpdate = new Intent("MELREREL_INBOX_UPDATE");
					broadcastUpdate.putExtra("numberOfMessage", newMessagesCount);
					MelrerelManager.getContext().sendBroadcast(broadcastUpdate);

					MelrerelManager.setConfiguration("FirstTimeExecution", false);
				} // if loaded!= null
				else {

					Utils.Debug("No new messages arrived.");
				}

				// The server time read before the fetch becomes the next start point, even when
				// nothing arrived, so messages posted while this fetch ran fall inside the next
				// request.
				MelrerelManager.setConfiguration("latestMessageDate", newLatestServerTime);
			} else { // if latestMessageDate
				Utils.Debug("Not loading messages, because can't get server time.");
			} // else latestMessageDate

		}catch (MelrerelClientException e) {
			Utils.DebugException(e);
		}catch (JSONException e) {
			Utils.DebugException(e);
		}catch(Exception e){
			Utils.DebugException(e);
		}

		// Exceptions are only logged, so the result stays 0 unless the failure came after the
		// count was set.
		return newMessagesCount;
	}

	public Integer LoadDeviceMessages_V3(String last_id) {

		// -1 tells onPostExecute the inbox is disabled, which also stops it notifying the
		// observer.
		if (!MelrerelManager.getSharedPreferences().getBoolean("inboxEnabled", false)) {
			return -1;
		}

		int newMessages = 0;
		long last_message_new = -1;
		int failed = 0;

		try {

			// An empty ID is sent as "0", asking for messages after ID 0.
			if (last_id.equalsIgnoreCase("")) {
				last_id = "0";
			}

			HashMap<Long, Message> messages = MelrerelManager.getClient().getDeviceMessages_V3(last_id);

			if (messages == null) {

				Utils.Debug("messages from getDeviceMessages_V3 is null");
			} else {
				Utils.Debug("messages from getDeviceMessages_V3 is not null");
			}

			if (messages != null && messages.size() > 0) {
				ArrayList<Long> keyList = new ArrayList<Long>();

				for (Message message : messages.values()) {

					try {
						keyList.add(message.getId());

						// New IDs are created; a stored unread message is always overwritten with
						// the server copy; a stored read one is overwritten only when the incoming
						// copy is newer.
						boolean isIDExists = MelrerelManager.getHelper().getMessageDao().idExists(message.getId());
						if (isIDExists) {
							Utils.Debug("message exists in the SQL server. ID=" + message.getId());
							Message msg_from_db = MelrerelManager.getHelper().getMessageDao().queryForId(message.getId());
							if (msg_from_db.isRead()) {
								Utils.Debug("Message was read = " + message.getId());
								// Check is to update existing message with read
								// status
								if (msg_from_db.getPostDate().compareTo(message.getPostDate()) < 0) {
									MelrerelManager.getHelper().getMessageDao().update(message);
									Utils.Debug("Success to update a newer version of existing message in the SQL server. ID="
											+ message.getId());
								} else {
									Utils.Debug("Will not update a newer version of existing message in the SQL server. ID="
											+ message.getId());
								}
							} else {
								Utils.Debug("Message was not read = " + message.getId());
								MelrerelManager.getHelper().getMessageDao().update(message);
								Utils.Debug("Success to update existing message in the SQL server. ID="
										+ message.getId());
							}
						} else {
							Utils.Debug("message doesnt exists in the SQL server. ID=" + message.getId());
							MelrerelManager.getHelper().getMessageDao().create(message);
							Utils.Debug("Success to create new message in the SQL server. ID=" + message.getId());
						}
					} catch (SQLException e) {
						// A failed write is counted and the loop moves on; the count lowers the
						// reported total and, below, stops latestMessageID from advancing.
						failed++;
						Utils.Debug("Failed to create new message in the SQL server. ID=" + message.getId()
								+ ",Message : " + e.getMessage());
					}
				}

				// Created and updated messages count alike; for example, 5 returned with 1 failure
				// reports 4.
				newMessages = messages.size() - failed;

				Intent update_inbox = new Intent("MELREREL_INBOX_UPDATE");
				update_inbox.putExtra("numberOfMessage", newMessages);
				MelrerelManager.getContext().sendBroadcast(update_inbox);

				MelrerelManager.setConfiguration("FirstTimeExecution", false);

				/**
				 * Find The largest Message ID and store
				 * ***NOTE : The id list is sorted in reverse order, so the
				 * Largest Will be First
				 */

				Comparator<Long> comp = Collections.reverseOrder();
				// For example, keys 5, 12 and 7 sort to [12, 7, 5], so index 0 holds the largest
				// ID, 12.
				Collections.sort(keyList, comp);

				last_message_new = keyList.get(0);
				long cached_last_message_id = -1;

				// Get the SharedPrefeerncs where the latest ID is stored
				try {
					// The ID is kept as a string, and a missing value reads as 0. If parsing fails
					// the -1 default stays, so any fetched ID will replace it.
					cached_last_message_id = Long.valueOf(MelrerelManager.getSharedPreferences().getString(
							"latestMessageID", "0"));
				} catch (Exception e) {
				}

				Utils.Debug("UPDATE() : last_message_new = " + last_message_new);
				Utils.Debug("UPDATE() : latestMessageID = " + cached_last_message_id);

				/**
				 * Get the Largest Message Id and compare to our cached Largest
				 * ID and update A New Largest ID, unless a message failed to
				 * store: the next update fetches it again
				 */
				if (failed == 0 && last_message_new > cached_last_message_id) {
					MelrerelManager.setConfiguration("latestMessageID", last_message_new + "");
				}

			} else {
				Utils.Debug("No new messages arrived.");
			}

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (MelrerelClientException e) {
			e.printStackTrace();
		}

		// JSON or client failures print a trace and return the count reached so far, which is 0 if
		// the fetch itself threw.
		return newMessages;
	}

	@Override
	protected void onPostExecute(Integer result) {

		int count = result;
		// -1 comes only from LoadDeviceMessages_V3 when the inboxEnabled preference is false.
		if(count == -1) {
			Utils.Warn("Inbox is Disabled, Either opted out or not permitted");	
		}
		else {
			Utils.Log("Inbox is Enabled, Loading Messages from Server Process Complete : Num of Results = " + count);
		}
		
		// The observer is told whenever a sync ran, even one that found no messages.
		if ((Setup.getInstance().getmObserver() != null) && count != -1) {

			Setup.getInstance().getmObserver().onMessagesUpdateCompleted();		
		}
		
		super.onPostExecute(result);
	}

}
