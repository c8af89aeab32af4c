package com.melrerel.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.melrerel.MelrerelClientException;
import com.melrerel.MelrerelManager;
import com.melrerel.utils.Utils;
import com.google.android.gcm.GCMBaseIntentService;

import java.util.Random;

public class GCMIntentService extends GCMBaseIntentService {
	
		  /**
		   * Returns the sender ID from AppxeeManager
		   */
		  @Override
		  protected String[] getSenderIds(final Context context) {
		    // Exactly one sender ID, taken from MelrerelManager for this context.
		    return ( new String[] { MelrerelManager.getSenderId(context) } );
		  }

		@Override
		public void onCreate() {
			super.onCreate();
		}

	    /**
	    * Called after the device is registered in GCM; registers it on the melrerel server.
	    * @param context application's context.
	    * @param registrationId the new registration id
	    */
		@Override
		public void onRegistered(Context context, String registrationId) {
			Utils.Debug("Setup DEBUG: 3/5 - registered in GCM, got id "+registrationId);
			// A failed server registration is only logged, so the device stays registered in GCM
			// without the flag being set.
			try {
				registerOnSite(registrationId);
			} catch (MelrerelClientException e) {
				Utils.DebugException(e);
			}
		}

		/**
		 * Register to the melrerel server
		 * @param id registration id
		 * @throws MelrerelClientException
		 */
		private void registerOnSite(String id) throws MelrerelClientException {
			Utils.Debug("Setup DEBUG: 4/5 - register on melrerel server");
			boolean result = MelrerelManager.getClient().registerDevice(id);
			Utils.Debug("Setup DEBUG: 5/5 - registered on melrerel server, result=" + result);
			// The REGISTERED_ON_MELREREL flag is only stored when the server reports success.
			if (result){
				MelrerelManager.setConfiguration("REGISTERED_ON_MELREREL", true);
			}
		}

		/**
		* Called after the device is unregistered from GCM.
		* @param context application's context.
		* @param registrationId the registration id that was unregistered
		*/
		@Override
		public void onUnregistered(Context context, String registrationId) {
			Utils.Log("Unregistered : "+registrationId);
		}

		/**
		 * Called on registration error. This is called in the worker thread.
		 * @param context application's context
		 * @param errorId error id returned by the GCM service
		 */
		@Override
		public void onError(Context context, String errorId) {
			Utils.Error("Got error : "+errorId);
			
		}

		/**
		 * 
		 * method is called when a new message arrive. 
		 *
		 * @param context application context (service)
		 * @param intent intent with extras (according to the dashboard settings)
		 */
	    @Override
	    public void onMessage( Context context, Intent intent ) {

	        Bundle extras = intent.getExtras();
	        if ( extras != null ) {
	            boolean hasMessage = false;
	            String message = extras.getString( "alert" );
	            String sound = extras.getString( "sound" );
	            String push_description = null;
	            // Title defaults to the app name and is replaced only when the push carries
	            // push_title.
	            String push_title = MelrerelManager.getAppName();
	            long message_id = 0;
	            String messageID = null;
	            // apbcd takes priority over p; only apbcd sets hasMessage, even when its value
	            // fails to parse.
	            if (extras.containsKey("apbcd")) {
	                try {
	                    messageID = extras.getString("apbcd" );
	                    message_id = Long.parseLong(messageID);
	                } catch (NumberFormatException e ) {
	                    Utils.Log( "onMessage error: cannot parse message id=" + messageID );
	                    Utils.DebugException(e);
	                } catch (Exception e) {
	                	Utils.DebugException(e);
	                }
	                hasMessage = true;
	            } else if (extras.containsKey("p")) {
                    try {
                        messageID = extras.getString( "p" );
                        message_id = Long.parseLong(messageID);
                    } catch (NumberFormatException e ) {
                    	Utils.Log( "onMessage error: cannot parse message p= " + messageID );
                        Utils.DebugException(e);
                    } catch (Exception e) {
                    	Utils.DebugException(e);
                    }
	            }
	            // A missing or unparsable ID, or one that is literally 0, becomes a random int, so
	            // two such pushes will probably get different IDs.
	            if ( message_id == 0 ) {
	            	message_id = (new Random()).nextInt();
	            }
	            
	           
	            if ( extras.containsKey( "push_description" ) ) {
	                push_description = extras.getString( "push_description" );
	            }
	            
	            if ( extras.containsKey( "push_title" ) ) {
	                push_title = extras.getString( "push_title" );
	            }
	            
	            Intent notify = new Intent();
	            String notifyClassName = "com.melrerel.InboxMessage";
	            notify.setClassName(context, notifyClassName);

	            // messageId is put as a long; the receiving activity must read it as a long.
	            notify.putExtra("messageId", message_id);
	            notify.putExtra("hasMessage", hasMessage);
	            
	            Utils.Log("GCM: got new message:" + message_id+ ", message=" +message);
	            Utils.Debug("GCM: notification class name:" + notifyClassName);
	            Utils.Debug("GCM: has message ? " +hasMessage);

	            MelrerelManager.SendNotification(message_id, push_title, push_description, message, sound, notify);
	        }
	    }

}
