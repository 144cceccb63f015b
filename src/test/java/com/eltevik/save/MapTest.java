/*
 * Drives the map screens. It checks the all-partners map filtered by the category bar, the balloon
 * and partner dialog opened from a pin, and the map surviving pause and resume. It also checks the
 * user's location pin with its prompt, geocoded address and menu toggle, and the single-partner
 * map. Edited data is served before launch through serveEdited, so the launch sync stores it.
 * tapAt and tap send real touch events to the map view, and OneAddressGeocoder replaces Geocoder
 * lookups in one test so the addresses are predictable.
 */
package com.eltevik.save;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.eltevik.save.map.PartnerItemizedOverlay;
import com.eltevik.save.map.PartnerOverlayItem;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.google.gson.JsonArray;
import com.readystatesoftware.maps.TapControlledMapView;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;


public class MapTest extends AppTest {

	/**
	 * Idles the looper after opening, so overlays built during startup are in place before a test
	 * reads them.
	 */
	private MapViewActivity openMap() {
		HomeActivity home = home();
		MapViewActivity map = open(home, R.id.mapButton, MapViewActivity.class);
		shadowOf(Looper.getMainLooper()).idle();
		return map;
	}

	/** Pans the map to the point, zooms in and taps the middle of the map, as a user would. */
	private static void tapAt(MapView view, GeoPoint point) {
		// Centring on the point and zooming to 16 puts the pin under the middle of the view, where
		// the tap lands.
		view.getController().setCenter(point);
		view.getController().setZoom(16);
		tap(view, view.getWidth() / 2, view.getHeight() / 2);
	}

	private static void tap(View view, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// A down and then an up at the same point, 50 ms apart. Idling afterwards runs the work
		// the tap queued on the main looper.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void partnerPinsFollowTheCategoryBarAndOpenBalloonsAndThePartnerDialog() throws Exception {
		// restaurants have no active deals any more
		serveEdited("offers", o -> {
			if (o.getAsJsonArray("categories").get(0).getAsInt() == 16) {
				o.addProperty("active", false);
			}
		});

		MapViewActivity map = openMap();
		TapControlledMapView view = map.findViewById(R.id.mapview);
		// partners with active deals and coordinates: all but the restaurants, one of which has none
		assertEquals(6, map.partnerOverlay.size());
		map.findViewById(R.id.lodgingCategoryButton).performClick();
		// The lodging button narrows the map to three pins.
		assertEquals(3, map.partnerOverlay.size());
		map.findViewById(R.id.restaurantsCategoryButton).performClick();
		// The restaurants button leaves no pins, because their deals were made inactive, and it
		// reports that in a dialog.
		assertEquals(0, map.partnerOverlay.size());
		assertEquals("No deals found", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// A second tap on the selected button clears the filter and brings back all six pins.
		map.findViewById(R.id.restaurantsCategoryButton).performClick();
		assertEquals(6, map.partnerOverlay.size());

		// Item 0 is partner 101, whose balloon and dialog the rest of the test opens.
		PartnerOverlayItem alamo = map.partnerOverlay.getItem(0);
		assertEquals(101, (int) alamo.getPartner().getId());
		tapAt(view, alamo.getPoint());
		TextView title = view.findViewById(R.id.partner_balloon_title);
		assertEquals("Alamo Plaza Grand Hotel", title.getText().toString());
		// The balloon is added as the map view's first child, so the test can watch its visibility
		// later.
		View balloon = view.getChildAt(0);
		assertEquals(View.VISIBLE, balloon.getVisibility());

		// Clicking the balloon opens the partner dialog. The intent each of its buttons starts is
		// read back from the activity.
		balloon.performClick();
		Dialog more = ShadowDialog.getLatestDialog();
		more.findViewById(R.id.detailsButton).performClick();
		assertEquals(101, shadowOf(map).getNextStartedActivity().getIntExtra("partnerId", -1));
		more.findViewById(R.id.websiteButton).performClick();
		assertEquals("http://tourism.example/partners/alamo-plaza-grand", shadowOf(map).getNextStartedActivity().getDataString());
		more.findViewById(R.id.directionsButton).performClick();
		// Directions use a geo URI at 0,0 whose query is the encoded address followed by the
		// partner's name in parentheses.
		assertEquals("geo:0,0?q=204%20Alamo%20Plaza%2C%20San%20Antonio%2C%20TX%2078205(Alamo%20Plaza%20Grand%20Hotel)",
				shadowOf(map).getNextStartedActivity().getData().toString());
		more.findViewById(R.id.callButton).performClick();
		// The call button opens a second dialog. Its button shows the number and starts
		// ACTION_CALL with a tel URI.
		Button call = ShadowDialog.getLatestDialog().findViewById(R.id.callNumberButton);
		assertEquals("Call (210) 555-0101", call.getText().toString());
		call.performClick();
		Intent dial = shadowOf(map).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals("tel:(210) 555-0101", Uri.decode(dial.getDataString()));

		// a tap on the map away from the pins hides the balloon
		tap(view, 2, 2);
		// A tap at (2, 2), a corner away from every pin, hides the balloon; the view stays in the
		// map.
		assertEquals(View.GONE, balloon.getVisibility());
	}

	@Test
	public void balloonsShowForPartnersWithNoneOrAnotherCategory() throws Exception {
		// Partners up to 103 get an empty category list, except 103, which gets one code, and a
		// new updated stamp so their rows are rewritten.
		serveEdited("partners", p -> {
			JsonArray categories = new JsonArray();
			if (p.get("id").getAsInt() == 103) {
				categories.add(12);
			}
			if (p.get("id").getAsInt() <= 103) {
				p.add("categories", categories);
				p.addProperty("updated", "01-01-2099 00:00:00");
			}
		});
		MapViewActivity map = openMap();
		TapControlledMapView view = map.findViewById(R.id.mapview);
		for (int i = 0; i < map.partnerOverlay.size(); i++) {
			PartnerOverlayItem item = map.partnerOverlay.getItem(i);
			// Only partners 101 and 103 are tapped: one with no categories and one with a single
			// code.
			if (item.getPartner().getId() == 101 || item.getPartner().getId() == 103) {
				tapAt(view, item.getPoint());
				TextView title = view.findViewById(R.id.partner_balloon_title);
				assertEquals(item.getPartner().getName(), title.getText().toString());
			}
		}
	}

	@Test
	public void theMapKeepsItsDatabaseThroughPausesWithLocationOn() {
		// Reports a GPS feature to the package manager before the app starts.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
		HomeActivity home = home();
		// Set directly to the value the map stores after the user agrees in the location test.
		SaveApplication.setMapPermission(1);
		ActivityController<MapViewActivity> controller = Robolectric.buildActivity(MapViewActivity.class,
				tap(home, R.id.mapButton)).setup();
		// Four pause and resume cycles. The category filter afterwards still needs the database,
		// so the count proves that it survived them.
		for (int i = 0; i < 4; i++) {
			controller.pause().resume();
		}
		controller.get().findViewById(R.id.lodgingCategoryButton).performClick();
		assertEquals(3, controller.get().partnerOverlay.size());
	}

	/** The device's geocoding service: an address that names the place's coordinates. */
	@Implements(Geocoder.class)
	public static class OneAddressGeocoder {
		/**
		 * The first address line formats the coordinates to two decimals, so the snippet shows
		 * which fix was geocoded.
		 */
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			Address address = new Address(Locale.US);
			address.setAddressLine(0, String.format(Locale.US, "%.2f, %.2f", latitude, longitude));
			address.setAddressLine(1, "San Antonio, TX");
			return Arrays.asList(address);
		}
	}

	@Test
	@Config(shadows = OneAddressGeocoder.class)
	public void userLocationIsAskedForShownWithItsAddressAndFollowsBetterFixes() {
		Context context = RuntimeEnvironment.getApplication();
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// A last-known network fix with accuracy 10 gives the first pin before any location update
		// arrives.
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location(29.60, -98.30, 10, 0));

		MapViewActivity map = openMap();
		MapView view = map.findViewById(R.id.mapview);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Allow SAVE to use your current location to show deals near you?",
				shadowOf(ask).getMessage().toString());
		// Agreeing stores permission 1, as the next assertion checks.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, SaveApplication.getMapPermission());
		// Geocoding runs off the main thread, so the test waits until the snippet starts with the
		// formatted coordinates.
		waitFor(() -> map.userOverlay.getItem(0).getSnippet().startsWith("29.60, -98.30"));
		OverlayItem pin = map.userOverlay.getItem(0);
		// GeoPoint takes microdegrees, so 29.60 becomes 29600000 and -98.30 becomes -98300000.
		assertEquals(new GeoPoint(29600000, -98300000), pin.getPoint());
		tapAt(view, pin.getPoint());
		// The dialog message is each address line followed by a newline.
		assertEquals("29.60, -98.30\nSan Antonio, TX\n",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// a better fix from the listener moves the pin, and it stays there once that fix is geocoded
		shadowOf(lm).simulateLocation(location(29.61, -98.31, 5, 1000));
		// The new fix has accuracy 5, better than 10, and a time 1000 ms later. The wait ends once
		// its address replaces the old snippet.
		waitFor(() -> map.userOverlay.getItem(0).getSnippet().startsWith("29.61, -98.31"));
		assertEquals(new GeoPoint(29610000, -98310000), map.userOverlay.getItem(0).getPoint());

		// the menu turns location off and on again
		RoboMenu menu = new RoboMenu(map);
		map.onCreateOptionsMenu(menu);
		MenuItem toggle = menu.findItem(R.id.location_toggle);
		assertEquals("Hide my location", toggle.getTitle().toString());
		map.onOptionsItemSelected(toggle);
		// Hiding stores 2 and removes the user overlay from the map.
		assertEquals(2, SaveApplication.getMapPermission());
		assertEquals("Show my location", toggle.getTitle().toString());
		assertFalse(view.getOverlays().contains(map.userOverlay));
		// with GPS off, turning it on again asks for the location settings
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		map.onOptionsItemSelected(toggle);
		// Turning location on again stores 1 and adds the overlay back even with GPS off. It then
		// shows the location-settings dialog.
		assertEquals(1, SaveApplication.getMapPermission());
		assertTrue(view.getOverlays().contains(map.userOverlay));
		assertEquals("Location services off", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void partnerMapIsCentredOnThePartnersPin() {
		HomeActivity home = home();
		LtoActivity lto = open(home, R.id.ltoHomeButton, LtoActivity.class);
		ListView list = lto.findViewById(R.id.lto_list);
		list.getAdapter().getView(0, null, list).findViewById(R.id.partnerMapButton).performClick();
		PartnerMapActivity partnerMap = next(lto, PartnerMapActivity.class);
		MapView view = partnerMap.findViewById(R.id.mapview);
		// The map centres on the partner's pin, given here in microdegrees, at zoom 16, with the
		// pin as its only overlay.
		assertEquals(new GeoPoint(29425300, -98485800), view.getMapCenter());
		assertEquals(16, view.getZoomLevel());
		assertEquals(1, view.getOverlays().size());
		PartnerItemizedOverlay<?> overlay = (PartnerItemizedOverlay<?>) view.getOverlays().get(0);
		assertEquals("Alamo Plaza Grand Hotel", overlay.getItem(0).getTitle());

		// a partner that is not stored closes the screen
		Intent missing = new Intent(lto, PartnerMapActivity.class).putExtra("partnerId", 999);
		// An unknown partnerId finishes the activity during setup.
		assertTrue(Robolectric.buildActivity(PartnerMapActivity.class, missing).setup().get().isFinishing());
	}

	/**
	 * The time is offset from now, so a fix built with a larger offset is the newer one. Both
	 * fixes use the network provider.
	 */
	private static Location location(double lat, double lng, float accuracy, long time) {
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setAccuracy(accuracy);
		location.setTime(System.currentTimeMillis() + time);
		return location;
	}
}
