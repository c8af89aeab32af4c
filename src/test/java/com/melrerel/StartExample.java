/*
 * Runs the SDK as a printed walkthrough, with each step's log and result written to standard
 * output. The native test goes through initialise, then onStart and onStop with a two-second
 * session. The AIR test builds the extension's context, gives it the activity and calls its
 * functions by name: init, onActivate, adding and removing a tag, and showInbox. The AIR path has
 * no observer, so it waits on the preference the SDK writes once registered.
 */
package com.melrerel;

import static org.robolectric.Shadows.shadowOf;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/**
 * The start (README): runs the SDK in its host, Robolectric playing Android, against the stand-in
 * back end, and prints what the SDK logs and what each call gave back. First as a native app starts
 * it, then as the AIR runtime does.
 */
public class StartExample extends SdkHost {

	@Before
	public void printLogs() {
		// Robolectric sends android.util.Log output here, so the SDK's logs print with the steps.
		ShadowLog.stream = System.out;
	}

	@Test
	public void nativeApp() throws Exception {
		System.out.println("== native app: new initAsync(activity, key, secret, defaultActivity, true, observer).execute()");
		initialise();
		System.out.println("== onRegistrationCompleted() called; Melrerel.isReady() = " + Melrerel.isReady());
		System.out.println("== app id " + MelrerelManager.getAppId_V3() + ", back end's record: " + device());

		Melrerel.onStart();
		waitUntil(() -> device().has("activations") && messagesUpdated > 0);
		System.out.println("== Melrerel.onStart(): activation sent, unread messages " + Melrerel.getUnreadMessages());
		// Two seconds in the app, so the stop's report shows about 2 seconds spent.
		Thread.sleep(2000);
		Melrerel.onStop();
		waitUntil(() -> device().getJSONArray("activations").length() == 2);
		System.out.println("== Melrerel.onStop(): reports " + device().getJSONArray("activations"));
	}

	@Test
	public void airApp() throws Exception {
		System.out.println("== AIR runtime: new MelrerelANE().createContext(...)");
		FREContext context = new MelrerelANE().createContext("com.melrerel");
		// The context's functions need the activity, so it is attached before any call.
		context.setActivity(activity);
		System.out.println("== functions: " + context.getFunctions().keySet());

		// init takes three objects: the SDK key, the secret key and the default activity's class
		// name.
		System.out.println("== init -> " + context.getFunctions().get("init").call(context, new FREObject[] {
				FREObject.newObject(SDK_KEY), FREObject.newObject(SECRET_KEY), FREObject.newObject(activity.getClass().getName()) }));
		// Without an observer, the REGISTERED_ON_MELREREL preference is what shows that
		// registration finished.
		waitUntil(() -> MelrerelManager.getSharedPreferences().getBoolean("REGISTERED_ON_MELREREL", false));
		System.out.println("== registered: " + device());

		System.out.println("== onActivate -> " + context.getFunctions().get("onActivate").call(context, new FREObject[0]));
		waitUntil(() -> device().has("activations"));
		System.out.println("== addTagToDevice(news) -> " + context.getFunctions().get("addTagToDevice").call(context, new FREObject[] { FREObject.newObject("news") }));
		// Tag changes reach the back end in the background, so each is awaited before printing.
		waitUntil(() -> device().has("tags") && device().getJSONArray("tags").toString().contains("news"));
		System.out.println("== device tags: " + device().getJSONArray("tags"));
		System.out.println("== removeTagFromDevice(news) -> " + context.getFunctions().get("removeTagFromDevice").call(context, new FREObject[] { FREObject.newObject("news") }));
		waitUntil(() -> !device().getJSONArray("tags").toString().contains("news"));
		System.out.println("== device tags: " + device().getJSONArray("tags"));
		System.out.println("== showInbox -> " + context.getFunctions().get("showInbox").call(context, new FREObject[0]));
		// showInbox starts an activity from the host activity, read from its shadow.
		System.out.println("== started: " + shadowOf(activity).getNextStartedActivity());
	}
}
