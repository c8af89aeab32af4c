package com.melrerel.utils;

import com.melrerel.MelrerelManager;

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
	

}
