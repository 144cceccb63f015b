package com.eltevik.save;

import android.content.pm.ApplicationInfo;
import android.os.Environment;

import com.eltevik.save.data.DatabaseHelper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command, the host's part: starts the app from its launcher intent against the
 * bureau server stand-in and prints each screen reached and the rows stored. With
 * -Dexport=FILE it runs as a debuggable build and copies the database that the app exports there.
 */
public class AppStart extends AppTest {

	@Test
	public void start() throws Exception {
		String export = System.getProperty("export");
		if (export != null) {
			RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		}
		MainActivity main = launch();
		System.out.println("screen: " + main.getLocalClassName());
		HomeActivity home = next(main, HomeActivity.class);
		System.out.println("screen: " + home.getLocalClassName());
		DatabaseHelper helper = home.getHelper();
		System.out.println("stored: " + helper.getPartnerDao().countOf() + " partners, "
				+ helper.getDealDao().countOf() + " deals, " + helper.getLtoDao().countOf() + " LTOs, "
				+ helper.getCategoryDao().countOf() + " categories, " + helper.getImageDao().countOf() + " images");
		if (export != null) {
			Files.copy(new File(Environment.getExternalStorageDirectory(), "save.db").toPath(), Paths.get(export),
					StandardCopyOption.REPLACE_EXISTING);
			System.out.println("exported: " + export);
		}
	}
}
