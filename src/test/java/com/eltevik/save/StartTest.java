/*
 * Checks the start screen: the splash is shown, the image loader is ready, Home opens and the
 * start activity finishes. The install is reported to the test server once, and running the
 * application's onCreate again adds no second report.
 */
package com.eltevik.save;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTest {

	@Test
	public void startReportsTheInstallOnceAndOpensHome() throws Exception {
		MainActivity main = launch();
		assertTrue(main.findViewById(R.id.splashScreen) != null);
		assertTrue(ImageLoader.getInstance().isInited());
		next(main, HomeActivity.class);
		assertTrue(main.isFinishing());
		// Reporting finishes asynchronously, so the test waits for its flag before counting.
		waitFor(SaveApplication::hasAppCircleReported);
		String firstRan = Long.toString(SaveApplication.getTimeFirstRan());
		assertEquals(1, installsAt(firstRan));

		// a later start of the process does not report again
		((SaveApplication) RuntimeEnvironment.getApplication()).onCreate();
		// The pause gives any repeat report time to reach the server before the recount.
		Thread.sleep(300);
		assertEquals(1, installsAt(firstRan));
	}

	private long installsAt(String firstRan) {
		// An install counts only if its installTime equals the first-run time and its
		// phoneIdPrefix is "AND".
		return server.installs().stream().filter(i -> firstRan.equals(i.get("installTime"))
				&& "AND".equals(i.get("phoneIdPrefix"))).count();
	}
}
