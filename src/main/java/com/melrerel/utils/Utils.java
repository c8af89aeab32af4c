package com.melrerel.utils;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.melrerel.MelrerelManager;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class Utils {
	
	
	final LogConfigurator logConfigurator = new LogConfigurator();
	private final static Logger log = Logger.getLogger(Utils.class);



	/**
	 * Setup logger to log all levels to logcat, without a file appender.
	 */
	public static void setupLogger() {
		// Configures logcat-only output at the ALL level; the instance field logConfigurator is
		// not used here.
		LogConfigurator logConfigurator = new LogConfigurator();
		logConfigurator.setUseFileAppender(false);
		logConfigurator.setUseLogCatAppender(true);
		logConfigurator.setRootLevel(Level.ALL);
		logConfigurator.configure();
	}
	
	/**
	 * Exceptions are logged only while MelrerelManager reports debug mode; otherwise they are
	 * dropped silently.
	 */
	public static void DebugException(Exception e){
		if(MelrerelManager.isDebug())
			log.debug(e);
	}
	
	public static void Log(String toLog){
		log.info(toLog);
	}

	/**
	 * Debug messages are skipped entirely unless debug mode is on, while info, warn and error
	 * always log.
	 */
	public static void Debug(String message){
		if(MelrerelManager.isDebug())
			log.debug(message);
	}
	
	public static void Error(String message){
		log.error(message);
	}
	
	public static void Warn(String message){
		log.warn(message);
	}
	
	/** A placeholder {{name}} in a push text. */
	private static final Pattern DYNAMIC_TEXT = Pattern.compile("\\{\\{(\\w+)\\}\\}");
	
	/**
	 * Replaces each {{name}} in a push text with the value stored on the device under that name
	 * (a custom field set by Melrerel.setCustomField); an unknown name is left as it is. Null
	 * stays null.
	 */
	public static String checkForDynamicText(String text){
		if (text == null || !text.contains("{{"))
			return text;
		SharedPreferences prefs = MelrerelManager.getSharedPreferences();
		if (prefs == null)
			return text;
		Map<String, ?> fields = prefs.getAll();
		Matcher matcher = DYNAMIC_TEXT.matcher(text);
		StringBuffer result = new StringBuffer();
		while (matcher.find()) {
			Object value = fields.get(matcher.group(1));
			matcher.appendReplacement(result, Matcher.quoteReplacement(
					value != null ? value.toString() : matcher.group()));
		}
		matcher.appendTail(result);
		return result.toString();
	}
	
	/**
	 * Downloads an image; null when it cannot be fetched or decoded.
	 */
	public static Bitmap getImageBitmap(String url){
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(MelrerelManager.getConnectionTimeout());
			connection.setReadTimeout(MelrerelManager.getConnectionTimeout());
			InputStream in = connection.getInputStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Error("getImageBitmap could not load " + url + " : " + e.toString());
			return null;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}
	
	public static Bitmap drawableToBitmap(Drawable drawable){
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null)
			return ((BitmapDrawable) drawable).getBitmap();
		int width = Math.max(1, drawable.getIntrinsicWidth());
		int height = Math.max(1, drawable.getIntrinsicHeight());
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}
	
	private static final Pattern IPV4 = Pattern.compile(
			"((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)(:\\d{1,5})?");
	
	/**
	 * True for an IPv4 address, with or without a :port (the stored api_link).
	 */
	public static boolean checkIPv4(String address){
		return address != null && IPV4.matcher(address).matches();
	}
	
	/**
	 * True for a whole or decimal number, optionally negative ("12", "-3", "1.5").
	 */
	public static boolean isNumeric(String str){
		return str != null && str.matches("-?\\d+(\\.\\d+)?");
	}
	
	public static void dismissNotification(int notificationId){
		Context context = MelrerelManager.getContext();
		if (context != null) {
			NotificationManager manager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.cancel(notificationId);
		}
	}
	
	/**
	 * Closes the notification panel. From Android 12 (targetSdk 31) the system refuses this
	 * broadcast with a SecurityException, which is only logged.
	 */
	public static void collpasePanel(Context context){
		try {
			context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		} catch (SecurityException e) {
			Warn("collpasePanel: " + e.getMessage());
		}
	}
	

}
