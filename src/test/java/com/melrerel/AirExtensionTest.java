/*
 * Drives the SDK through the AIR extension's function table the way an AIR runtime would: one
 * context from MelrerelANE, its functions looked up by name, then init, onActivate, the tag calls
 * and showInbox. Each step checks its effect on the back end's device record or on the activities
 * started, and waits for the step before it to take effect, so the order matters.
 */
package com.melrerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.melrerel.activities.Inbox;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

public class AirExtensionTest extends SdkHost {

	private FREContext context;
	private Map<String, FREFunction> functions;

	/**
	 * Returns an empty array while the device record has no tags, so the length checks also work
	 * before the first tag is added.
	 */
	private JSONArray tags() {
		JSONArray tags = device().optJSONArray("tags");
		return tags == null ? new JSONArray() : tags;
	}

	/**
	 * Wraps each string argument as an FREObject and calls the named function; an unknown name
	 * makes get return null and the call throw NullPointerException.
	 */
	private void call(String function, String... arguments) throws Exception {
		FREObject[] objects = new FREObject[arguments.length];
		for (int i = 0; i < arguments.length; i++) {
			objects[i] = FREObject.newObject(arguments[i]);
		}
		functions.get(function).call(context, objects);
	}

	@Test
	public void airFunctionsInitActivateTagAndShowInbox() throws Exception {
		// as the AIR runtime does: one context, its functions taken once
		context = new MelrerelANE().createContext("com.melrerel");
		context.setActivity(activity);
		functions = context.getFunctions();

		call("init", SDK_KEY, SECRET_KEY, activity.getClass().getName());
		waitUntil(() -> MelrerelManager.getSharedPreferences().getBoolean("REGISTERED_ON_MELREREL", false));
		assertTrue(MelrerelManager.isAirVersion);

		call("onActivate");
		waitUntil(() -> device().has("activations"));

		// two calls in a row, as an AIR app makes them: each keeps its own tag
		call("addTagToDevice", "sports");
		call("addTagToDevice", "offers");
		waitUntil(() -> tags().length() == 2);
		// The array's order follows the order of the two add calls.
		assertEquals("[\"sports\",\"offers\"]", tags().toString());
		call("removeTagFromDevice", "sports");
		call("removeTagFromDevice", "offers");
		waitUntil(() -> tags().length() == 0);

		call("showInbox");
		Intent inbox = shadowOf(activity).getNextStartedActivity();
		assertEquals(Inbox.class.getName(), inbox.getComponent().getClassName());
		// back closes the inbox, with no AIR app installed to go back to
		Inbox screen = Robolectric.buildActivity(Inbox.class, inbox).setup().get();
		screen.onBackPressed();
		assertTrue(screen.isFinishing());
	}
}
