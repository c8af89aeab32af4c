/*
 * Checks session reporting: onStart sends an activation and starts an inbox sync, onStop sends a
 * second activation whose timeSpent is the seconds spent in the app, and nested start and stop
 * calls count as one session.
 */
package com.melrerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.Test;

public class SessionTest extends SdkHost {

	/**
	 * Counts the device's activations on the back end, 0 before the first one arrives.
	 */
	private int activations() {
		JSONArray list = device().optJSONArray("activations");
		return list == null ? 0 : list.length();
	}

	@Test
	public void startReportsActivationAndSyncsInboxStopReportsSecondsInApp() throws Exception {
		initialise();

		Melrerel.onStart();
		waitUntil(() -> activations() == 1 && messagesUpdated > 0);
		assertTrue(Melrerel.getUnreadMessages() >= 3);
		// The activation sent at start carries a timeSpent of 1.
		assertEquals("1", device().getJSONArray("activations").getJSONObject(0).get("timeSpent").toString());

		// Sleeping over a second makes the stop's timeSpent at least 1.
		Thread.sleep(1100);
		Melrerel.onStop();
		waitUntil(() -> activations() == 2);
		long seconds = device().getJSONArray("activations").getJSONObject(1).getLong("timeSpent");
		assertTrue("seconds in app: " + seconds, seconds >= 1 && seconds < 10);
	}

	@Test
	public void onlyTheFirstActivityStartsAndTheLastStopsTheSession() throws Exception {
		initialise();

		Melrerel.onStart();
		Melrerel.onStart();
		waitUntil(() -> activations() == 1);
		Thread.sleep(1100);
		Melrerel.onStop();
		// settle gives any report from the inner stop time to arrive; still one activation shows
		// that the inner stop sent none.
		settle();
		assertEquals(1, activations());
		Melrerel.onStop();
		waitUntil(() -> activations() == 2);
	}
}
