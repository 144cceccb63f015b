/* Stand-in for the Crashlytics crash-reporting SDK (not served by any registry): keeps what it is given. */
package com.crashlytics.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Crashlytics {
	/** Only the newest log messages are kept. */
	public static final int MAX_MESSAGES = 1000;

	/** Logged messages, oldest first. */
	public static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());
	/** Exceptions passed to logException, oldest first. */
	public static final List<Throwable> exceptions = Collections.synchronizedList(new ArrayList<Throwable>());

	public static void start(Context context) {
	}

	public static void log(String msg) {
		synchronized (messages) {
			messages.add(msg);
			while (messages.size() > MAX_MESSAGES) {
				messages.remove(0);
			}
		}
	}

	public static void logException(Throwable throwable) {
		exceptions.add(throwable);
	}
}
