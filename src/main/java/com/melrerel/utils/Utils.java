/*
 * Thin static wrappers over one log4j logger. setupLogger sends output to Logcat only, with no
 * file, and lets every level through; debug messages and exceptions are written only when
 * MelrerelManager reports debug mode, while info, warnings and errors are always written.
 */
package com.melrerel.utils;

import com.melrerel.MelrerelManager;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class Utils
{
	private static final Logger log = Logger.getLogger(Utils.class);
	
	final LogConfigurator logConfigurator = new LogConfigurator();
	

	
	public static void setupLogger()
	{
		final LogConfigurator logConfigurator = new LogConfigurator();
		
		logConfigurator.setUseFileAppender(false);
		logConfigurator.setUseLogCatAppender(true);
		logConfigurator.setRootLevel(Level.ALL);
		logConfigurator.configure();
	}

	/**
	 * The exception is passed as the message object, so log4j prints its toString and not a stack
	 * trace.
	 */
	public static void DebugException(Exception e) {
		if(MelrerelManager.isDebug()) {
			log.debug(e);
		}
	}
	
	public static void Log(String msg) {
		log.info(msg);
	}
	
	public static void Debug(String msg) {
		if(MelrerelManager.isDebug()) {
			log.debug(msg);
		}
	}

	public static void Error(String msg) {
		log.error(msg);
	}

	public static void Warn(String msg) {
		log.warn(msg);
	}
}
