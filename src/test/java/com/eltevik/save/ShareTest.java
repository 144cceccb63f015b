/*
 * Checks the share chooser on the first LTO: its entries, and the Intent, clipboard text or web
 * link each entry produces. Three fake send apps are registered before Home opens; lto then holds
 * the LTO screen that choose, sent and labels all read. choose opens a fresh chooser on every
 * call, and sent idles the main looper before taking the started activity. A chooser built
 * directly then checks the hidden-Facebook mode.
 */
package com.eltevik.save;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.eltevik.save.util.SocialShareChooser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ShareTest extends AppTest {
	/**
	 * The message and link the first LTO is expected to share.
	 */
	static final String MESSAGE = "Check out this deal I found with the SAVE app!";
	static final String LINK = "http://tourism.example/ltos/301";

	/**
	 * Set by the test before choose, sent or labels are called, since all three read it.
	 */
	LtoActivity lto;

	@Test
	public void chooserListsSendAppsAndOwnEntriesAndEachSendsAsTheCodeSays() {
		// Each row is package, activity class and label of a fake app answering ACTION_SEND
		// text/plain.
		for (String[] app : new String[][] { { "com.example.mail", "com.example.mail.Compose", "Mail" },
				{ "com.twitter.android", "com.twitter.android.PostActivity", "Twitter" },
				{ "com.facebook.katana", "com.facebook.katana.ShareLinkActivity", "Facebook" } }) {
			ResolveInfo info = new ResolveInfo();
			info.activityInfo = new ActivityInfo();
			info.activityInfo.packageName = app[0];
			info.activityInfo.name = app[1];
			info.activityInfo.applicationInfo = new ApplicationInfo();
			info.activityInfo.applicationInfo.packageName = app[0];
			info.nonLocalizedLabel = app[2];
			shadowOf(context().getPackageManager())
					.addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
		}
		HomeActivity home = home();
		lto = open(home, R.id.ltoHomeButton, LtoActivity.class);

		// Twitter and Facebook are listed first although Mail was registered first, followed by
		// the two web entries and the clipboard entry.
		assertEquals(Arrays.asList("Twitter", "Facebook", "Mail", "Facebook (web)", "Twitter (web)", "Copy to clipboard"),
				labels(choose(-1).getListView().getAdapter()));

		// Entry 2 is Mail; it receives the message and link joined by a space.
		choose(2);
		Intent mail = sent();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("com.example.mail.Compose", mail.getComponent().getClassName());
		assertEquals(MESSAGE + " " + LINK, mail.getStringExtra(Intent.EXTRA_TEXT));
		choose(0);
		assertEquals(MESSAGE + " " + LINK, sent().getStringExtra(Intent.EXTRA_TEXT));

		// Facebook gets only the link, after a notice that the message is on the clipboard
		choose(1);
		// Facebook puts the message on the clipboard and shows a notice; its neutral button
		// continues to the share.
		assertEquals(MESSAGE, clipboard());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		assertEquals(LINK, sent().getStringExtra(Intent.EXTRA_TEXT));
		// Entry 3, Facebook (web), shares only the encoded link through the sharer URL.
		choose(3);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		assertEquals("https://m.facebook.com/sharer.php?u=http%3A%2F%2Ftourism.example%2Fltos%2F301",
				sent().getDataString());

		choose(4);
		// Twitter's web intent carries message and link form-encoded: spaces as "+", "!" as %21,
		// "/" as %2F.
		assertEquals("https://twitter.com/intent/tweet?text=Check+out+this+deal+I+found+with+the+SAVE+app%21+"
				+ "http%3A%2F%2Ftourism.example%2Fltos%2F301", sent().getDataString());

		// Clearing the clipboard first shows that entry 5 is what writes the message.
		context().getSystemService(ClipboardManager.class).setText("");
		choose(5);
		assertEquals(MESSAGE, clipboard());

		// with Facebook hidden, neither Facebook entry is offered
		SocialShareChooser chooser = new SocialShareChooser(lto);
		chooser.setFacebookMode(SocialShareChooser.MODE_HIDE);
		// labels takes a ListAdapter, so the chooser itself is read as one; both Facebook entries
		// disappear.
		assertEquals(Arrays.asList("Twitter", "Mail", "Twitter (web)", "Copy to clipboard"), labels(chooser));
	}

	private static Context context() {
		return org.robolectric.RuntimeEnvironment.getApplication();
	}

	/** Opens the chooser from the first LTO's share button and picks the entry (none when -1). */
	private AlertDialog choose(int entry) {
		ListView list = lto.findViewById(R.id.lto_list);
		list.getAdapter().getView(0, null, list).findViewById(R.id.shareButton).performClick();
		AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
		if (entry >= 0) {
			shadowOf(chooser).clickOnItem(entry);
		}
		return chooser;
	}

	private Intent sent() {
		// Idling the main looper runs work posted by the click before the started activity is
		// read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return shadowOf(lto).getNextStartedActivity();
	}

	private static String clipboard() {
		return context().getSystemService(ClipboardManager.class).getText().toString();
	}

	private List<String> labels(ListAdapter adapter) {
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Rows are built with a new ListView on the LTO screen as parent.
			View row = adapter.getView(i, null, new ListView(lto));
			labels.add(((TextView) row.findViewById(android.R.id.title)).getText().toString());
		}
		return labels;
	}
}
