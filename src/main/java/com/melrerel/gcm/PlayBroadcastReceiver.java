package com.melrerel.gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Routes every received intent to PlayIntentService under a wake lock; the service releases it
 * when done.
 */
public class PlayBroadcastReceiver extends WakefulBroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    // Explicitly specify that PlayIntentService will handle the intent.
    ComponentName comp = new ComponentName(context.getPackageName(), PlayIntentService.class.getName());
    // Start the service, keeping the device awake while it is launching.
    startWakefulService(context, (intent.setComponent(comp)));
    // Marks the broadcast as handled for the sender.
    setResultCode(Activity.RESULT_OK);
  }
}
