/*
 * Opens the coupon screen from a partner detail screen built by PartnerDetailTest. It checks image
 * stepping by buttons and swipes, the arrows at each end, repeated images, an LTO's image and the
 * pressed tint of held buttons. touch sends one event to a view. swipe feeds a down, move and up
 * straight to the activity's onTouchEvent and then idles the main looper.
 */
package com.eltevik.save;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.ColorFilter;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import java.util.Arrays;

import org.junit.Test;

public class CouponTest extends AppTest {

	@Test
	public void dealImagesStepWithButtonsAndSwipesClampedAtBothEnds() {
		// Partner 103's deal has three images, so the indexes run from 0 to 2 and the first image
		// shows only the next arrow.
		PartnerDetailActivity detail = new PartnerDetailTest().detail(103);
		CouponActivity coupon = open(detail, R.id.dealCouponButton, CouponActivity.class);
		assertEquals(3, coupon.imageUrls.size());
		assertArrows(coupon, View.INVISIBLE, View.VISIBLE);
		coupon.findViewById(R.id.nextButton).performClick();
		assertArrows(coupon, View.VISIBLE, View.VISIBLE);
		// A swipe from x 300 to 50 moves left and steps forward, from image 1 to image 2, the
		// last, where the next arrow hides.
		swipe(coupon, 300, 50);
		assertEquals(2, coupon.currentImage);
		assertArrows(coupon, View.VISIBLE, View.INVISIBLE);
		// A second forward swipe at the last image leaves the index at 2 instead of passing the
		// end.
		swipe(coupon, 300, 50);
		assertEquals(2, coupon.currentImage);
		// The backward swipe gives 1, the first prev tap gives 0, and the second prev tap stays at
		// 0.
		swipe(coupon, 50, 300);
		coupon.findViewById(R.id.prevButton).performClick();
		coupon.findViewById(R.id.prevButton).performClick();
		assertEquals(0, coupon.currentImage);
		assertArrows(coupon, View.INVISIBLE, View.VISIBLE);

		assertEquals(103, tap(coupon, R.id.detailsButton).getIntExtra("partnerId", -1));
		assertEquals(PartnerMapActivity.class.getName(), tap(coupon, R.id.directionsButton).getComponent().getClassName());
	}

	@Test
	public void repeatedDealImagesShowOnceAndAnLtoShowsItsImage() {
		PartnerDetailActivity detail = new PartnerDetailTest().detail(102);
		CouponActivity coupon = open(detail, R.id.dealCouponButton, CouponActivity.class);
		// A single URL remains although the deal repeats its image, so both arrows stay hidden.
		assertEquals(Arrays.asList("http://tourism.example/images/deal3-1.png"), coupon.imageUrls);
		assertArrows(coupon, View.INVISIBLE, View.INVISIBLE);

		// The LTO's coupon button is looked up inside the LTO container on the detail screen. The
		// coupon it opens carries the LTO's own image.
		detail.findViewById(R.id.ltoLayoutContainer).findViewById(R.id.ltoCouponButton).performClick();
		coupon = next(detail, CouponActivity.class);
		assertEquals(Arrays.asList("http://tourism.example/images/lto2.png"), coupon.imageUrls);
	}

	@Test
	public void aHeldButtonStaysTintedUntilTheFingerLiftsOrLeavesIt() {
		CouponActivity coupon = open(new PartnerDetailTest().detail(103), R.id.dealCouponButton, CouponActivity.class);
		ImageButton next = coupon.findViewById(R.id.nextButton);
		// x values of 5 and 7 lie inside the button. Width plus 50 lies outside it, which must
		// clear the pressed filter.
		touch(next, MotionEvent.ACTION_DOWN, 5);
		ColorFilter pressed = next.getColorFilter();
		touch(next, MotionEvent.ACTION_MOVE, 7);
		// assertSame, because a move that stays inside the button must keep the very same filter
		// object instead of setting a new one.
		assertSame(pressed, next.getColorFilter());
		touch(next, MotionEvent.ACTION_MOVE, next.getWidth() + 50);
		assertNotSame(pressed, next.getColorFilter());

		Button details = coupon.findViewById(R.id.detailsButton);
		int normal = details.getCurrentTextColor();
		touch(details, MotionEvent.ACTION_DOWN, 5);
		int pressedText = details.getCurrentTextColor();
		assertNotEquals(normal, pressedText);
		touch(details, MotionEvent.ACTION_MOVE, 7);
		assertEquals(pressedText, details.getCurrentTextColor());
		touch(details, MotionEvent.ACTION_UP, 7);
		assertEquals(normal, details.getCurrentTextColor());
	}

	/**
	 * Down time and event time are equal and y is fixed at 5, so only the action and x differ
	 * between calls.
	 */
	private static void touch(View view, int action, float x) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, 5, 0));
	}

	private static void assertArrows(CouponActivity coupon, int prev, int next) {
		assertEquals(prev, coupon.findViewById(R.id.prevButton).getVisibility());
		assertEquals(next, coupon.findViewById(R.id.nextButton).getVisibility());
	}

	/** A horizontal fling across the screen from x1 to x2. */
	private static void swipe(CouponActivity coupon, float x1, float x2) {
		// The move comes 50 ms after the down and the up 100 ms after it, so x changes by 250 px
		// in 100 ms while y stays at 200.
		long t = SystemClock.uptimeMillis();
		coupon.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, 200, 0));
		coupon.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, 200, 0));
		coupon.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x2, 200, 0));
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}
}
