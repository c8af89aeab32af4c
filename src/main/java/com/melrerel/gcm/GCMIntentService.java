/*
 * Handles the callbacks of the GCM client library for Melrerel push. A new registration id is
 * either compared with the stored push token and sent as an attribute update, or used for a first
 * device registration. A first registration sets the registered flag and the default toggles in
 * configuration, marks the manager ready and notifies the setup observer. A GCM error leads to a
 * registration without a token while the app is still unregistered. Incoming messages are read
 * from the intent extras and given an id, a title, a text and an intent for the activity to open,
 * then passed to NotificationBuilder as a custom or plain notification. Shared preferences come
 * through MelrerelManager, which these callbacks give a context when its preferences are still
 * null.
 */
package com.melrerel.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.melrerel.Melrerel;
import com.melrerel.MelrerelManager;
import com.melrerel.asyncs.Setup;
import com.melrerel.exceptions.MelrerelClientException;
import com.melrerel.push.notificationbuilder.NotificationBuilder;
import com.melrerel.utils.Utils;
import com.google.android.gcm.GCMBaseIntentService;

import java.util.Random;

import org.json.JSONObject;

/**
 * Legacy GCM receiver: registers or refreshes the push token with Melrerel and turns incoming
 * pushes into notifications; every callback swallows its exceptions after logging.
 */
public class GCMIntentService extends GCMBaseIntentService {

  /**
   * One sender id, read from MelrerelManager for this context, is the only sender GCM registers
   * against.
   */
  @Override
  protected String[] getSenderIds(Context context) {
    return new String[]{MelrerelManager.getSenderId(context)};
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
    Utils.Debug("GCM onRegistered : " + registrationId);

    // Any failure in this callback, including one thrown by registerOnSite, is logged here and
    // goes no further.
    try {
      boolean isRegistered = false;
      // When preferences are not available yet, giving MelrerelManager the application context is
      // the attempt to make them available; if they stay null, isRegistered stays false and the
      // else-if branch below starts a registration.
      if (MelrerelManager.getSharedPreferences() != null) {
        isRegistered = MelrerelManager.getSharedPreferences().getBoolean("REGISTERED_ON_MELREREL", false);
      }
      else {
        MelrerelManager.setmContext(getApplicationContext());
        if (MelrerelManager.getSharedPreferences() != null) {
          isRegistered = MelrerelManager.getSharedPreferences().getBoolean("REGISTERED_ON_MELREREL", false);
        }
      }
      if (MelrerelManager.getSharedPreferences() != null && isRegistered) {

        String storedPushToken = MelrerelManager.getSharedPreferences().getString("registration_values_pt", "");

        Utils.Log("Push Token Value : " + storedPushToken);

        // A stored token equal to the new id, ignoring case, needs no update; an empty stored
        // token, the default when none is saved, always takes the update path.
        if (!storedPushToken.equalsIgnoreCase("") && storedPushToken.equalsIgnoreCase(registrationId)) { // Compare tokens with one from shared pref
          Utils.Log("App is Registered with Melrerel With an Updated Push Token");
        }
        else { //Update Push Token
          Utils.Log("App is Registered with Melrerel, Got Push Token from GCM, Updating Push Token Value");
          // The update sends only the pushToken attribute; a failure is logged here and the outer
          // catch is not reached.
          try {
            JSONObject toSend = new JSONObject();

            toSend.put("pushToken", registrationId);

            MelrerelManager.getClient().setAttributesJSON(toSend); //Updating Push Token

          }
          catch (Exception e) {
            Utils.Error("Melrerel Failed Updating Push Token Value : " + e.getMessage());
            Utils.DebugException(e);
          }
        }
      }
      else if (MelrerelManager.getSharedPreferences() == null || (MelrerelManager.getSharedPreferences() != null && !isRegistered)) { //if App never Registered, Start Registration with a Push Token
        Utils.Log("App never Registered with Melrerel, Got Push Token from GCM, Starting Registration");
        registerOnSite(registrationId);
      }
    }
    catch (Exception e) {
      Utils.Error("Melrerel Registration Exception : " + e.getMessage());
      Utils.DebugException(e);
    }
  }

  /**
   * Registers the device through the client's V3 call with the given token, which onError passes
   * as an empty string. On success it writes the registered flag, turns push, inbox, badge and
   * sound on and marks the manager ready. On failure it only marks the manager not ready and
   * leaves the flag unset, so a later onRegistered or onError tries to register again. A
   * MelrerelClientException from the client reaches the caller.
   */
  private void registerOnSite(String registrationId) throws MelrerelClientException {
    boolean result_V3 = false;

    result_V3 = MelrerelManager.getClient().registerDevice_V3(registrationId);

    if (result_V3) {
      Utils.Debug("GCM registerOnSite Success");
      // Configuration and readiness are set before the observer callback below, so the observer
      // runs after both are in place.
      MelrerelManager.setConfiguration("REGISTERED_ON_MELREREL", true);
      MelrerelManager.setConfiguration("pushEnabled", true);
      MelrerelManager.setConfiguration("inboxEnabled", true);
      MelrerelManager.setConfiguration("badgeEnabled", true);
      MelrerelManager.setConfiguration("soundEnabled", true);

      MelrerelManager.setReady(true);

      // Callback For user-Registration Completed
      if (Setup.getInstance().getmObserver() != null) {
        Utils.Log("Calling onRegistrationCompleted() from Melrerel Observer");
        Setup.getInstance().getmObserver().onRegistrationCompleted(); // Call Observer for the onRegistrationCompleted method.
      }
      else {
        Utils.Log("Melrerel Observer Missing");
      }
    }
    else {
      Utils.Error("GCM registerOnSite Failed");
      MelrerelManager.setReady(false);

      Utils.Error("Melrerel Registration Failed,Not ready for API requests");
    }
  }

  /**
   * Called after the device is unregistered from GCM.
   * @param context application's context.
   * @param registrationId the registration id that was unregistered
   */
  @Override
  public void onUnregistered(Context context, String registrationId) {
    Utils.Log("GCM Unregistered : " + registrationId);
  }

  /**
   * Called on registration error. This is called in the worker thread.
   * @param context application's context
   * @param errorId error id returned by the GCM service
   */
  @Override
  public void onError(Context context, String errorId) {
    Utils.Error("Melrerel Got the following GCM error : " + errorId);

    try {
      boolean isRegistered = false;
      if (MelrerelManager.getSharedPreferences() != null) {
        isRegistered = MelrerelManager.getSharedPreferences().getBoolean("REGISTERED_ON_MELREREL", false);
      }
      else {
        MelrerelManager.setmContext(getApplicationContext());
        if (MelrerelManager.getSharedPreferences() != null) {
          isRegistered = MelrerelManager.getSharedPreferences().getBoolean("REGISTERED_ON_MELREREL", false);
        }

      }

      // Registers without a token only when preferences are available and the app has not
      // registered; when preferences are null, or the app is already registered, nothing is sent
      // and only an error is logged.
      if (!isRegistered && MelrerelManager.getSharedPreferences() != null) { // Register App when fail to get push token
        registerOnSite("");
        Utils.Error("Melrerel Failed to get from GCM a token,Registration without Push Token took place");
      }
      else {
        Utils.Error("Melrerel Failed to get from GCM a token,Registration without Push Token Failed");
      }
    }
    catch (Exception e) {
      Utils.Error("Melrerel Registration GCM onError() Exception : " + e.getMessage());
      Utils.DebugException(e);
    }
  }

  /**
   * method is called when a new message arrive.
   *
   * @param context application context (service)
   * @param intent intent with extras (according to the dashboard settings)
   */
  @Override
  public void onMessage(Context context, Intent intent) {

    // Extras can be null; the method then only reads preferences and shows nothing.
    Bundle extras = intent.getExtras();
    // The service context goes to MelrerelManager before getSharedPreferences is used below.
    MelrerelManager.setmContext(context);
    boolean isRichMsg = false;

    try {
      // The melrerel_pref file is read directly; the open-activity class falls back to the default
      // activity class, and both are null when neither key was saved.
      SharedPreferences pref = getApplicationContext().getSharedPreferences("melrerel_pref", Context.MODE_PRIVATE);

      String mSetAppSDKKey = pref.getString("mSetAppSDKKey", null);
      String mSetAppDefaultActivityClass = pref.getString("mSetAppDefaultActivityClass", null);
      String mPushOpenActivityClass = pref.getString("mPushOpenActivity", mSetAppDefaultActivityClass);
      MelrerelManager.isAirVersion = pref.getBoolean("isAirVersion", false);

      // Only report whether the key is set, never the key itself
      Log.i("mSetAppSDKKey", "" + (mSetAppSDKKey != null));

      if (extras != null) {

        boolean hasMessage = false;

        Utils.Debug("onMessage Extra Bundle : " + extras.toString());

        // if sound,push should play, default sound
        String alert = extras.getString("alert");
        String sound = extras.getString("sound");

        // Sound is blanked when the sound toggle is off, and a missing toggle counts as on; if
        // getSharedPreferences returns null here, the call throws and the outer catch drops the
        // message.
        if (!MelrerelManager.getSharedPreferences().getBoolean("soundEnabled", true)) {
          sound = "";
        }

        // The id comes from apbcd, which also marks a rich message, or else from p. An apbcd key
        // sets hasMessage even when its value does not parse; p never sets it.
        long messageId = 0;
        String rawMessageId = null;
        if (extras.containsKey("apbcd")) {
          try {
            rawMessageId = extras.getString("apbcd");
            messageId = Long.parseLong(rawMessageId);

            // Set only after a successful parse, so an unparsable apbcd leaves hasMessage true but
            // isRichMsg false.
            isRichMsg = true;

            Utils.Log("MessageID:" + rawMessageId + " isRichMsg=" + String.valueOf(isRichMsg));

          }
          catch (NumberFormatException e) {
            Utils.Error("onMessage error: cannot parse message id=" + rawMessageId);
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
            // Stored before parsing, so an unparsable p value is still saved.
            MelrerelManager.setConfiguration("p_from_killed", rawMessageId);
            messageId = Long.parseLong(rawMessageId);
            isRichMsg = false;
          }
          catch (NumberFormatException e) {
            Utils.Error("onMessage error: cannot parse message p= " + rawMessageId);
            Utils.DebugException(e);
          }
          catch (Exception e) {
            Utils.DebugException(e);
          }
        }

        // Zero means no id was found, none parsed, or the payload id was 0; a random int, possibly
        // negative, is used instead, so a push with only alert and push_title gets an arbitrary
        // id.
        if (messageId == 0) {
          messageId = new Random().nextInt();
        }

        String push_description = null;
        if (extras.containsKey("push_description")) {
          push_description = extras.getString("push_description");
          // The description stays null when the payload has no push_description key.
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

        // Rich messages open the inbox activity only when the inbox toggle is on (missing counts
        // as off); otherwise the configured open activity is used.
        if (isRichMsg && isInboxEnabled) {
          notificationIntentClass = "com.melrerel.activities.InboxMessage";
          notificationIntent.putExtra("fromCustomInbox", isCustomInboxEnabled);
        }

        notificationIntent.setClassName(context, notificationIntentClass);
        // NEW_TASK lets the activity start from a non-activity context; CLEAR_TOP with SINGLE_TOP
        // reuses an existing instance of the target instead of stacking a new one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP | // If set, this activity won't be started if it is already running at the top of the history stack.
                Intent.FLAG_ACTIVITY_NEW_TASK);

        // All push extras are copied first, so messageId and hasMessage, put afterwards, override
        // payload keys with the same names.
        notificationIntent.putExtras(extras);
        notificationIntent.putExtra("messageId", messageId);
        notificationIntent.putExtra("hasMessage", hasMessage);

        Log.i("", "GCM: got new message:" + messageId + ", message=" + alert);
        Log.i("", "GCM: notification class name:" + notificationIntentClass);
        Log.i("", "GCM: has message ? " + hasMessage);

        // A payload that already has apx_rp goes straight to the custom builder. Otherwise, on API
        // 16 and up, a default apx_rp is built, such as
        // {"Subject":{"text":"MyApp","size":20},"Desc":{"text":"Hi"},"noLines":2}. Older versions
        // get a plain notification.
        if (extras.containsKey("apx_rp")) {
          NotificationBuilder.SendCustomNotification(messageId, title, push_description, alert, sound, notificationIntent);
        }
        else {
          if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) { //Check SDK Level
            Utils.Debug("Android Version JELLY_BEAN or Above");

            try {
              JSONObject jsonRichPushMsg = new JSONObject();
              JSONObject JsonRichPushMsg_Subject = new JSONObject();
              JSONObject JsonRichPushMsg_Body = new JSONObject();

              JsonRichPushMsg_Subject.put("text", MelrerelManager.getAppName());
              JsonRichPushMsg_Subject.put("size", 20);

              // With org.json, putting a null description removes the key, so Desc becomes {} when
              // the payload had no text.
              JsonRichPushMsg_Body.put("text", push_description);

              jsonRichPushMsg.put("Subject", JsonRichPushMsg_Subject);
              jsonRichPushMsg.put("Desc", JsonRichPushMsg_Body);
              jsonRichPushMsg.put("noLines", 2);

              notificationIntent.putExtra("apx_rp", jsonRichPushMsg.toString());

              NotificationBuilder.SendCustomNotification(messageId, title, push_description, alert, sound, notificationIntent);
            }
            catch (Exception e) {
              // Also reached when SendCustomNotification itself throws, so the message is then
              // sent again as a plain notification.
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
      Utils.Error("Melrerel GCM onMessage Exception : " + ex.getMessage());
      Utils.DebugException(ex);
    }
  }
}
