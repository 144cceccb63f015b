/* Stand-in for the Flurry analytics SDK (not served by any registry): keeps what it is given. */
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlurryAgent {

	/** One logged event: its name and a copy of its parameters (null if none were given). */
	public static class Event {
		public final String name;
		public final Map<String, String> params;

		Event(String name, Map<String, String> params) {
			this.name = name;
			this.params = params;
		}
	}

	/** Logged events, oldest first. */
	public static final List<Event> events = Collections.synchronizedList(new ArrayList<Event>());
	public static int pageViews;
	/** Sessions started minus sessions ended. */
	public static int openSessions;

	public static synchronized void onPageView() {
		pageViews++;
	}

	public static void logEvent(String eventId, Map<String, String> parameters) {
		events.add(new Event(eventId, parameters == null ? null : new HashMap<String, String>(parameters)));
	}

	public static synchronized void onStartSession(Context context, String apiKey) {
		openSessions++;
	}

	public static synchronized void onEndSession(Context context) {
		openSessions--;
	}
}
