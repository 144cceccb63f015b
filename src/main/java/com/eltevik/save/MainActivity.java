/*
 * Splash screen that starts crash reporting, registers itself with util as the completion listener
 * and, on non-debuggable builds, copies the packaged save.db into place when no database file
 * exists yet. It calls onComplete at once when auto-download is off or the data needs no refresh;
 * otherwise it stays up until the registered listener fires.
 */
package com.eltevik.save;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;
import com.eltevik.save.util.L;

import java.io.File;

public class MainActivity extends SaveBaseActivity implements
		Util.OnCompleteListener {

	public static String TAG = MainActivity.class.toString();

	protected MainActivity instance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		L.d(TAG, "onCreate()");

		setContentView(R.layout.loading);
		super.onCreate(savedInstanceState);

		Crashlytics.start(this);
		
		instance = this;
		util.setOnCompleteListener(this);

		if (util.isLargeScreen()) {
			ImageView splashScreen = (ImageView) findViewById(R.id.splashScreen);
			splashScreen.setImageDrawable(getResources().getDrawable(R.drawable.large_loadingscreen));			
		}

		if (!util.isAppDebuggable()) {
			File file = getDatabasePath("save.db");
			if (!file.exists()) {
				L.e(TAG, "importing database file");
				util.importPackagedDatabase("save.db");
			}
		}

		if (!util.isAutoDownload() || !util.dataNeedsRefreshing()) {
			onComplete();
		}
	}

	@Override
	public void onComplete() {
		L.d(TAG, "onComplete()");
		Intent intent = new Intent(instance, HomeActivity.class);
		startActivity(intent);
		// finish removes the splash, so Back from HomeActivity does not return to it.
		finish();
	}
}
