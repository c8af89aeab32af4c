/*
 * Drives the SDK's push handling end to end on Robolectric. push builds a receive broadcast, lets
 * the manifest's receivers run, then creates and starts each service they queued and destroys it
 * once it stops itself. tap and press fire a notification's content intent or a built button's
 * action intent. The tests then read the activity that was started, the shadow notification
 * manager and the device record on the back end. Each test calls initialise first so the SDK is
 * registered; the COPPA tests also change the default time zone, which restoreZone puts back.
 */
package com.melrerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.melrerel.activities.InboxMessage;
import com.melrerel.activities.LandingPage;
import com.melrerel.activities.MoreApps;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.TimeZone;

/** Jobs 16 to 19: pushes, their notifications, actions and buttons, the COPPA notice. */
public class PushTest extends SdkHost {

	/**
	 * Captured when the test instance is built, before any test moves it; TimeZone.setDefault is
	 * process-wide and would otherwise carry into later tests.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@Before
	public void theDeviceKnowsTheAppsIcon() {
		// Robolectric's package manager has no icon for the app, so the SDK's
		// melrerel_default_icon drawable, looked up by name, is registered as the application icon
		// for code that asks for it.
		shadowOf(activity.getPackageManager()).setApplicationIcon(activity.getPackageName(),
				activity.getResources().getDrawable(activity.getResources()
				.getIdentifier("melrerel_default_icon", "drawable", activity.getPackageName())));
	}

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	@Test
	public void aRichPushIsShownAndTappingItReportsTheOpenAndOpensTheMessage() throws Exception {
		initialise();
		// Extras go in key/value pairs: alert is the title, push_description the ticker, and
		// apbcd's value 2 is the id the notification is posted under and the id the open is
		// reported with.
		push("alert", "Big news", "push_description", "Read all about it", "apbcd", "2");

		Notification shown = notifications().getNotification(2);
		assertEquals(MelrerelManager.getResourceId("custom_push").intValue(), shown.contentView.getLayoutId());
		// The ticker comes from push_description, not from alert.
		assertEquals("Read all about it", shown.tickerText.toString());
		Intent open = tap(shown);
		assertEquals(InboxMessage.class.getName(), open.getComponent().getClassName());
		// Building the InboxMessage screen with the tap's intent is what leads to the open being
		// reported, so the test then waits for push_opens on the device record.
		Robolectric.buildActivity(InboxMessage.class, open).setup();
		waitUntil(() -> device().has("push_opens"));
		assertEquals(2, device().getJSONArray("push_opens").getJSONObject(0).getLong("id"));
	}

	@Test
	public void aPlainPushOrARichOneWithTheInboxOffOpensTheDefaultActivity() throws Exception {
		initialise();
		push("alert", "Hello", "p", "77");
		// Turned off between the two pushes, so the apbcd push is the one affected.
		Melrerel.OptOut("inbox", false);
		push("alert", "Rich", "apbcd", "3");

		for (int id : new int[] {77, 3}) {
			Intent open = tap(notifications().getNotification(id));
			assertEquals(Activity.class.getName(), open.getComponent().getClassName());
			// The push's id travels as the long extra messageId, 77 for the plain push and 3 for
			// the rich one.
			assertEquals(id, open.getLongExtra("messageId", 0));
		}
	}

	@Test
	public void eachPushMakesOneNotificationAndThoseBeyondDisplayLastDropTheOldest() throws Exception {
		initialise();
		// Seven pushes, ids 11 to 17, each posted under its own id.
		for (int id = 11; id <= 17; id++) {
			push("alert", "Push " + id, "apbcd", String.valueOf(id));
		}

		// Only five are kept: 7 - 5 = 2, so 11 and 12, the oldest, are gone.
		assertEquals(5, notifications().size());
		for (int id = 13; id <= 17; id++) {
			assertNotNull(notifications().getNotification(id));
		}
	}

	@Test
	public void theNotificationIsDrawnOnThePushsBackgroundColour() throws Exception {
		initialise();
		// apx_rp carries a JSON object whose background field sets the colour.
		push("alert", "Colour", "apbcd", "41", "apx_rp", "{\"background\":\"#FFF2CC\"}");

		// contentView is a RemoteViews; applying it inflates a real view tree so the image view
		// can be inspected.
		View drawn = notifications().getNotification(41).contentView.apply(activity, new FrameLayout(activity));
		ImageView image = drawn.findViewById(MelrerelManager.getResourceId("push_image"));
		// The six-digit #FFF2CC is read as opaque, so alpha FF is added in front: 0xFFFFF2CC.
		assertEquals(0xFFFFF2CC, ((ColorDrawable) image.getBackground()).getColor());
		// Only the colour is set; no image is drawn.
		assertNull(image.getDrawable());
	}

	@Test
	public void parseExtraFieldsReportsTheOpenAndOpensTheLandingPage() throws Exception {
		initialise();
		// apx_url has no scheme here.
		push("alert", "Offer", "p", "21", "collapse_key", "21", "apx_url", "example.org/offer");

		// The tap's extras are handed to parseExtraFields as a default activity would hand them
		// on.
		Melrerel.parseExtraFields(tap(notifications().getNotification(21)).getExtras());
		Intent landing = shadowOf(activity).getNextStartedActivity();
		assertEquals(LandingPage.class.getName(), landing.getComponent().getClassName());
		assertEquals("http://example.org/offer", landing.getStringExtra("url"));
		waitUntil(() -> device().has("push_opens"));
		assertEquals(21, device().getJSONArray("push_opens").getJSONObject(0).getLong("id"));
	}

	@Test
	public void pushActionsOpenAnActivityTheStorePageAndADeepLink() throws Exception {
		initialise();
		// Each bundle holds one action key: apx_vc names an SDK screen by simple class name,
		// apx_aid a package for the store page, apx_dpl a link opened as given.
		Melrerel.parseExtraFields(extras("apx_vc", "MoreApps"));
		assertEquals(MoreApps.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		Melrerel.parseExtraFields(extras("apx_aid", "com.example.game"));
		assertEquals("market://details?id=com.example.game", shadowOf(activity).getNextStartedActivity().getDataString());
		Melrerel.parseExtraFields(extras("apx_dpl", "example://offer/7"));
		assertEquals("example://offer/7", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void aPressedButtonReportsTheOpenWithTheButtonAndRunsItsActions() throws Exception {
		initialise();
		// Button JSON is written with single quotes, which press turns into double quotes; button
		// 1 of push 31 is a foreground button whose background action sets the tag offers.
		press("1", 31, "{'name':'Get it','id':'apx_get','isForeground':true,"
				+ "'bgActions':[{'type':'tag','todo':'set','name':'offers','value':''}]}");

		// A foreground button opens the default activity.
		assertEquals(Activity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		waitUntil(() -> device().has("push_opens") && device().has("tags"));
		JSONObject open = device().getJSONArray("push_opens").getJSONObject(0);
		assertEquals(31, open.getLong("id"));
		// The open's type is built from the button number, "1" giving button1.
		assertEquals("button1", open.getString("type"));
		assertEquals("offers", device().getJSONArray("tags").getString(0));
	}

	@Test
	public void aCustomButtonCallsTheObserverAndItsForegroundActionRuns() throws Exception {
		initialise();
		// A one-element array, so the anonymous observer can store what it is given.
		Bundle[] pressed = new Bundle[1];
		MelrerelManager.setCustomActionObserver(new MelrerelCustomActionsObserver() {
			public void onButton1Pressed(Bundle descriptor) {
			}

			public void onButton2Pressed(Bundle descriptor) {
				pressed[0] = descriptor;
			}

			public void onButton3Pressed(Bundle descriptor) {
			}
		});
		// Button 2 is not a foreground button, yet the test expects its fgAction's apx_url to open
		// the landing page.
		press("2", 32, "{'name':'Share','id':'share','isForeground':false,'fgAction':{'apx_url':'example.org'}}");

		// The descriptor handed to onButton2Pressed carries the push id 32 under id.
		assertEquals(32, pressed[0].getLong("id"));
		assertEquals(LandingPage.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theCoppaNoticeIsShownAtItsHourAndOpensTheNoticePage() throws Exception {
		initialise();
		// The notice is scheduled for 20:00, so local time must be earlier for the alarm to fall
		// today.
		useUsZoneBefore8pm();
		Melrerel.showCoppa(InboxMessage.class.getName(), "http://example.org/coppa");

		ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		// The next scheduled alarm is fired at once instead of moving the clock forward.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		// Idling the main looper lets the alarm's broadcast be handled and the notice be posted.
		shadowOf(Looper.getMainLooper()).idle();
		Notification notice = notifications().getNotification(0);
		assertTrue(notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Multiple messaging"));
		Intent open = tap(notice);
		assertEquals(InboxMessage.class.getName(), open.getComponent().getClassName());
		// setup runs the screen through its start-up, which loads the notice URL into its web
		// view.
		InboxMessage screen = Robolectric.buildActivity(InboxMessage.class, open).setup().get();
		WebView page = screen.findViewById(MelrerelManager.getResourceId("inbox_message_webview"));
		assertEquals("http://example.org/coppa", shadowOf(page).getLastLoadedUrl());
		// The screen stays open and starts nothing else; it shows the page itself.
		assertFalse(screen.isFinishing());
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void aCoppaNoticeLeftForTodayIsScheduledWhenTheAppStarts() throws Exception {
		initialise();
		useUsZoneBefore8pm();
		// what showCoppa left yesterday after 20:00: the notice is for today
		try (FileOutputStream file = activity.openFileOutput("coppaFile.bin", Context.MODE_PRIVATE)) {
			// Writes Old=0,New= followed by today's Calendar day number, for example 3 on a
			// Tuesday since Sunday is 1.
			file.write(("Old=0,New=" + Calendar.getInstance().get(Calendar.DAY_OF_WEEK)).getBytes());
		}
		// onStart reads that file and schedules the notice.
		Melrerel.onStart();

		ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		// Scheduling happens off the main thread, so the test waits for the alarm to appear.
		waitUntil(() -> alarms.peekNextScheduledAlarm() != null);
		// The alarm's PendingIntent keeps the intent it will send, whose coppa_screen extra names
		// the screen to open.
		Intent notice = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(InboxMessage.class.getName(), notice.getStringExtra("coppa_screen"));
	}

	/** As the push service delivers a push: the manifest's receivers get it (ordered), the services they start run. */
	private void push(String... extras) throws Exception {
		// The action and the package category are what the manifest's push receivers filter on.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(activity.getPackageName());
		// Arguments are read in key/value pairs; an odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < extras.length; i += 2) {
			push.putExtra(extras[i], extras[i + 1]);
		}
		activity.sendOrderedBroadcast(push, null);
		// Idling delivers the ordered broadcast to each matching receiver.
		shadowOf(Looper.getMainLooper()).idle();
		// Drains the queue of started services; a service started while another runs is picked up
		// on the next pass.
		for (Intent started; (started = shadowOf(activity.getApplication()).getNextStartedService()) != null;) {
			Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
			// create then onStartCommand with flags 0 and start id 1, as the system would start
			// it.
			ServiceController<? extends Service> service = Robolectric.buildService(type, started).create().startCommand(0, 1);
			// The service counts as done only once it calls stopSelf, after its background work.
			waitUntil(() -> shadowOf(service.get()).isStoppedBySelf());
			service.destroy();
		}
	}

	/** As a user presses a button an app added with createButtonIntent. */
	private void press(String buttonNumber, long id, String button) throws Exception {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(activity);
		// The single quotes are swapped for double quotes so JSONObject can parse it.
		MelrerelManager.createButtonIntent(builder, new JSONObject(button.replace('\'', '"')), buttonNumber, id);
		// createButtonIntent adds one action, so actions[0] is the button just built.
		builder.build().actions[0].actionIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The activity a tap on the notification starts. */
	private Intent tap(Notification notification) throws Exception {
		// getNextStartedActivity pops the oldest started intent, so each tap must be read before
		// the next, and null means nothing was started.
		notification.contentIntent.send();
		return shadowOf(activity).getNextStartedActivity();
	}

	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private static Bundle extras(String key, String value) {
		Bundle bundle = new Bundle();
		bundle.putString(key, value);
		return bundle;
	}

	/** A US zone where it is not yet 20:00, the hour the notice is scheduled for. */
	private static void useUsZoneBefore8pm() {
		// New York is tried first; if it is already 20:00 there, Honolulu is 5 or 6 hours behind,
		// so it is earlier there.
		for (String id : new String[] {"America/New_York", "Pacific/Honolulu"}) {
			TimeZone.setDefault(TimeZone.getTimeZone(id));
			if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 20) {
				return;
			}
		}
	}
}
