/*
 * Checks the data sync against the test server: a first load, an update applying edits and
 * removals, a failed load and its retry, offline start, the packaged database import and
 * version-driven deletion. loads() and lastLoad() read the server's request log, filtering on
 * "loaddata". Tests edit the served data, shift the kept update time or the network state, then
 * start activities and wait for the parser to stop before asserting.
 */
package com.eltevik.save;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.eltevik.save.data.DatabaseHelper;
import com.eltevik.save.data.Image;

import com.google.gson.JsonArray;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class SyncTest extends AppTest {

	@Test
	public void syncStoresTheServedDataThenAppliesWhatChangedSinceTheKeptTimestamp() throws Exception {
		// With the app marked debuggable, the database is also expected as save.db on external
		// storage.
		RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		DatabaseHelper db = launch().getHelper();
		// This load carries no dateTimeStamp.
		assertEquals("/api/mobileapplication/v2/loaddata", lastLoad());
		assertEquals(8, db.getPartnerDao().countOf());
		assertEquals(10, db.getDealDao().countOf());
		assertEquals(5, db.getLtoDao().countOf());
		assertEquals(3, db.getDealDao().queryForId(204).getImages().size());
		assertTrue(Util.categoryMatch(db.getLtoDao().queryForId(301).getCategories(), 10));
		String stamp = SaveApplication.getUpdateTimestamp();
		// The kept update timestamp matches the value in variable row 1.
		assertEquals(stamp, db.getVariableDao().queryForId(1).getValue());
		assertTrue(new File(Environment.getExternalStorageDirectory(), "save.db").exists());

		// a day later: deal 201 has changed and deal 203 is no longer active
		serveEdited("offers", o -> {
			if (o.get("id").getAsInt() == 201) {
				o.addProperty("name", "Stay three nights, get the fourth free");
				// Empty category and image arrays must remove the deal's existing rows, not leave
				// them.
				o.add("categories", new JsonArray());
				o.add("imageUrl", new JsonArray());
				o.addProperty("updated", "01-01-2099 00:00:00");
			} else if (o.get("id").getAsInt() == 203) {
				o.addProperty("active", false);
			}
		});
		// Moving the last update 25 hours back makes the next HomeActivity start a sync.
		SaveApplication.setTimeLastUpdated(System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
		Robolectric.buildActivity(HomeActivity.class).setup();
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("Loading the latest deals from the server...", shadowOf(progress).getMessage().toString());
		// The sync runs in the background; the progress dialog must close once the parser stops.
		waitFor(() -> !Singleton.instance().isParserRunning());
		assertFalse(progress.isShowing());

		// The update request sends the timestamp kept from the first load, URL-decoded here for
		// comparison.
		assertEquals("/api/mobileapplication/v2/loaddata?dateTimeStamp=" + stamp,
				URLDecoder.decode(lastLoad(), StandardCharsets.UTF_8));
		assertEquals("Stay three nights, get the fourth free", db.getDealDao().queryForId(201).getName());
		assertTrue(db.getCategoryDao().queryForEq("deal", 201).isEmpty());
		assertTrue(db.getImageDao().queryForEq("deal", 201).isEmpty());
		// The inactive deal 203 is deleted along with its images, taking the count from 10 to 9.
		assertNull(db.getDealDao().queryForId(203));
		List<Image> images = db.getImageDao().queryForEq("deal", 203);
		assertTrue(images.isEmpty());
		assertEquals(9, db.getDealDao().countOf());
	}

	@Test
	public void aFailedSyncClosesItsProgressAndTheNextResumeTriesAgain() {
		// A data file that does not exist makes the load fail.
		server.setDataFile(Paths.get("missing.json"));
		long loads = loads();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		Dialog progress = ShadowDialog.getLatestDialog();
		// Waits for exactly one more load and for the parser to stop, so the failure path has
		// ended.
		waitFor(() -> loads() == loads + 1 && !Singleton.instance().isParserRunning());
		assertFalse(progress.isShowing());

		server.setDataFile(SAMPLE);
		// Pause and resume retry the load; this time Home opens, two loads after the start.
		main.pause().resume();
		waitFor(() -> shadowOf(main.get()).peekNextStartedActivity() != null);
		assertEquals(loads + 2, loads());
		assertEquals(HomeActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void offlineShowsNoConnectionAndRequestsNothing() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network means offline; the start shows a dialog and sends no request.
		shadowOf(cm).setActiveNetworkInfo(null);
		long loads = loads();
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals("No connection", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals(loads, loads());
	}

	@Test
	public void firstStartImportsThePackagedDatabaseAndItsTimestamp() throws Exception {
		DatabaseHelper db = launch().getHelper();
		// Variable row 1 holds the packaged database's timestamp, which the first request sends.
		String packaged = db.getVariableDao().queryForId(1).getValue();
		assertEquals("/api/mobileapplication/v2/loaddata?dateTimeStamp=" + packaged,
				URLDecoder.decode(lastLoad(), StandardCharsets.UTF_8));
		assertEquals(8, db.getPartnerDao().countOf());
	}

	@Test
	public void aHigherVersionCodeDeletesTheDatabaseOnce() throws Exception {
		SaveApplication app = (SaveApplication) RuntimeEnvironment.getApplication();
		File db = app.getDatabasePath("save.db");
		db.getParentFile().mkdirs();
		assertTrue(db.createNewFile());
		SharedPreferences prefs = app.getSharedPreferences("blitz", 0);
		// A stored version of 0 is lower than the app's, so checkUpdate deletes the file and
		// stores 1.
		prefs.edit().putInt("appVersion", 0).commit();
		app.checkUpdate();
		assertFalse(db.exists());
		assertEquals(1, prefs.getInt("appVersion", 0));
		assertTrue(db.createNewFile());
		// With 1 stored, a second checkUpdate keeps the newly created file.
		app.checkUpdate();
		assertTrue(db.exists());
	}

	private long loads() {
		return server.requests().stream().filter(r -> r.contains("loaddata")).count();
	}

	private String lastLoad() {
		List<String> requests = server.requests();
		// Walks the log backwards to the newest load; the loop has no lower bound, so with no load
		// request get throws.
		for (int i = requests.size() - 1; ; i--) {
			if (requests.get(i).contains("loaddata")) {
				return requests.get(i);
			}
		}
	}
}
