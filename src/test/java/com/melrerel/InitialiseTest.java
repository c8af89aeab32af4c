package com.melrerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InitialiseTest extends SdkHost {

	@Test
	public void initialiseFetchesConfigurationAndRegistersTheDevice() throws Exception {
		initialise();

		assertTrue(Melrerel.isReady());
		assertEquals(4242L, MelrerelManager.getAppId_V3().longValue());
		assertEquals("Stand-in Inbox", MelrerelManager.getSharedPreferences().getString("mailboxTitle", ""));
		String token = device().getString("pushToken");
		assertFalse(token.isEmpty());
		assertEquals(token, MelrerelManager.getSharedPreferences().getString("registration_values_pt", token));
	}
}
