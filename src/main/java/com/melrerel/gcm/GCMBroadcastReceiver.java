package com.melrerel.gcm;

import android.content.Context;

/**
 * GCM - Google Cloud Messaging class. 
 * It is the first that is instantiated, when melrerel's notification receives notification on the device
 */
public class GCMBroadcastReceiver extends com.google.android.gcm.GCMBroadcastReceiver {

	  /**
	   * Returns the fully qualified name of the intent service that GCM starts with incoming
	   * events; it must match the real class name or messages are not handled.
	   */
	  @Override
	  protected String getGCMIntentServiceClassName(final Context context) {
	    return "com.melrerel.gcm.GCMIntentService";
	  }
}
