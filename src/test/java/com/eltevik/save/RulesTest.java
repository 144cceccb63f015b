/*
 * Checks the app's ordering, merging, text, refresh, location and permission rules through small
 * direct calls. The static builders partner, deal and lto create bare data objects carrying only
 * the fields a rule reads. names() flattens offers to partner names so merged lists can be
 * compared as strings. The last test builds a MapViewActivity and steps the map permission through
 * its states.
 */
package com.eltevik.save;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.location.Location;

import com.eltevik.save.data.Deal;
import com.eltevik.save.data.HotelComparator;
import com.eltevik.save.data.Lto;
import com.eltevik.save.data.Offer;
import com.eltevik.save.data.OfferComparator;
import com.eltevik.save.data.Partner;
import com.eltevik.save.util.LocationUtil;
import com.eltevik.save.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class RulesTest extends AppTest {

	private static Partner partner(String name, Integer displayOrder, Integer rooms) {
		Partner partner = new Partner();
		partner.setName(name);
		partner.setDisplayOrder(displayOrder);
		partner.setNumberOfRooms(rooms);
		return partner;
	}

	private static Deal deal(Partner partner) {
		Deal deal = new Deal();
		deal.setPartner(partner);
		return deal;
	}

	private static Lto lto(Partner partner) {
		Lto lto = new Lto();
		lto.setPartner(partner);
		return lto;
	}

	private static List<String> names(List<? extends Offer> offers) {
		List<String> names = new ArrayList<String>();
		for (Offer offer : offers) {
			// An Lto is marked with a trailing "*", e.g. an Lto of partner "C" becomes "C*" while
			// its Deal stays "C".
			names.add(offer.getPartner().getName() + (offer instanceof Lto ? "*" : ""));
		}
		return names;
	}

	@Test
	public void offersSortByDisplayOrderThenNameAndHotelsByRoomsDescending() {
		List<Deal> deals = new ArrayList<Deal>(Arrays.asList(deal(partner("D", null, null)), deal(partner("B", 2, null)),
				deal(partner("Z", 1, null)), deal(partner("C", null, null)), deal(partner("A", 1, null))));
		Collections.sort(deals, new OfferComparator());
		// The display order 1 entries come first, sorted by name (A before Z), then 2 (B), then
		// those without a display order by name (C, D).
		assertEquals(Arrays.asList("A", "Z", "B", "C", "D"), names(deals));

		deals = new ArrayList<Deal>(Arrays.asList(deal(partner("small", null, 50)), deal(partner("none", null, null)),
				deal(partner("big", null, 200))));
		Collections.sort(deals, new HotelComparator());
		// Rooms sort descending (200 before 50) and a partner with no room count goes last.
		assertEquals(Arrays.asList("big", "small", "none"), names(deals));
	}

	@Test
	public void searchMergePutsEachLtoBeforeTheDealsOfItsPartnerOrLater() {
		// The activity is constructed directly and not launched, so only combineInOrder and the
		// offers field are used. offers gets a fresh list before each call, which combineInOrder
		// fills.
		SearchActivity search = new SearchActivity();
		search.offers = new ArrayList<Offer>();
		search.combineInOrder(new ArrayList<Lto>(Arrays.asList(lto(partner("C", null, null)), lto(partner("A", null, null)))),
				new ArrayList<Deal>(Arrays.asList(deal(partner("C", null, null)), deal(partner("B", null, null)))));
		// From LTOs C, A and deals C, B the result is A*, B, C*, C: ordered by partner name, with
		// an LTO placed before a deal of the same partner.
		assertEquals(Arrays.asList("A*", "B", "C*", "C"), names(search.offers));

		// LTOs after the last deal still come
		search.offers = new ArrayList<Offer>();
		search.combineInOrder(new ArrayList<Lto>(Arrays.asList(lto(partner("Y", null, null)))),
				new ArrayList<Deal>(Arrays.asList(deal(partner("B", null, null)))));
		// An LTO whose partner sorts after the last deal (Y after B) is still appended.
		assertEquals(Arrays.asList("B", "Y*"), names(search.offers));
	}

	@Test
	public void likeTextIsEscapedAndWrappedInWildcards() {
		assertEquals("%zip line%", StringUtils.escapeForLikeStatements("zip line"));
		// A single quote is doubled for the SQL literal: o'k becomes o''k.
		assertEquals("%o''k%", StringUtils.escapeForLikeStatements("o'k"));
		// Empty input still gets both wildcards.
		assertEquals("%%", StringUtils.escapeForLikeStatements(""));
	}

	@Test
	public void websitesGetOneHttpPrefix() {
		// A bare Activity serves as the launch context. Each case reads and removes the next
		// started activity, so the cases do not see each other's Intents.
		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		Partner partner = partner("P", null, null);
		String[][] cases = { { "example.com", "http://example.com" }, { "https://example.com", "https://example.com" },
				{ "http://http://example.com", "http://example.com" } };
		for (String[] c : cases) {
			Util.launchWebsite(c[0], partner, "Deal", activity);
			assertEquals(c[1], shadowOf(activity).getNextStartedActivity().getDataString());
		}
	}

	@Test
	public void dataIsRefreshedOnceADayUnlessTheKeptTimestampIsAheadOrAParserRuns() {
		Util util = new Util(Robolectric.buildActivity(HomeActivity.class).create().get());
		// With no update recorded, a refresh is needed.
		assertTrue(util.dataNeedsRefreshing());
		// 60 * 60 * 1000L is 3,600,000 ms, one hour ago, which is inside the day; the L keeps the
		// product in long.
		SaveApplication.setTimeLastUpdated(System.currentTimeMillis() - 60 * 60 * 1000L);
		assertFalse(util.dataNeedsRefreshing());
		// 25 hours is 90,000,000 ms, past a day, so a refresh is needed again.
		SaveApplication.setTimeLastUpdated(System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
		assertTrue(util.dataNeedsRefreshing());
		// While a parser runs, no refresh is requested, even though the last update is stale.
		Singleton.instance().setParserRunning(true);
		assertFalse(util.dataNeedsRefreshing());
		Singleton.instance().setParserRunning(false);
		// A kept timestamp ahead of now suppresses refresh; an unparsable one does not.
		SaveApplication.setUpdateTimestamp("01-01-2099 00:00:00");
		assertFalse(util.dataNeedsRefreshing());
		SaveApplication.setUpdateTimestamp("not a date");
		assertTrue(util.dataNeedsRefreshing());
	}

	@Test
	public void newerOrMoreAccurateFixesAreBetter() {
		// The reference is a gps fix with accuracy 50 at the base time. Later fixes differ by
		// provider, a time offset in ms and accuracy: three minutes newer wins even at accuracy
		// 500, and three minutes older loses even at accuracy 1.
		Location current = fix("gps", 0, 50);
		assertTrue(LocationUtil.isBetterLocation(current, null));
		assertTrue(LocationUtil.isBetterLocation(fix("network", 3 * 60 * 1000, 500), current));
		assertFalse(LocationUtil.isBetterLocation(fix("gps", -3 * 60 * 1000, 1), current));
		// Within the short window a more accurate older fix wins (10 vs 50), and a newer fix of
		// equal accuracy wins.
		assertTrue(LocationUtil.isBetterLocation(fix("network", -1000, 10), current));
		assertTrue(LocationUtil.isBetterLocation(fix("network", 1000, 50), current));
		// A newer, less accurate fix (200) wins only from the same provider; at 300 even gps
		// loses, and an older fix of equal accuracy loses.
		assertTrue(LocationUtil.isBetterLocation(fix("gps", 1000, 200), current));
		assertFalse(LocationUtil.isBetterLocation(fix("network", 1000, 200), current));
		assertFalse(LocationUtil.isBetterLocation(fix("gps", 1000, 300), current));
		assertFalse(LocationUtil.isBetterLocation(fix("gps", -1000, 50), current));
	}

	/**
	 * Times are offsets from 1,000,000,000 ms, so the negative offsets still give positive times,
	 * e.g. -180,000 gives 999,820,000.
	 */
	private static Location fix(String provider, long time, float accuracy) {
		Location location = new Location(provider);
		location.setTime(1000000000L + time);
		location.setAccuracy(accuracy);
		return location;
	}

	@Test
	public void locationPermissionIsAskedOnlyWhileUnsetAndTogglesBetweenAllowedAndNot() {
		// The device is made to report GPS, so the permission check reaches its prompt.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
		MapViewActivity map = Robolectric.buildActivity(MapViewActivity.class).create().get();
		// The reset makes the next latest-dialog read come from this check alone.
		ShadowAlertDialog.reset();
		assertFalse(map.util.canWeUseUserLocation());
		assertEquals("Allow SAVE to use your current location to show deals near you?",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		SaveApplication.toggleMapPermission();
		assertEquals(SaveConstants.CHOICE_ALLOWED, SaveApplication.getMapPermission());
		// Once allowed, the check passes.
		assertTrue(map.util.canWeUseUserLocation());
		SaveApplication.toggleMapPermission();
		assertEquals(SaveConstants.CHOICE_DISALLOWED, SaveApplication.getMapPermission());
		ShadowAlertDialog.reset();
		// Once disallowed, the check fails without prompting, so no dialog is recorded after the
		// reset.
		assertFalse(map.util.canWeUseUserLocation());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		SaveApplication.toggleMapPermission();
		assertEquals(SaveConstants.CHOICE_ALLOWED, SaveApplication.getMapPermission());
	}
}
