/*
 * Checks the search screen end to end. With partner 105's image removed from the served data, it
 * lists all offers merged, then runs queries from the button and from the keyboard action, opens a
 * result and forces a query failure. Each query replaces the adapter's contents, so every check
 * reads the list's current adapter.
 */
package com.eltevik.save;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonNull;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class SearchTest extends AppTest {

	@Test
	public void listsAllOffersMergedThenWhatTheTypedTextMatches() throws Exception {
		// the cantina has no image
		serveEdited("partners", p -> {
			if (p.get("id").getAsInt() == 105) {
				p.add("imageUrl", JsonNull.INSTANCE);
				p.addProperty("updated", "01-01-2099 00:00:00");
			}
		});
		HomeActivity home = home();
		SearchActivity search = open(home, R.id.searchButton, SearchActivity.class);
		ListView list = search.findViewById(R.id.searchLv);
		// The full list before any query, compared as offer ids in display order.
		assertEquals(Arrays.asList(301, 201, 302, 303, 304, 203, 206, 210, 208, 207, 205, 204, 211, 305, 209),
				CategoryTest.ids(list.getAdapter()));
		// a row view that hid the cantina's missing image shows the next partner's image again
		View row = list.getAdapter().getView(3, null, list);
		// Row 3 (offer 303) is the cantina's offer, so its image view is hidden.
		assertEquals(View.INVISIBLE, row.findViewById(R.id.offerImageIv).getVisibility());
		// Passing the old row as convertView reuses it for row 0, which must make the image
		// visible again.
		row = list.getAdapter().getView(0, row, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.offerImageIv).getVisibility());

		EditText box = search.findViewById(R.id.searchBox);
		box.setText("cantina");
		search.findViewById(R.id.runSearchButton).performClick();
		assertEquals(Arrays.asList(303, 206, 210), CategoryTest.ids(list.getAdapter()));

		// the keyboard's search action; a partner's description matches too
		box.setText("zip line");
		// The keyboard's search action runs the query without the button.
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(Arrays.asList(304, 204, 211), CategoryTest.ids(list.getAdapter()));

		// The third "zip line" result belongs to partner 103, whose detail screen it opens.
		list.getAdapter().getView(2, null, list).performClick();
		Intent detail = shadowOf(search).getNextStartedActivity();
		assertEquals(PartnerDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(103, detail.getIntExtra("partnerId", -1));

		// a query that fails shows the database error
		search.getHelper().getWritableDatabase().execSQL("DROP TABLE lto");
		search.findViewById(R.id.runSearchButton).performClick();
		assertEquals("Database error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}
}
