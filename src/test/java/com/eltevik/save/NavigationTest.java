/*
 * Drives the home screen and the action bar under Robolectric and checks which screen each button
 * starts, with what extras, and which button each screen disables. The inherited home, tap and
 * open helpers supply activities and the Intents they start. The private open overload wraps the
 * three-argument open and adds the disabled/enabled checks. The first test also reads
 * FlurryAgent.events, using only its last entry after each tap.
 */
package com.eltevik.save;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageButton;

import com.flurry.android.FlurryAgent;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class NavigationTest extends AppTest {

	@Test
	public void homeButtonsOpenTheirScreens() {
		HomeActivity home = home();
		// buttons, codes and names are parallel arrays: entry i of each belongs to one button,
		// e.g. entry 0 pairs lodgingCategoryButton with category 10 and the logged name "Lodging".
		int[] buttons = { R.id.lodgingCategoryButton, R.id.attractionsCategoryButton, R.id.shoppingCategoryButton,
				R.id.restaurantsCategoryButton, R.id.allDealsButton };
		int[] codes = { 10, 13, 15, 16, 0 };
		String[] names = { "Lodging", "Attractions", "Shopping", "Restaurants", "All Deals" };
		for (int i = 0; i < buttons.length; i++) {
			Intent intent = tap(home, buttons[i]);
			assertEquals(CategoryActivity.class.getName(), intent.getComponent().getClassName());
			// The -1 default makes a missing "category" extra fail the check instead of matching a
			// code.
			assertEquals(codes[i], intent.getIntExtra("category", -1));
			// Each tap is checked before the next one, so the last logged event is the one this
			// tap produced.
			FlurryAgent.Event logged = FlurryAgent.events.get(FlurryAgent.events.size() - 1);
			assertEquals(names[i], logged.params.get("CategoryName"));
		}
		assertEquals(LtoActivity.class.getName(), tap(home, R.id.ltoHomeButton).getComponent().getClassName());
		Intent web = tap(home, R.id.websiteButton);
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://visitor-bureau.example", web.getDataString());

		// The search key returns false but still queues a SearchActivity start, which the next
		// line reads.
		assertFalse(home.onSearchRequested());
		assertEquals(SearchActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void actionBarOpensEachScreenWithTheCurrentOneDisabled() {
		HomeActivity home = home();
		assertFalse(home.findViewById(R.id.logoButton).isEnabled());
		// Each step opens the next screen from the previous one, so one chain checks the action
		// bar on four screens; the last argument is the button the opened screen must show
		// disabled.
		CategoryActivity category = open(home, R.id.listButton, CategoryActivity.class, R.id.listButton);
		LtoActivity lto = open(category, R.id.ltoButton, LtoActivity.class, R.id.ltoButton);
		SearchActivity search = open(lto, R.id.searchButton, SearchActivity.class, R.id.searchButton);
		MapViewActivity map = open(search, R.id.mapButton, MapViewActivity.class, R.id.mapButton);
		Intent back = tap(map, R.id.logoButton);
		assertEquals(HomeActivity.class.getName(), back.getComponent().getClassName());
		// The home button must set the FLAG_ACTIVITY_CLEAR_TOP bit, tested by masking the flags.
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	/**
	 * The qualifiers select a 600dp-wide mdpi screen, so the large-screen drawables and sizes are
	 * used.
	 */
	@Test
	@Config(qualifiers = "w600dp-h960dp-mdpi")
	public void largeScreensShowTheCurrentScreensButtonGrey() {
		HomeActivity home = home();
		CategoryActivity category = open(home, R.id.listButton, CategoryActivity.class, R.id.listButton);
		ImageButton list = category.findViewById(R.id.listButton);
		assertEquals(R.drawable.large_list_gray, shadowOf(list.getDrawable()).getCreatedFromResId());
		ImageButton map = category.findViewById(R.id.mapButton);
		assertEquals(R.drawable.large_map_red, shadowOf(map.getDrawable()).getCreatedFromResId());
		// Comparing against dipToInt(70) keeps the check tied to density; at mdpi, 70 dp is 70 px.
		assertEquals(home.util.dipToInt(70), map.getLayoutParams().height);
	}

	/**
	 * Opens the screen, then requires its own button disabled and the logo (home) button enabled.
	 */
	private <T extends Activity> T open(Activity from, int button, Class<T> screen, int ownButton) {
		T opened = open(from, button, screen);
		assertFalse(opened.findViewById(ownButton).isEnabled());
		assertTrue(opened.findViewById(R.id.logoButton).isEnabled());
		return opened;
	}
}
