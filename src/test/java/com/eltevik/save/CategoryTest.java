/*
 * Drives the category screen, opened from the home screen's lodging button. It checks the order of
 * offers in the adapter, the section headers, the partner that a row opens, and how the category
 * bar toggles and switches the list. ids turns the adapter's rows into offer ids, so a whole list
 * is compared in one assertion.
 */
package com.eltevik.save;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.eltevik.save.data.Deal;
import com.eltevik.save.data.Lto;
import com.eltevik.save.data.Offer;
import com.foound.widget.AmazingListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class CategoryTest extends AppTest {

	@Test
	public void lodgingListsLtosThenDealsByRoomsAndTheBarChangesTheCategory() {
		HomeActivity home = home();
		CategoryActivity category = open(home, R.id.lodgingCategoryButton, CategoryActivity.class);
		// Idles the main looper so that work queued while the screen opened has run before the
		// list is read.
		shadowOf(Looper.getMainLooper()).idle();
		AmazingListView list = category.findViewById(R.id.dealsLv);
		assertEquals("Lodging", text(category, R.id.categoryNameTv));
		// Three LTOs first, then the deals, matching the adapter's two sections.
		assertEquals(Arrays.asList(301, 302, 305, 201, 209, 203), ids(list.getAdapter()));
		assertSame(category.findViewById(R.id.empty_view), list.getEmptyView());

		// section headers: the first row of each section shows it, the pinned header the top one
		assertEquals("Limited Time Offers", header(list, 0));
		assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.header).getVisibility());
		assertEquals("Deals", header(list, 3));
		assertTrue(list.isPinnedHeaderVisible());

		// a row opens its partner
		list.getChildAt(3).performClick();
		// The fourth visible row is the first deal. Its click starts the detail screen and names
		// the partner through the partnerId extra.
		Intent detail = shadowOf(category).getNextStartedActivity();
		assertEquals(PartnerDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(101, detail.getIntExtra("partnerId", -1));

		// tapping the selected category shows all, another one narrows the list
		category.findViewById(R.id.lodgingCategoryButton).performClick();
		// Fifteen is every offer the list holds once a second tap on the selected button clears
		// the filter.
		assertEquals(15, list.getAdapter().getCount());
		assertEquals("All Deals", text(category, R.id.categoryNameTv));
		category.findViewById(R.id.restaurantsCategoryButton).performClick();
		assertEquals(Arrays.asList(303, 206, 210, 207), ids(list.getAdapter()));
		assertEquals("Restaurants", text(category, R.id.categoryNameTv));
	}

	private static String text(CategoryActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Fails unless the row at that position shows its header, so it also proves that the position
	 * starts a section.
	 */
	private static String header(AmazingListView list, int position) {
		TextView header = list.getAdapter().getView(position, null, list).findViewById(R.id.header);
		assertEquals(View.VISIBLE, header.getVisibility());
		return header.getText().toString();
	}

	/**
	 * Package-private so other tests can read an adapter's offers as ids. Any item that is not an
	 * Lto fails the cast to Deal.
	 */
	static List<Integer> ids(ListAdapter adapter) {
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < adapter.getCount(); i++) {
			Offer offer = (Offer) adapter.getItem(i);
			ids.add(offer instanceof Lto ? ((Lto) offer).getId() : ((Deal) offer).getId());
		}
		return ids;
	}
}
