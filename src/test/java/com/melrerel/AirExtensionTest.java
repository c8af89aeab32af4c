package com.melrerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.melrerel.activities.Inbox;

import org.json.JSONArray;
import org.junit.Test;

public class AirExtensionTest extends SdkHost {

	private JSONArray tags() {
		JSONArray tags = device().optJSONArray("tags");
		return tags == null ? new JSONArray() : tags;
	}

	@Test
	public void airFunctionsInitActivateTagAndShowInbox() throws Exception {
		FREContext context = new MelrerelANE().createContext("com.melrerel");
		context.setActivity(activity);

		context.getFunctions().get("init").call(context, new FREObject[] {
				FREObject.newObject(SDK_KEY), FREObject.newObject(SECRET_KEY), FREObject.newObject(activity.getClass().getName()) });
		waitUntil(() -> MelrerelManager.getSharedPreferences().getBoolean("REGISTERED_ON_MELREREL", false));
		assertTrue(MelrerelManager.isAirVersion);

		context.getFunctions().get("onActivate").call(context, new FREObject[0]);
		waitUntil(() -> device().has("activations"));

		context.getFunctions().get("addTagToDevice").call(context, new FREObject[] { FREObject.newObject("news") });
		waitUntil(() -> tags().toString().contains("news"));
		context.getFunctions().get("removeTagFromDevice").call(context, new FREObject[] { FREObject.newObject("news") });
		waitUntil(() -> !tags().toString().contains("news"));

		context.getFunctions().get("showInbox").call(context, new FREObject[0]);
		assertEquals(Inbox.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
