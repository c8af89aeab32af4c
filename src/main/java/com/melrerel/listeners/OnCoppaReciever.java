/*
 * Turns a received broadcast into a CoPPA alert notification. The coppa_screen extra names the
 * activity class the notification opens, and coppa_link is forwarded to that activity. Any
 * failure, such as a missing extra, is caught and printed.
 */
package com.melrerel.listeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.melrerel.push.notificationbuilder.NotificationBuilder;
import com.melrerel.utils.Utils;

//Shows the CoPPA alert notification

public class OnCoppaReciever extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    	
		try {
			Utils.Debug("Time zone CoPPA WillShow");
			
			Bundle bundle = intent.getExtras();
	    	
	    	String screen_to_show = bundle.getString("coppa_screen");
	    	
	    	Intent mIntent = new Intent();
	    	// The class name is resolved inside this app's own package, taken from the given
	    	// context.
	    	mIntent.setClassName(context, screen_to_show);
	    	mIntent.putExtra("coppa_link", bundle.getString("coppa_link"));	    	
	    	NotificationBuilder.SendNotification(0, "CoPPA Alert", "CoPPA Alert", "Multiple messaging service was requested via the App. Info is collected for it with no other purposes. Device settings allows you to stop it. See privacy link inside the app", null, mIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

}
