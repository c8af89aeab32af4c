package com.melrerel.inbox;

import android.content.Intent;
import android.os.AsyncTask;

import com.melrerel.MelrerelClientException;
import com.melrerel.MelrerelManager;
import com.melrerel.utils.Utils;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;

/**
 * class is used for receiving and syncing messages, by delegating it to a separated thread not working from the system
 */
public class Update extends AsyncTask<String, Void, Integer> {
	
	@Override 
	protected  Integer doInBackground(String... arg0) {
		// Only the first argument is read; calling with no arguments throws
		// ArrayIndexOutOfBoundsException.
		String queryCriteria = arg0[0];
		if( queryCriteria.equals("Regular")  ){
			// Regular loads are throttled to at most one per 10000 ms; any other criteria always
			// load.
			if (timeSinceLastUpdate() > 10000)
				return LoadDeviceMessages(queryCriteria); //LOAD MESSAGES FROM SERVER AND UPDATE DB
			else
				return 0;
		}else{
			return LoadDeviceMessages(queryCriteria); //LOAD MESSAGES FROM SERVER AND UPDATE DB
		}
	}
	
	private long timeSinceLastUpdate(){
		long lastUpdate = MelrerelManager.getSharedPreferences().getLong("lastUpdate",0);
		long currentTime = (new Date()).getTime();
		// The timestamp is saved before the check, so even a skipped call restarts the 10-second
		// window.
		MelrerelManager.setConfiguration("lastUpdate", currentTime);
		return  currentTime - lastUpdate;
	}
	
	/**
	 * Loads new messages to the device.
	 */
	public Integer LoadDeviceMessages(String queryCriteria) {
		int newMessagesCount = 0;
		try{	
			String previousLatestServerTime = MelrerelManager.getSharedPreferences().getString("latestMessageDate", null);		
							String newLatestServerTime = MelrerelManager.getClient().getServerTime();		
							// On the first run the server's current time is the starting point, so
							// older messages are not requested.
							if (previousLatestServerTime == null)
								previousLatestServerTime = newLatestServerTime;
		     	
							

							if (previousLatestServerTime != null){

								HashMap<Long, Message> loaded = MelrerelManager.getClient().getDeviceMessages(previousLatestServerTime, queryCriteria );	

								if ( loaded!= null && loaded.size() > 0 ) {

									for(Message message : loaded.values()){
										try {
											MelrerelManager.getHelper().getMessageDao().create(message);
										} catch (SQLException e) {
											Utils.Debug("Failed to create new message in the SQL server. ID=" + message.getId() );
											Utils.DebugException(e);
										}
									}

									// The count is the number received, not the number stored;
									// rows that failed to insert are still counted.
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

								// The new server time is stored even when nothing arrived, so the
								// next load starts from it.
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
		
		return newMessagesCount;
	}
	
}
