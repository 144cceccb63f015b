package com.eltevik.save;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import bureau.BureauServer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app the way a user does, against the bureau server stand-in serving the sample data.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected static final Path SAMPLE = Paths.get("stubs/sample-data.json");
	protected BureauServer server;

	@Before
	public void startServer() {
		server = BureauServer.start(SAMPLE);
		// Process-wide state that outlives one test's application.
		Singleton.instance().setParserRunning(false);
		OpenHelperManager.setHelper(null);
	}

	/** Serves the sample data with each item of the named list passed through edit first. */
	protected void serveEdited(String list, Consumer<JsonObject> edit) throws IOException {
		JsonObject data = JsonParser.parseString(Files.readString(SAMPLE)).getAsJsonObject();
		for (JsonElement item : data.getAsJsonArray(list)) {
			edit.accept(item.getAsJsonObject());
		}
		Path edited = Files.createTempFile("data", ".json");
		Files.writeString(edited, data.toString());
		server.setDataFile(edited);
	}

	/** Idles the main looper until the condition holds; the sync runs on other threads. */
	protected static void waitFor(BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Launches MainActivity from the launcher intent and waits for the sync and the home screen. */
	protected MainActivity launch() {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.eltevik.save");
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		waitFor(() -> !Singleton.instance().isParserRunning() && shadowOf(main).peekNextStartedActivity() != null);
		return main;
	}

	/** Opens the screen that the activity started last, as Android would. */
	protected static <T extends Activity> T next(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	/** Taps the button and opens the screen that it started. */
	protected static <T extends Activity> T open(Activity from, int button, Class<T> screen) {
		from.findViewById(button).performClick();
		return next(from, screen);
	}

	protected HomeActivity home() {
		return next(launch(), HomeActivity.class);
	}

	/** Taps the view and returns the intent that the tap started. */
	protected static Intent tap(Activity activity, int viewId) {
		activity.findViewById(viewId).performClick();
		return shadowOf(activity).getNextStartedActivity();
	}
}
