/*
 * Base activity that gets its DatabaseHelper from OrmLiteBaseActivity and forwards each lifecycle
 * callback, after calling super, to a per-activity Util. Dialog creation by id goes to Util, and
 * search requests go to Util while returning false.
 */
package com.eltevik.save;

import android.app.Dialog;
import android.os.Bundle;

import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.eltevik.save.data.DatabaseHelper;

public class SaveBaseActivity extends OrmLiteBaseActivity<DatabaseHelper> implements DatabaseUser {
	public static final String TAG = SaveBaseActivity.class.getName();
	protected SaveBaseActivity instance;
	protected Util util;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.instance = this;
		// Created here because onStart, onResume, onPause and onStop all use it, and Android calls
		// them only after onCreate.
		this.util = new Util(this);
		this.util.activityCreate();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		this.util.activityPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		this.util.activityResume();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		this.util.activityStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		this.util.activityStop();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		return this.util.createDialog(id);
	}
	
	@Override
	public boolean onSearchRequested() {
		this.util.activitySearchRequested();
		return false;
	}
}
