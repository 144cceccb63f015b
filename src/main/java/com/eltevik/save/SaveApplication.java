/*
 * Sets up the process-wide application object. On creation it starts crash reporting, configures
 * the image loader with one placeholder drawable and an unbounded disk cache, and records the
 * first-run time. Until a successful report has been stored, it also posts an install report on a
 * background thread. The static getters and setters read and write one SharedPreferences file
 * through the static instance field, so they need onCreate to have assigned that field first. Each
 * setter commits synchronously and returns whether the write succeeded, and onUpdate deletes the
 * local database file.
 */
package com.eltevik.save;

import android.content.SharedPreferences;
import android.provider.Settings;

import com.crashlytics.android.Crashlytics;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.eltevik.save.util.BlitzApplication;
import com.eltevik.save.util.L;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class SaveApplication extends BlitzApplication {
	protected static final String TAG = SaveApplication.class.getName();
	protected static final String PREFS_FILENAME = "SAVE";
	/**
	 * Keys inside the PREFS_FILENAME file; each key is read and written with a single type, since
	 * SharedPreferences throws ClassCastException when a key is read as a type other than the one
	 * it was stored as.
	 */
	protected static final String PREF_NAME_TIME_FIRST_RAN = "timeFirstRan";
	protected static final String PREF_NAME_APPCIRCLE_REPORTED = "appCircleReported";
	protected static final String PREF_NAME_MAP_PERMISSION = "mapPermission";
	protected static final String PREF_NAME_TIMESTAMP = "updateTimestamp";
	protected static final String PREF_NAME_LAST_VISIBLE = "timeLastVisible";
	protected static final String PREF_NAME_LAST_UPDATED = "timeLastUpdated";
	protected static final String PREF_NAME_NOTIFICATION_PERMISSION = "notificationPermission";
	/**
	 * The static accessors dereference this without a null check, so calling any of them before
	 * onCreate assigns it throws NullPointerException.
	 */
	static SaveApplication instance;
	
	@Override
	public void onCreate() {
		// Runs before super.onCreate(), so failures later in this method and in the superclass
		// happen after crash reporting is active.
		Crashlytics.start(this);
		L.d(TAG, "onCreate()");
		
		super.onCreate();
		
		// Must be assigned before getTimeFirstRan and hasAppCircleReported below, which reach
		// preferences through it.
		SaveApplication.instance = this;

		// print app debugging info to the log
		L.i(TAG, "app debug mode? " + Util.isAppDebuggable(SaveApplication.instance));

		// One drawable stands in for loading, empty URI and failed loads alike; memory and disk
		// caching apply to every display call that doesn't pass its own options.
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.large_save_load_logo)
				.showImageForEmptyUri(R.drawable.large_save_load_logo)
				.showImageOnFail(R.drawable.large_save_load_logo)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.build();
		
		// UnlimitedDiscCache puts no size limit on this cache directory.
		File cacheDir = StorageUtils.getCacheDirectory(SaveApplication.instance);
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(SaveApplication.instance)
				.defaultDisplayImageOptions(defaultOptions)
				.writeDebugLogs()
				.discCache(new UnlimitedDiscCache(cacheDir))
				.build();
		
		// ImageLoader is a singleton that must be initialized before any display call; doing it in
		// the application object covers every activity.
		ImageLoader.getInstance().init(config);
		
		// save away the time the application was first ran
		if (SaveApplication.getTimeFirstRan() == 0) {
			// user opened app on this device for the first time
			long firstRan = System.currentTimeMillis();
			L.i(TAG, "App ran for the first time!");
			// A stored 0 means unset because getTimeFirstRan defaults to 0, so this runs once per
			// install unless the preference file is cleared, and it happens before the report
			// thread below reads the value.
			SaveApplication.setTimeFirstRan(firstRan);
		}

		// The flag only becomes true in postNewInstall after a 200 response, so a failed or
		// interrupted post is retried on the next process start.
		if (!SaveApplication.hasAppCircleReported()) {
			// runs on each launch until the install has been reported successfully
			Thread newInstall = new Thread(new Runnable() {
				@Override
				public void run() {
					// The blocking HTTP call runs off the main thread; Android rejects network
					// access on the main thread with NetworkOnMainThreadException on newer API
					// levels.
					SaveApplication.this.postNewInstall();
				}
			});
			
			newInstall.start();
		}
		else {
			L.d(TAG, "already reported app install, no need to do it again");
		}
	}

	/**
	 * Sends a form-encoded POST with the device ANDROID_ID, a fixed platform value and the
	 * first-run time as a decimal string of milliseconds; blocks until the response arrives.
	 */
	public void postNewInstall() {
		// get UDID and time first ran
		String udid = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
		// If no first-run time was stored this sends "0"; onCreate stores it before starting the
		// thread.
		String timeFirstRan = Long.toString(SaveApplication.getTimeFirstRan());
		L.d(TAG, "udid: " + udid + " timeFirstRan: " + timeFirstRan);

		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(SaveConstants.APPCIRCLE_URL);

		try {
			// Add your data
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair(SaveConstants.POST_KEY_UDID, udid));
			nameValuePairs.add(new BasicNameValuePair(SaveConstants.POST_KEY_PLATFORM, SaveConstants.POST_VALUE_PLATFORM));
			nameValuePairs.add(new BasicNameValuePair(SaveConstants.POST_KEY_TIME_FIRST_RAN, timeFirstRan));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);
			StatusLine status = response.getStatusLine();
			HttpEntity entity = response.getEntity();
			
			// Any status other than exactly 200, other 2xx codes included, leaves the flag false,
			// so the report is retried next launch.
			if (status.getStatusCode() == 200) {
				L.i(TAG, "post to AppCircle succeeded");
				// The flag is committed before the body is read, so an IOException while reading
				// the body still leaves the install counted as reported.
				SaveApplication.setAppCircleReported(true);
				String respStr = EntityUtils.toString(entity);
				L.i(TAG, "server response when posting to AppCircle: " + respStr);
			}
			else {
				String respStr = EntityUtils.toString(entity);
				L.e(TAG, "server error when posting to AppCircle: " + respStr);
			}
			// Releases the response stream; both branches have already read the body with
			// EntityUtils.toString.
			entity.consumeContent();
		} catch (ClientProtocolException e) {
			// Protocol and I/O failures are logged and reported but not rethrown, and the reported
			// flag stays false.
			L.reportException(e);
			L.e(TAG, "Error while trying to post request to AppCircle", e);
		} catch (IOException e) {
			L.reportException(e);
			L.e(TAG, "Error while trying to post request to AppCircle", e);
		}
	}

	public static boolean hasAppCircleReported() {
		// Mode 0 is Context.MODE_PRIVATE; every accessor opens this same file, so all keys live
		// together.
		SharedPreferences settings = SaveApplication.instance.getSharedPreferences(SaveApplication.PREFS_FILENAME, 0);

		// try to read the app circle reported flag, default to false
		return settings.getBoolean(SaveApplication.PREF_NAME_APPCIRCLE_REPORTED, false);
	}

	/**
	 * commit() writes synchronously and returns false if the write failed; every setter here
	 * passes that result back to the caller.
	 */
	public static boolean setAppCircleReported(boolean reported) {
		SharedPreferences settings = SaveApplication.instance.getSharedPreferences(SaveApplication.PREFS_FILENAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(SaveApplication.PREF_NAME_APPCIRCLE_REPORTED, reported);

		return editor.commit();
	}

	public static long getTimeFirstRan() {
		SharedPreferences settings = SaveApplication.instance.getSharedPreferences(SaveApplication.PREFS_FILENAME, 0);
		
		// try to read the time this application was first ran, default to 0
		return settings.getLong(SaveApplication.PREF_NAME_TIME_FIRST_RAN, 0);
	}

	public static boolean setTimeFirstRan(long time) {
		SharedPreferences settings = SaveApplication.instance.getSharedPreferences(SaveApplication.PREFS_FILENAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(SaveApplication.PREF_NAME_TIME_FIRST_RAN, time);

		return editor.commit();
	}
	
	/**
	 * Returns one of the CHOICE_ values, or CHOICE_UNSET when the user has never chosen.
	 */
	public static int getMapPermission() {
		SharedPreferences settings = SaveApplication.instance.getSharedPreferences(SaveApplication.PREFS_FILENAME, 0);
		
		return settings.getInt(SaveApplication.PREF_NAME_MAP_PERMISSION, SaveConstants.CHOICE_UNSET);
	}
	
	public static boolean setMapPermission(int value) {
		SharedPreferences settings = SaveApplication.instance.getSharedPreferences(SaveApplication.PREFS_FILENAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(SaveApplication.PREF_NAME_MAP_PERMISSION, value);
		
		return editor.commit();
	}
	
	/**
	 * Anything other than CHOICE_ALLOWED, CHOICE_UNSET included, becomes CHOICE_ALLOWED: 0 → 1, 1
	 * → 2, 2 → 1.
	 */
	public static boolean toggleMapPermission() {
		boolean success;
		if (SaveApplication.getMapPermission() == SaveConstants.CHOICE_ALLOWED) {
			L.d(TAG, "turning user location off");
			success = SaveApplication.setMapPermission(SaveConstants.CHOICE_DISALLOWED);
		}
		else {
			L.d(TAG, "turning user location on");
			success = SaveApplication.setMapPermission(SaveConstants.CHOICE_ALLOWED);
		}
		
		return success;
	}
	
	public static String getUpdateTimestamp() {
		SharedPreferences settings = SaveApplication.instance.getSharedPreferences(SaveApplication.PREFS_FILENAME, 0);
		
		// Null until a timestamp has been stored; the value is kept as an opaque string.
		return settings.getString(SaveApplication.PREF_NAME_TIMESTAMP, null);
	}
	
	public static boolean setUpdateTimestamp(String timestamp) {
		SharedPreferences settings = SaveApplication.instance.getSharedPreferences(SaveApplication.PREFS_FILENAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(SaveApplication.PREF_NAME_TIMESTAMP, timestamp);
		
		return editor.commit();
	}
	
	public static long getTimeLastVisible() {
		SharedPreferences settings = SaveApplication.instance.getSharedPreferences(SaveApplication.PREFS_FILENAME, 0);
		
		// try to read the time the application was last visible, default to 0
		return settings.getLong(SaveApplication.PREF_NAME_LAST_VISIBLE, 0);
	}
	
	public static boolean setTimeLastVisible(long time) {
		SharedPreferences settings = SaveApplication.instance.getSharedPreferences(SaveApplication.PREFS_FILENAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(SaveApplication.PREF_NAME_LAST_VISIBLE, time);

		return editor.commit();
	}
	
	public static long getTimeLastUpdated() {
		SharedPreferences settings = SaveApplication.instance.getSharedPreferences(SaveApplication.PREFS_FILENAME, 0);
		
		// try to read the time the application was last updated, default to 0
		return settings.getLong(SaveApplication.PREF_NAME_LAST_UPDATED, 0);
	}
	
	public static boolean setTimeLastUpdated(long time) {
		SharedPreferences settings = SaveApplication.instance.getSharedPreferences(SaveApplication.PREFS_FILENAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(SaveApplication.PREF_NAME_LAST_UPDATED, time);

		return editor.commit();
	}
	
	@Override
	public void onUpdate() {
		super.onUpdate();
		L.d(TAG, "onUpdate()");
		
		// clear the db
		File db = this.getDatabasePath(SaveConstants.DATABASE_NAME);
		// File.delete() returns false instead of throwing when the file is absent, and the result
		// is not checked.
		db.delete();
	}
}
