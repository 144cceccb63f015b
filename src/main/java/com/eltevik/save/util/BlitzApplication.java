package com.eltevik.save.util;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Sub-class custom Application to manage global app data. 
 * Perform global startup operations here, such as checking for app updates.
 */

// Extending Application is useful for app-level concerns before launcher activity starts!
public class BlitzApplication extends Application
{
	public static final String TAG =  BlitzApplication.class.getSimpleName();
	
	public static final String PREFS_FILE_BLITZ = "blitz";
	public static final String PREF_APP_VERSION = "appVersion";
	
    public enum Phase {
    	DEVELOPMENT,
    	PRODUCTION
    }
    
    /**
     * Always throws ArithmeticException, because this is integer division by zero.
     */
    public void crashMe() {
        int i = 0/0;
    }
    
	@Override
	public void onCreate()
	{
		
		L.d(TAG,"onCreate()");
		super.onCreate();
		checkUpdate(); // Need to check for app updates at earliest larger-than-activity time
	}
	
	/**
	 * Called once after the app's version code has increased, before the new
	 * version code is saved.
	 */
	public void onUpdate() {
		// implement this to add your app update tasks
	}
	
	/**
	 * Runs onUpdate at most once per version increase. If onUpdate throws, confirmUpdate is
	 * skipped and the update runs again on the next start.
	 */
	public void checkUpdate() {
		L.d(TAG,"checkUpdate()");
		if (isUpdated()) {
			onUpdate();
			
			/*
			 *  Wait to save that you've updated until this update has finished, so 
			 *  an interrupted update is run again on the next start.
			 */
			confirmUpdate();
		}
	}
	
	public static int getVersionCode(Context context) {
	    PackageInfo pInfo = null;
		try {
			pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			// Looking up the app's own package is not expected to fail, so the checked exception
			// is rethrown unchecked.
			throw new RuntimeException(e);
		}
	    int versionCode = pInfo.versionCode;
	    L.d(TAG,"app version code is "+versionCode);
	    return versionCode;
	}
	
	public  boolean isUpdated() {
		
		boolean isUpdated = false;
		
		// A missing preference defaults to 0, so a fresh install with any versionCode above 0
		// counts as updated on its first start.
		int oldVersion = getSharedPreferences(PREFS_FILE_BLITZ, 0).getInt(PREF_APP_VERSION, 0);
		int newVersion = getVersionCode(this);
		
		// Only an increase counts. An equal or lower version returns false and leaves the stored
		// value unchanged.
		if (newVersion > oldVersion) {
			isUpdated = true;
		}
		if (isUpdated) {
			L.d(TAG, "app was version code " + oldVersion + " but now has a version code of " + newVersion);
		}
		else {
			L.d(TAG,"app has not been updated since version code " +  oldVersion);
		}
		return isUpdated;
	}

	public  void confirmUpdate() {
		
		boolean saved = false;
		int versionCode = getVersionCode(this);
		
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE_BLITZ, 0);
		
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt(PREF_APP_VERSION, versionCode);
		// commit() writes synchronously and reports success. On failure the old version stays
		// stored, so onUpdate runs again next start.
		saved = edit.commit();
		
		if (saved) {
			L.d(TAG,"app updated to version code "+versionCode);
		}
		else {
			L.w(TAG,"new app version code "+versionCode+" not successfully saved");
		}
	}

}
