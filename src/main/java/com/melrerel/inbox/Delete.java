/*
 * Marks each given message as deleted in the local database and cancels its system notification,
 * then sends a "MELREREL_INBOX_UPDATE" broadcast if any row changed. The task runs off the calling
 * thread and returns the number of updated rows.
 */
package com.melrerel.inbox;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.melrerel.MelrerelManager;
import com.melrerel.utils.Utils;

import java.sql.SQLException;

/**
 * Task that is separated from the system's task to delete messages
 */
public class Delete extends AsyncTask<Integer, Void, Integer> {
	
	@Override 
	protected  Integer doInBackground(Integer... messageIds) {
		int updatedMessagesCount = 0;
		for(int i = 0; i < messageIds.length ; i++){
			long messageID = messageIds[i];
			try {
				Message message = MelrerelManager.getHelper().getMessageDao().queryForId(messageID ); // mark the message as deleted in the local database
				message.setDeleted(true);
				// The update count returned by the DAO is added up, so the task's result counts
				// rows actually written, not ids passed in.
				updatedMessagesCount += MelrerelManager.getHelper().getMessageDao().update(message);
				NotificationManager notificationManager = (NotificationManager) MelrerelManager.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
				// Casting to int keeps only the low 32 bits of the id.
				notificationManager.cancel((int)messageID);
				
			} catch (SQLException e) {
				// A failing id is only logged, and the loop goes on with the next id.
				Utils.DebugException(e);
			}
		}
		
		// With zero updated rows, no broadcast is sent, so listeners are not woken for nothing.
		if (updatedMessagesCount > 0) {			
			Intent broadcastUpdate = new Intent("MELREREL_INBOX_UPDATE");
	    	MelrerelManager.getContext().sendBroadcast(broadcastUpdate);			
		}		
		
		return updatedMessagesCount;
	}
	
}
