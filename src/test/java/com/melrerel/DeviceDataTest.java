/*
 * Each test registers with initialise, calls Melrerel's public API, then checks both the back
 * end's device record and what the SDK returns or caches in SharedPreferences. Other tests stop
 * the back end or break its link, to check that calls return false, null or fallback strings and
 * leave the local cache as it was.
 */
package com.melrerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.melrerel.asyncs.Setup;
import com.melrerel.asyncs.initAsync;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

/** Jobs 4 to 9: the device's data kept on the back end through Melrerel's public calls. */
public class DeviceDataTest extends SdkHost {

	/**
	 * Builds a mutable ArrayList, which compares with the SDK's returned lists element by element,
	 * in order.
	 */
	static ArrayList<String> list(String... items) {
		return new ArrayList<String>(Arrays.asList(items));
	}

	static SharedPreferences prefs() {
		return MelrerelManager.getSharedPreferences();
	}

	@Test
	public void aliasIsSetReadRemovedAndItsCacheCleaned() throws Exception {
		initialise();

		assertTrue(Melrerel.setDeviceAlias("bob"));
		assertEquals("bob", device().getString("alias"));
		assertEquals("bob", Melrerel.getDeviceAlias());

		assertTrue(Melrerel.cleanAliasCache());
		assertFalse(prefs().contains("alias"));
		// The alias still comes back once its preferences key is gone, so getDeviceAlias has a
		// source other than that cache.
		assertEquals("bob", Melrerel.getDeviceAlias());

		assertTrue(Melrerel.removeDeviceAlias());
		// Removal leaves an empty string on the back end rather than a missing field, and the
		// getter returns that empty string.
		assertEquals("", device().getString("alias"));
		assertEquals("", Melrerel.getDeviceAlias());
	}

	@Test
	public void tagsOfTheAppAreAddedReadRemovedAndTheirCacheCleaned() throws Exception {
		initialise();

		// getTagList is the app's full tag set; a freshly registered device has no tags.
		assertEquals(list("news", "sports", "offers"), Melrerel.getTagList());
		assertEquals(list(), Melrerel.getDeviceTags());
		// the app's whole list, new to the device, is sent; a tag the app lacks is refused
		assertTrue(Melrerel.addTagsToDevice(list("news", "sports", "offers")));
		// A tag outside the app's list makes the call return false, and the record keeps only the
		// three tags added before.
		assertFalse(Melrerel.addTagsToDevice(list("bogus")));
		assertEquals("[\"news\",\"sports\",\"offers\"]", device().getJSONArray("tags").toString());
		assertEquals(list("news", "sports", "offers"), Melrerel.getDeviceTags());

		assertTrue(Melrerel.removeTagsFromDevice(list("news")));
		assertEquals("[\"sports\",\"offers\"]", device().getJSONArray("tags").toString());
		assertEquals(list("sports", "offers"), Melrerel.getDeviceTags());

		assertTrue(Melrerel.cleanTagCache());
		assertFalse(prefs().contains("tags"));
		// As with the alias, the tags key is gone but getDeviceTags still returns the two
		// remaining tags.
		assertEquals(list("sports", "offers"), Melrerel.getDeviceTags());
	}

	@Test
	public void attributesAreTheRegisteredValues() throws Exception {
		initialise();
		JSONObject device = device();

		assertEquals(device.getString("osName"), Melrerel.getDeviceOsName());
		assertEquals(device.getString("osNumber"), Melrerel.getDeviceOsNumber());
		assertEquals(device.getString("hardwareType"), Melrerel.getHardwareType());
		assertEquals(device.getString("locale"), Melrerel.getDeviceLocale());
		// Country is the part of the locale after the underscore, so a locale of en_GB gives GB.
		assertEquals(device.getString("locale").split("_")[1], Melrerel.getDeviceCountry());
		assertEquals("Android", Melrerel.getDevicePlatform());
		assertEquals(device.getString("clientVersion"), Melrerel.getDeviceSdkVersion());
		assertEquals(device.getString("resolution"), Melrerel.getDeviceResolution());
		assertEquals(device.getString("density"), Melrerel.getDeviceDensity());
		assertEquals(device.getString("appID"), Melrerel.getMelrerelAppID());
	}

	@Test
	public void purchasesAddUpOnTheBackEnd() throws Exception {
		initialise();

		assertTrue(Melrerel.increaseInAppPayment(2.5f));
		assertTrue(Melrerel.increaseInAppPayment("1.25"));
		assertTrue(Melrerel.increaseNumProductPurchased(2));
		assertTrue(Melrerel.increaseNumProductPurchased("3"));
		// what increaseInAppPayment(String) falls back to
		assertTrue(MelrerelManager.getClient().increaseInAppPayment_V3(0.25f));

		// The totals are 2.5 + 1.25 + 0.25 = 4.0 spent and 2 + 3 = 5 purchases; the float and
		// String overloads add to the same totals.
		assertEquals(4, device().getDouble("money_spent"), 0);
		assertEquals(5, device().getInt("num_of_purchases"));
		assertEquals(4f, Melrerel.getInAppPayment(), 0);
		assertEquals(5, Melrerel.getNumProductPurchased().intValue());
	}

	@Test
	public void customFieldsAreSetReadAndSentWithTheRegistration() throws Exception {
		// The field is added before registration so that it goes out with it.
		Melrerel.addCustomFieldToRegistration("plan", "gold");
		try {
			initialise();
		} finally {
			// It is removed in finally because the map is held by MelrerelManager and would
			// otherwise be sent by later tests.
			MelrerelManager.getAdditionalRegistrationFields().remove("plan");
		}
		assertEquals("gold", device().getString("plan"));
		assertEquals("gold", MelrerelManager.getCustomFieldString("plan"));

		assertTrue(Melrerel.setCustomField("level", 7));
		assertTrue(Melrerel.setCustomField("score", "2.5"));
		// 10000000000 is beyond the int range, so this checks that the long overload keeps every
		// digit.
		assertTrue(Melrerel.setCustomField("visits", 10000000000L));
		assertTrue(Melrerel.setCustomField("nick", "ann"));
		assertEquals(7, device().getInt("level"));
		assertEquals(2.5, device().getDouble("score"), 0);
		assertEquals(10000000000L, device().getLong("visits"));
		assertEquals("ann", device().getString("nick"));

		assertEquals(7, MelrerelManager.getCustomFieldInt("level"));
		assertEquals(2.5f, MelrerelManager.getCustomFieldFloat("score"), 0);
		assertEquals(10000000000L, MelrerelManager.getCustomFieldLong("visits"));
		assertEquals("ann", MelrerelManager.getCustomFieldString("nick"));
		// One JSON object string per name, in the order asked, with each value as a string: 7
		// comes back as "7".
		assertEquals(list("{\"nick\":\"ann\"}", "{\"level\":\"7\"}", "{\"plan\":\"gold\"}"),
				Melrerel.getCustomFieldsValues(list("nick", "level", "plan")));
		// a field missing from the local cache is asked of the back end
		prefs().edit().remove("nick").commit();
		assertEquals(list("{\"nick\":\"ann\"}"), Melrerel.getCustomFieldsValues(list("nick")));
	}

	@Test
	public void optOutAndBackInAndQuietTime() throws Exception {
		initialise();
		String token = device().getString("pushToken");

		// Opting out of pushToken blanks the token on the back end; opting back in sends the
		// original token again.
		assertTrue(Melrerel.OptOut("pushToken", false));
		assertEquals("", device().getString("pushToken"));
		assertFalse(Melrerel.getPushEnableValue());
		assertTrue(Melrerel.OptOut("pushToken", true));
		assertEquals(token, device().getString("pushToken"));
		assertTrue(Melrerel.getPushEnableValue());

		// sound, badge and inbox are kept as "0" or "1" strings on the back end, and each toggle
		// must also change its local getter.
		for (String field : list("sound", "badge", "inbox")) {
			assertTrue(Melrerel.OptOut(field, false));
			assertEquals(field, "0", device().getString(field));
			assertFalse(field, enabled(field));
			assertTrue(Melrerel.OptOut(field, true));
			assertEquals(field, "1", device().getString(field));
			assertTrue(field, enabled(field));
		}

		assertTrue(Melrerel.SetQuietTime("quiet", "22:00", "07:00"));
		assertEquals("22:00", device().getString("quiet_from"));
		assertEquals("07:00", device().getString("quiet_to"));
		// The quiet window is stored both on the back end and in preferences.
		assertEquals("22:00", prefs().getString("startQuietTime", ""));
		assertEquals("07:00", prefs().getString("endQuietTime", ""));
	}

	@Test
	public void withoutRegistrationTheCallsFailAndNothingIsSent() throws Exception {
		// With the back end down before init, registration cannot finish, so the wait is on the
		// Setup task ending rather than on a registered flag.
		backEnd.stop();
		new initAsync(activity, SDK_KEY, SECRET_KEY, Activity.class.getName(), true).execute();
		waitUntil(() -> Setup.getInstance().getStatus() == AsyncTask.Status.FINISHED);

		assertFalse(Melrerel.isReady());
		assertFalse(Melrerel.setDeviceAlias("bob"));
		assertNull(Melrerel.getDeviceAlias());
		assertNull(Melrerel.getTagList());
		assertFalse(Melrerel.addTagsToDevice(list("news")));
		// Each failed getter shows failure in the form its return type allows: false, null, a
		// NotFound string or zero.
		assertEquals("NotFound", Melrerel.getDeviceOsName());
		assertFalse(Melrerel.increaseInAppPayment(1f));
		assertEquals(0, Melrerel.getNumProductPurchased().intValue());
	}

	@Test
	public void whenTheBackEndStopsAnsweringTheCallsFailAndTheLocalCopyStays() throws Exception {
		initialise();
		assertTrue(Melrerel.setDeviceAlias("bob"));
		backEnd.stop();

		// From here each write must fail and leave untouched the preferences keys it would have
		// written.
		assertFalse(Melrerel.setDeviceAlias("ann"));
		assertFalse(Melrerel.removeDeviceAlias());
		assertEquals("bob", Melrerel.getDeviceAlias());
		assertFalse(Melrerel.addTagsToDevice(list("news")));
		assertFalse(prefs().contains("tags"));
		assertFalse(Melrerel.setCustomField("level", 7));
		assertFalse(prefs().contains("level"));
		assertFalse(Melrerel.SetQuietTime("quiet", "22:00", "07:00"));
		assertFalse(prefs().contains("startQuietTime"));
		assertFalse(Melrerel.increaseInAppPayment(1f));
		assertFalse(Melrerel.increaseNumProductPurchased("2"));
		// Country comes back as Error, while osNumber and density still match the record.
		assertEquals("Error", Melrerel.getDeviceCountry());
		// the registration's cached values still answer
		assertEquals(device().getString("osNumber"), Melrerel.getDeviceOsNumber());
		assertEquals(device().getString("density"), Melrerel.getDeviceDensity());
	}

	@Test
	public void aBackEndLinkThatMakesNoRequestFailsTheCallsAndTheSyncStillEnds() throws Exception {
		initialise();
		// The space makes a link from which no request is made; the alias call must fail and the
		// inbox sync must still finish with nothing stored.
		MelrerelManager.setConfiguration("api_link", backEnd.address() + " /");

		assertFalse(Melrerel.setDeviceAlias("bob"));
		syncInbox();
		assertEquals(0, Melrerel.getUnreadMessages());
	}

	@Test
	public void registrationFieldsWithAnEmptyKeyOrValueAreNotSent() throws Exception {
		Melrerel.addCustomFieldToRegistration("", "gold");
		Melrerel.addCustomFieldToRegistration("plan", "");
		initialise();

		// Both entries are dropped: customFields is sent but empty, and no top-level plan field
		// appears.
		assertEquals(0, device().getJSONObject("customFields").length());
		assertFalse(device().has("plan"));
	}

	/**
	 * Maps a field name to its getter; any name other than sound or badge reads the inbox value.
	 */
	private static boolean enabled(String field) {
		return field.equals("sound") ? Melrerel.getSoundEnableValue()
				: field.equals("badge") ? Melrerel.getBadgeEnableValue() : Melrerel.getInboxEnableValue();
	}
}
