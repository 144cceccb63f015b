/*
 * Opens the LTO list from the home screen and checks, row by row, which fields and buttons each
 * LTO shows and the date text with its fallbacks. It also checks the intents the buttons start,
 * that a reused row view is reset for another LTO, and that a failed query shows an error dialog
 * over an empty list. click taps a view inside a row and returns the intent that the activity
 * started.
 */
package com.eltevik.save;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class LtoTest extends AppTest {

	@Test
	public void rowsShowLodgingOnlyFieldsDateFallbacksAndTheirButtons() {
		HomeActivity home = home();
		LtoActivity lto = open(home, R.id.ltoHomeButton, LtoActivity.class);
		ListView list = lto.findViewById(R.id.lto_list);
		// Five LTOs are listed from the stored data.
		assertEquals(5, list.getAdapter().getCount());

		// 301: lodging with a booking URL
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Alamo Plaza Grand Hotel", text(row, R.id.partnerNameTv));
		assertEquals("204 Alamo Plaza, San Antonio, TX 78205", text(row, R.id.partnerAddressTv));
		assertEquals("$129/night", text(row, R.id.ltoRateTv));
		assertTrue(text(row, R.id.ltoPromoCodeTv).startsWith("Promotional code: "));
		assertEquals("Travel dates: 06-01-2026 - 08-31-2026", text(row, R.id.travelDatesTv));
		assertEquals("Book by: 07-31-2026", text(row, R.id.bookDateTv));
		// This lodging row with a booking URL shows the reservation button and hides the website
		// button. Row 1 checks the opposite case.
		assertVisible(row, View.VISIBLE, R.id.ltoRateTv, R.id.ltoReservationButton, R.id.ltoCouponButton);
		assertVisible(row, View.GONE, R.id.ltoWebsiteButton);
		// The reservation intent carries the booking URL, with its promo code, as its data.
		assertEquals("http://tourism.example/book/alamo-plaza-grand?promo=FIESTA129",
				click(lto, row, R.id.ltoReservationButton).getDataString());
		Intent map = click(lto, row, R.id.partnerMapButton);
		assertEquals(PartnerMapActivity.class.getName(), map.getComponent().getClassName());
		assertEquals(101, map.getIntExtra("partnerId", -1));
		Intent coupon = click(lto, row, R.id.ltoCouponButton);
		assertEquals(CouponActivity.class.getName(), coupon.getComponent().getClassName());
		assertEquals(301, coupon.getIntExtra("offerId", -1));
		// The coupon screen is told which offer and which kind to show. This row sends its own id,
		// 301, and the type value checked here.
		assertEquals(1, coupon.getIntExtra("offerType", -1));
		assertEquals(101, click(lto, row, R.id.partnerDetailsButton).getIntExtra("partnerId", -1));
		// Sharing shows a dialog instead of starting a screen, so the test checks the latest
		// dialog rather than an intent.
		row.findViewById(R.id.shareButton).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		// 302: lodging without a booking URL, missing dates fall back
		row = list.getAdapter().getView(1, null, list);
		assertVisible(row, View.GONE, R.id.ltoReservationButton);
		assertVisible(row, View.VISIBLE, R.id.ltoRateTv, R.id.ltoWebsiteButton);
		// A missing start date reads "Now" and a missing book-by date reads "Ongoing".
		assertEquals("Travel dates: Now - 09-30-2026", text(row, R.id.travelDatesTv));
		assertEquals("Book by: Ongoing", text(row, R.id.bookDateTv));
		assertEquals("http://www.riverwalkcasita.example", click(lto, row, R.id.ltoWebsiteButton).getDataString());

		// 303: a restaurant without an image has no rate, reservation or coupon
		row = list.getAdapter().getView(2, null, list);
		assertVisible(row, View.GONE, R.id.ltoRateTv, R.id.ltoReservationButton, R.id.ltoCouponButton);
		// A missing end date also falls back to "Ongoing".
		assertEquals("Travel dates: 07-01-2026 - Ongoing", text(row, R.id.travelDatesTv));

		// a row view reused for another LTO shows what that LTO has
		row = list.getAdapter().getView(0, row, list);
		assertVisible(row, View.VISIBLE, R.id.ltoRateTv, R.id.ltoReservationButton, R.id.ltoCouponButton);
		row = list.getAdapter().getView(1, row, list);
		assertVisible(row, View.VISIBLE, R.id.ltoWebsiteButton);

		// a query that fails shows the database error over an empty list
		lto.getHelper().getWritableDatabase().execSQL("DROP TABLE lto");
		lto = open(home, R.id.ltoHomeButton, LtoActivity.class);
		assertEquals("Database error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals(0, ((ListView) lto.findViewById(R.id.lto_list)).getAdapter().getCount());
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static void assertVisible(View row, int visibility, int... ids) {
		for (int id : ids) {
			// The resource entry name is the assertion message, so a failure names the view.
			assertEquals(row.getResources().getResourceEntryName(id), visibility, row.findViewById(id).getVisibility());
		}
	}

	private static Intent click(LtoActivity lto, View row, int id) {
		row.findViewById(id).performClick();
		return shadowOf(lto).getNextStartedActivity();
	}
}
