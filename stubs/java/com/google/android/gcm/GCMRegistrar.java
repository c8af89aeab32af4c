// Stand-in for the old GCM client library (com.google.android.gcm), which no registry serves.
// Registering hands out one token per app install (kept in the app's preferences) and delivers it
// as GCM does: a REGISTRATION broadcast to the app's GCM receiver.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

	static final String PREFERENCES = "com.google.android.gcm";
	static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	/**
	 * Empty; the library throws on unsupported devices.
	 */
	public static void checkDevice(Context context) {
	}

	public static void checkManifest(Context context) {
	}

	/**
	 * Ignores senderIds, which the library requires.
	 */
	public static void register(Context context, String... senderIds) {
		String token = getRegistrationId(context);
		if (token.length() == 0) {
			token = UUID.randomUUID().toString().replace("-", "");
		}
		Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
		intent.setPackage(context.getPackageName());
		intent.addCategory(context.getPackageName());
		intent.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, token);
		context.sendBroadcast(intent);
	}

	/** The stored token, "" when the app is not registered. */
	public static String getRegistrationId(Context context) {
		return prefs(context).getString(PROPERTY_REG_ID, "");
	}

	static void setRegistrationId(Context context, String token) {
		prefs(context).edit().putString(PROPERTY_REG_ID, token).commit();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
