/*
 * Handles the third action button of a push notification. A foreground button reports the open,
 * collapses the notification panel and opens the app's defined activity, and any fgAction JSON in
 * the extras is run. After the notification is dismissed, IDs beginning with apx have their
 * bgActions tag and custom-field changes run. Any other ID goes to onButton3Pressed on the
 * registered observer.
 */
package com.melrerel.listeners;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melrerel.MelrerelManager;
import com.melrerel.push.actions.PushActions;
import com.melrerel.utils.Utils;

//On Push Button3 Is Pressed 

public class OnPushButton3Reciever extends BroadcastReceiver {

    @SuppressLint("InlinedApi")
	@Override    
    public void onReceive(Context context, Intent intent) {

        boolean isForeground = intent.getBooleanExtra("isForeground", false);
        long message_id = intent.getLongExtra("id", 0);
        String btn_id = intent.getStringExtra("btn_id");
        PushActions.checkForgroundFromPayload(isForeground, message_id, context, "button3");
        PushActions.checkForegroundActionInIntentExtras(intent);
        Utils.dismissNotification((int)message_id);
        // The apx prefix marks built-in actions handled by PushActions; every other button ID is
        // left to the app's observer.
        if (!btn_id.startsWith("apx")){
	        if ( MelrerelManager.getCustomActionObserver() != null){
				MelrerelManager.getCustomActionObserver().onButton3Pressed(intent.getExtras());  }
			else{
				Utils.Error("MelrerelCustomActionObserver is missing, make sure you have implemented it and set it in to MelrerelManager using MelrerelManager.setCustomActionObserver()");
				}
        }
        else{
        	PushActions.checkActionsInIntentExtras(intent);
        }
    }
    
}
