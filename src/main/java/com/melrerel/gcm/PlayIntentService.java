/*
 * Handles push intents passed on by PlayBroadcastReceiver, on the IntentService worker thread.
 * onHandleIntent asks GoogleCloudMessaging for the message type and logs send errors and
 * deleted-message notices. It sends regular messages with non-empty extras to
 * onHandleMessageIntent, then releases the wake lock the receiver took. onHandleMessageIntent
 * builds the notification the way GCMIntentService.onMessage does: an id from apbcd or p, a title
 * and text from the payload, an intent for the inbox or the configured activity, and a custom or
 * plain notification through NotificationBuilder.
 */
package com.melrerel.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.melrerel.Melrerel;
import com.melrerel.MelrerelManager;
import com.melrerel.push.notificationbuilder.NotificationBuilder;
import com.melrerel.utils.Utils;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Random;

import org.json.JSONObject;

public class PlayIntentService extends IntentService {

  public PlayIntentService() {
    // The name is given to the IntentService worker thread.
    super("PlayIntentService");
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  protected void onHandleIntent(Intent intent) {

    Bundle extras = intent.getExtras();
    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
    String messageType = gcm.getMessageType(intent);

    // An intent without extras is ignored, and the wake lock is still released below.
    if (extras != null && !extras.isEmpty()) { // has effect of unparcelling Bundle
      /*
       * Filter messages based on message type; any other message type is ignored.
       */
      if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
        Utils.Debug("Received: MESSAGE_TYPE_SEND_ERROR" + extras.toString());
      }
      else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
        Utils.Debug("Received: MESSAGE_TYPE_DELETED" + extras.toString());
      }
      else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
        // Only the regular message type reaches notification handling; the log after it runs once
        // the notification has been handed off.
        onHandleMessageIntent(intent);
        Utils.Debug("Received: " + extras.toString());
      }
    }
    // Release the wake lock provided by the WakefulBroadcastReceiver.
    PlayBroadcastReceiver.completeWakefulIntent(intent);
  }

  /**
   * Runs on the worker thread and catches every Exception itself, so onHandleIntent still reaches
   * the wake-lock release after a bad payload.
   */
  protected void onHandleMessageIntent(Intent intent) {

    Bundle extras = intent.getExtras();
    // The application context goes to MelrerelManager before its shared preferences are used
    // below.
    MelrerelManager.setmContext(getApplicationContext());
    boolean isRichMsg = false;
    try {
      SharedPreferences pref = getApplicationContext().getSharedPreferences("melrerel_pref", Context.MODE_PRIVATE);

      String mSetAppSDKKey = pref.getString("mSetAppSDKKey", null);
      String mSetAppDefaultActivityClass = pref.getString("mSetAppDefaultActivityClass", null);
      String mPushOpenActivityClass = pref.getString("mPushOpenActivity", mSetAppDefaultActivityClass);
      MelrerelManager.isAirVersion = pref.getBoolean("isAirVersion", false);

      // Only report whether the key is set, never the key itself
      Log.i("mSetAppSDKKey", "" + (mSetAppSDKKey != null));

      if (extras != null) {

        boolean hasMessage = false;

        Utils.Debug("onHandleMessageIntent Extra Bundle : " + extras.toString());

        // if sound,push should play, default sound
        String alert = extras.getString("alert");
        String sound = extras.getString("sound");

        // A missing sound toggle counts as on; if the manager's preferences are null, this line
        // throws and the message is dropped by the outer catch.
        if (!MelrerelManager.getSharedPreferences().getBoolean("soundEnabled", true)) {
          sound = "";
        }

        // An apbcd id marks a rich message and sets hasMessage even if it fails to parse; a p
        // value is saved as p_from_killed before parsing and never sets hasMessage.
        long messageId = 0;
        String rawMessageId = null;
        if (extras.containsKey("apbcd")) {
          try {
            rawMessageId = extras.getString("apbcd");
            messageId = Long.parseLong(rawMessageId);

            isRichMsg = true;

            Utils.Log("MessageID:" + rawMessageId + " isRichMsg=" + String.valueOf(isRichMsg));

          }
          catch (NumberFormatException e) {
            Utils.Error("onHandleMessageIntent error: cannot parse message id=" + rawMessageId);
            Utils.DebugException(e);
          }
          catch (Exception e) {
            Utils.DebugException(e);
          }
          hasMessage = true;
        }
        else if (extras.containsKey("p")) {
          try {
            rawMessageId = extras.getString("p");
            MelrerelManager.setConfiguration("p_from_killed", rawMessageId);
            messageId = Long.parseLong(rawMessageId);
            isRichMsg = false;
          }
          catch (NumberFormatException e) {
            Utils.Error("onHandleMessageIntent error: cannot parse message p= " + rawMessageId);
            Utils.DebugException(e);
          }
          catch (Exception e) {
            Utils.DebugException(e);
          }
        }

        // A missing, unparsable or zero id is replaced by a random int, which can be negative.
        if (messageId == 0) {
          messageId = new Random().nextInt();
        }

        String push_description = null;
        if (extras.containsKey("push_description")) {
          push_description = extras.getString("push_description");
          push_description = Utils.checkForDynamicText(push_description);
        }

        String title = MelrerelManager.getAppName();
        if (extras.containsKey("push_title")) {
          title = extras.getString("push_title");
        }
        Utils.Debug("title :" + title);

        final Intent notificationIntent = new Intent();

        String notificationIntentClass = mPushOpenActivityClass;
        Boolean isInboxEnabled = MelrerelManager.getSharedPreferences().getBoolean("inboxEnabled", false);
        Boolean isCustomInboxEnabled = Melrerel.isCustomInboxEnabled();

        // The inbox activity is chosen only for a successfully parsed apbcd id with the inbox
        // toggle on, where a missing toggle counts as off.
        if (isRichMsg && isInboxEnabled) {
          notificationIntentClass = "com.melrerel.activities.InboxMessage";
          notificationIntent.putExtra("fromCustomInbox", isCustomInboxEnabled);
        }

        notificationIntent.setClassName(getApplicationContext(), notificationIntentClass);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP | // If set, this activity won't be started if it is already running at the top of the history stack.
                Intent.FLAG_ACTIVITY_NEW_TASK);

        // Payload extras go in first, so messageId and hasMessage override keys with the same
        // names.
        notificationIntent.putExtras(extras);
        notificationIntent.putExtra("messageId", messageId);
        notificationIntent.putExtra("hasMessage", hasMessage);

        Utils.Log("GCM: got new message:" + messageId + ", message=" + alert);
        Utils.Log("GCM: notification class name:" + notificationIntentClass);
        Utils.Log("GCM: has message ? value = " + hasMessage);

        // An incoming apx_rp is used as is. On API 16 and up without one, a two-line default is
        // built from the app name (size 20) and the description. A null description leaves Desc
        // empty under org.json.
        if (extras.containsKey("apx_rp")) {
          NotificationBuilder.SendCustomNotification(messageId, title, push_description, alert, sound, notificationIntent);
        }
        else {
          if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) { //Check SDK Level
            Utils.Debug("Android Version JELLY_BEAN or Above");

            JSONObject jsonRichPushMsg = new JSONObject();
            JSONObject JsonRichPushMsg_Subject = new JSONObject();
            JSONObject JsonRichPushMsg_Body = new JSONObject();

            try {
              JsonRichPushMsg_Subject.put("text", MelrerelManager.getAppName());
              JsonRichPushMsg_Subject.put("size", 20);

              JsonRichPushMsg_Body.put("text", push_description);

              jsonRichPushMsg.put("Subject", JsonRichPushMsg_Subject);
              jsonRichPushMsg.put("Desc", JsonRichPushMsg_Body);
              jsonRichPushMsg.put("noLines", 2);

              notificationIntent.putExtra("apx_rp", jsonRichPushMsg.toString());

              NotificationBuilder.SendCustomNotification(messageId, title, push_description, alert, sound, notificationIntent);

            }
            catch (Exception e) {
              // Also reached when SendCustomNotification throws, which makes the plain
              // notification the fallback for either failure.
              Utils.Error("Error building CustomNotification, Publishing regular Notification");

              NotificationBuilder.SendNotification(messageId, title, push_description, alert, sound, notificationIntent);
            }

          }
          else { // Android Versions below JELLY_BEAN

            Utils.Debug("Android Version Lower than JELLY_BEAN");
            NotificationBuilder.SendNotification(messageId, title, push_description, alert, sound, notificationIntent);
          }
        }
      }
    }
    catch (Exception ex) {
      // Errors are logged and kept here, so the caller still releases the wake lock.
      Utils.Error("Melrerel GCM onMessage Exception : " + ex.getMessage());
      Utils.DebugException(ex);
    }
  }
}
