/*
 * Checks what the partner detail screen shows and which Intents its buttons start. detail()
 * reaches a partner by clicking its row in the search list, and text() reads a TextView as a
 * String. The first test covers a lodging partner's LTO block, its first deal, the map button and
 * the share link. The second covers an attraction's labels and a deal whose empty website falls
 * back to the partner's.
 */
package com.eltevik.save;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class PartnerDetailTest extends AppTest {

	/** Opens a partner's detail screen from the search list, where every offer leads to its partner. */
	PartnerDetailActivity detail(int partnerId) {
		HomeActivity home = home();
		SearchActivity search = open(home, R.id.searchButton, SearchActivity.class);
		// The loop has no upper bound and ends only on a match; an id absent from search.offers
		// runs past the end, and get throws IndexOutOfBoundsException.
		for (int i = 0; ; i++) {
			if (search.offers.get(i).getPartner().getId() == partnerId) {
				// The row view is built by the adapter, so clicking it runs the list's own click
				// handling; next then takes the detail screen it started.
				search.list.getAdapter().getView(i, null, search.list).performClick();
				return next(search, PartnerDetailActivity.class);
			}
		}
	}

	@Test
	public void lodgingPartnerShowsItsLtoBlockFirstDealAndReservation() {
		PartnerDetailActivity detail = detail(101);
		assertEquals("Alamo Plaza Grand Hotel", text(detail, R.id.partnerNameTv));
		assertEquals("204 Alamo Plaza, San Antonio, TX 78205", text(detail, R.id.partnerAddressTv));
		LinearLayout ltos = detail.findViewById(R.id.ltoLayoutContainer);
		// Partner 101 must produce exactly one LTO block.
		assertEquals(1, ltos.getChildCount());
		View block = ltos.getChildAt(0);
		assertEquals(View.VISIBLE, block.findViewById(R.id.ltoHeaderLayout).getVisibility());
		// For lodging, the block shows the rate and the reservation button and hides the website
		// and details buttons.
		assertEquals("$129/night", ((TextView) block.findViewById(R.id.ltoRateTv)).getText().toString());
		assertEquals(View.VISIBLE, block.findViewById(R.id.ltoReservationButton).getVisibility());
		assertEquals(View.GONE, block.findViewById(R.id.ltoWebsiteButton).getVisibility());
		assertEquals(View.GONE, block.findViewById(R.id.partnerDetailsButton).getVisibility());
		block.findViewById(R.id.ltoCouponButton).performClick();
		// The LTO coupon button carries the LTO's id, 301, and not the deal's.
		assertEquals(301, shadowOf(detail).getNextStartedActivity().getIntExtra("offerId", -1));

		assertEquals("Stay two nights, get the third night free", text(detail, R.id.dealName));
		assertEquals("Promotional code: ALAMO3RD", text(detail, R.id.dealPromoCodeTv));
		assertTrue(text(detail, R.id.dealDescription).startsWith("A restored 1890s hotel facing Alamo Plaza"));
		assertEquals(View.GONE, detail.findViewById(R.id.dealWebsiteButton).getVisibility());
		Intent reserve = tap(detail, R.id.dealReservationButton);
		assertEquals("http://tourism.example/partners/alamo-plaza-grand/offers", reserve.getDataString());
		Intent coupon = tap(detail, R.id.dealCouponButton);
		assertEquals(201, coupon.getIntExtra("offerId", -1));
		// The deal coupon carries its own id, 201, plus an offerType extra of 2.
		assertEquals(2, coupon.getIntExtra("offerType", -1));
		Intent map = tap(detail, R.id.partnerMapButton);
		assertEquals(PartnerMapActivity.class.getName(), map.getComponent().getClassName());
		assertEquals(101, map.getIntExtra("partnerId", -1));

		// the share link is the first LTO's
		detail.findViewById(R.id.shareButton).performClick();
		AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
		// Counting from the end picks the second-to-last chooser entry, whatever number of
		// installed apps are listed before it.
		shadowOf(chooser).clickOnItem(chooser.getListView().getCount() - 2);
		// %2F is the URL-encoded slash, so the link ends in ltos/301.
		assertTrue(shadowOf(detail).getNextStartedActivity().getDataString().endsWith("ltos%2F301"));
	}

	@Test
	public void attractionGetsItsLabelAndAnEmptyDealWebsiteFallsBackToThePartners() {
		PartnerDetailActivity attraction = detail(103);
		View block = ((LinearLayout) attraction.findViewById(R.id.ltoLayoutContainer)).getChildAt(0);
		// The attraction's LTO block hides the rate field.
		assertEquals(View.GONE, block.findViewById(R.id.ltoRateTv).getVisibility());
		assertEquals("Buy Tickets", text(attraction, R.id.dealWebsiteButton));
		assertEquals(View.GONE, attraction.findViewById(R.id.dealReservationButton).getVisibility());

		PartnerDetailActivity shop = detail(104);
		// Partner 104's deal has an empty website, so the button opens the partner's address
		// instead.
		assertEquals("http://mercadocrafts.example", tap(shop, R.id.dealWebsiteButton).getDataString());
	}

	/**
	 * The cast throws if id does not name a TextView.
	 */
	private static String text(PartnerDetailActivity detail, int id) {
		return ((TextView) detail.findViewById(id)).getText().toString();
	}
}
