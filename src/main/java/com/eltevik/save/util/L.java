package com.eltevik.save.util;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Logging class similar to <code>android.util.Log</code> but slimmed down
 */

public class L 
{
	protected static final String TAG = L.class.getSimpleName();
	
	// e.g. "V" for Log.VERBOSE
	public static String priorityString(int priority) {
		// A priority outside VERBOSE..ERROR, such as Log.ASSERT, yields the empty string.
		String level = "";
		switch (priority) {
			case Log.VERBOSE:
				level = "V";
				break;
			case Log.DEBUG:
				level = "D";
				break;
			case Log.INFO:
				level = "I";
				break;
			case Log.WARN:
				level = "W";
				break;
			case Log.ERROR:
				level = "E";
				break;	
		}
		return level;
	}
	
	/**
	 * Send a Crashlytics log message with level and tag info
	 * @param priority
	 * @param tag
	 * @param msg
	 */
	protected static void logCrashlytics(int priority, String tag, String msg) {
		logCrashlytics(priority,tag,msg,null);
	}
	
	/**
	 * Send a Crashlytics log message with level and tag info, and any 
	 * related exception stack trace portions. 
	 * @param priority
	 * @param tag
	 * @param msg
	 * @param tr
	 */
	protected static void logCrashlytics(int priority, String tag, String msg, Throwable tr) {
		// ERROR, tag "FileUtils", msg "x" gives "[E] tag:FileUtils msg:x". A throwable's stack
		// trace is appended after a newline.
		msg = "[" + priorityString(priority) + "] tag:" + tag + " msg:" + msg;
		if (tr != null) {
			msg += "\n" + getStackTrace(tr);
		}
		Crashlytics.log(msg);
	}
	
	/**
	 * Send a message and optional exception to the Crashlytics log and to logcat
	 * @param priority
	 * @param tag
	 * @param msg
	 * @param tr
	 */
	protected static void log(int priority, String tag, String msg, Throwable tr) {
		
		// Every call reaches Crashlytics first, at every level including verbose and debug. Logcat
		// receives the unprefixed message.
		logCrashlytics(priority,tag,msg,tr);
		
		// A priority outside VERBOSE..ERROR is sent to Crashlytics only and never reaches logcat.
		switch(priority) {
			case Log.VERBOSE:
				Log.v(tag, msg, tr);
				break;
			case Log.DEBUG:
				Log.d(tag, msg, tr);
				break;
			case Log.INFO:
				Log.i(tag, msg, tr);
				break;
			case Log.WARN:
				Log.w(tag, msg, tr);
				break;
			case Log.ERROR:
				Log.e(tag, msg, tr);
				break;
		}
	}
	
	/**
	 * Send a message to the Crashlytics log and to logcat
	 * @param priority
	 * @param tag
	 * @param msg
	 */
	protected static void log(int priority, String tag, String msg) {
		log(priority,tag,msg,null);
	}
	
	public static void e(String tag, String msg) {
		log(Log.ERROR,tag,msg);
	}
	
	public static void e(String tag, String msg, Throwable tr) {
		log(Log.ERROR,tag,msg,tr);
	}
	
	public static void w(String tag, String msg) {
		log(Log.WARN,tag,msg);
	}
	
	public static void w(String tag, String msg, Throwable tr) {
		log(Log.WARN,tag,msg,tr);
	}
	
	public static void i(String tag, String msg) {
		log(Log.INFO,tag,msg);
	}
	
	public static void i(String tag, String msg, Throwable tr) {
		log(Log.INFO,tag,msg,tr);
	}
	
	public static void d(String tag, String msg) {
		log(Log.DEBUG,tag,msg);
	}
	
	public static void d(String tag, String msg, Throwable tr) {
		log(Log.DEBUG,tag,msg,tr);
	}
	
	public static void v(String tag, String msg) {
		log(Log.VERBOSE,tag,msg);
	}
	
	public static void v(String tag, String msg, Throwable tr) {
		log(Log.VERBOSE,tag,msg,tr);
	}

	/**
	 * Returns "" for null; otherwise the full printStackTrace text, including causes.
	 */
	public static String getStackTrace(Throwable throwable) {
	     String result = "";
	     if (throwable == null) {
	    	 return result;
	     }
	     StringWriter writer = new StringWriter();
	     PrintWriter printWriter = new PrintWriter(writer);
	     throwable.printStackTrace(printWriter);
	     result = writer.toString();     
	     return result;
	  }

	/**
	 * Records a non-fatal exception, whereas logCrashlytics only adds log text.
	 */
	public static void reportException(Throwable t) {
		Crashlytics.logException(t);
	}	
}
