package com.melrerel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.melrerel.asyncs.Setup;
import com.melrerel.asyncs.initAsync;
import com.melrerel.push.actions.PushActions;
import com.melrerel.push.notificationbuilder.NotificationBuilder;
import com.melrerel.push.notificationqueue.NotificationPriorityQueue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import standin.StandInBackEnd;

/**
 * Plays the host app: the stand-in back end on this machine, an activity, and the SDK started as an
 * app starts it. Each test runs as a new install in a new process: its own device id, and the SDK's
 * static state as a fresh process has it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkHost {

	protected static final String SDK_KEY = "sdk-key";
	protected static final String SECRET_KEY = "secret-key";
	/**
	 * Static across all tests in the JVM, so every test gets a different device key.
	 */
	private static int installs;

	protected StandInBackEnd backEnd;
	protected Activity activity;
	protected String deviceKey;
	/**
	 * Set by observer callbacks and polled by waitUntil, possibly from different threads.
	 */
	protected volatile boolean registrationCompleted;
	protected volatile int messagesUpdated;

	@Before
	public void startHost() throws Exception {
		backEnd = StandInBackEnd.startOnce();
		// Resets the static state before the activity is built, so nothing carries over from the
		// previous test.
		freshProcess();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		deviceKey = "device-" + (++installs);
		// The device id is set to this key, so device() finds the back end's record under the same
		// key.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, deviceKey);
	}

	/** As an app starts the SDK: initAsync with an observer, then waits for the registration. */
	protected void initialise() {
		new initAsync(activity, SDK_KEY, SECRET_KEY, Activity.class.getName(), true, new MelrerelObserver() {
			@Override
			public void onRegistrationCompleted() {
				registrationCompleted = true;
			}

			@Override
			public void onMessagesUpdateCompleted() {
				messagesUpdated++;
			}
		}).execute();
		waitUntil(() -> registrationCompleted);
	}

	/** Syncs the inbox as the SDK does (inbox.Update from the last known id) and waits for it. */
	protected void syncInbox() {
		int before = messagesUpdated;
		new com.melrerel.inbox.Update().execute(MelrerelManager.getLastMessageID_V3());
		waitUntil(() -> messagesUpdated > before);
	}

	/** The device's record on the back end. */
	protected JSONObject device() {
		return backEnd.device(deviceKey);
	}

	/** Runs the main looper until the condition holds, while the SDK's background tasks run. */
	protected static void waitUntil(Callable<Boolean> condition) {
		// Twenty seconds before the wait fails.
		long end = System.currentTimeMillis() + 20000;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("timed out waiting");
				}
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Lets the SDK's running background tasks finish. */
	protected static void settle() {
		// A fixed 1.5 seconds, for checks that nothing further has happened.
		long end = System.currentTimeMillis() + 1500;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The SDK's static state as a new process has it. */
	private static void freshProcess() throws Exception {
		set(Setup.class, "singleton", construct(Setup.class));
		set(MelrerelManager.class, "mReady", false);
		set(MelrerelManager.class, "activityCounter", 0);
		set(MelrerelManager.class, "databaseHelper", null);
		set(MelrerelManager.class, "isAirVersion", false);
		set(MelrerelManager.class, "customActionObserver", null);
		set(NotificationPriorityQueue.class, "instance", null);
		// these two keep the context the SDK holds when the class is first used: the app's
		set(PushActions.class, "mContext", RuntimeEnvironment.getApplication());
		set(NotificationBuilder.class, "mContext", RuntimeEnvironment.getApplication());
		// Drops ormlite's cached helper and its count, so the next open creates a helper anew.
		OpenHelperManager.setHelper(null);
		set(OpenHelperManager.class, "instanceCount", 0);
	}

	/**
	 * Used where the constructor is private.
	 */
	private static Object construct(Class<?> type) throws Exception {
		java.lang.reflect.Constructor<?> constructor = type.getDeclaredConstructor();
		constructor.setAccessible(true);
		return constructor.newInstance();
	}

	private static void set(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		// A null instance means the field must be static; otherwise set throws.
		field.set(null, value);
	}
}
