/*
 * Checks SDK start-up against the back end that SdkHost runs. A registered SDK is ready, keeps the
 * back end's app id and mailbox title, and has a push token on its device record. Setup started
 * with an observer must call that observer back.
 */
package com.melrerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.melrerel.asyncs.Setup;
import com.melrerel.asyncs.initAsync;

import org.junit.Test;

public class InitialiseTest extends SdkHost {

	@Test
	public void initialiseFetchesConfigurationAndRegistersTheDevice() throws Exception {
		initialise();

		assertTrue(Melrerel.isReady());
		// 4242 is the app id the back end's configuration hands out, read back as a Long.
		assertEquals(4242L, MelrerelManager.getAppId_V3().longValue());
		assertEquals("Stand-in Inbox", MelrerelManager.getSharedPreferences().getString("mailboxTitle", ""));
		String token = device().getString("pushToken");
		assertFalse(token.isEmpty());
		assertEquals(token, MelrerelManager.getSharedPreferences().getString("registration_values_pt", token));
	}

	@Test
	public void setupWithAnObserverTellsItOfTheRegistration() {
		// the app's keys kept as initAsync keeps them; then Setup runs as MelrerelExampleActivity starts it
		new initAsync(activity, SDK_KEY, SECRET_KEY, Activity.class.getName(), true);
		Melrerel.Setup(SDK_KEY, SECRET_KEY, Activity.class.getName(), true, new Configuration() {}, new MelrerelObserver() {
			public void onRegistrationCompleted() {
				registrationCompleted = true;
			}

			public void onMessagesUpdateCompleted() {
			}
		});
		// SdkHost replaces the Setup singleton before each test, so this runs a first
		// registration.
		Setup.getInstance().execute();
		// waitUntil idles the main looper, where the observer callback is delivered.
		waitUntil(() -> registrationCompleted);
		assertTrue(Melrerel.isReady());
	}
}
