package com.eltevik.save.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

/**
 * Will adjust colors when items are touched, to highlight them. Currently supported
 * views are ImageButtons and Buttons.
 *  
 * ImageButtons: The image will become slightly grey when pressed, and return to normal
 * when it is not.
 * 
 * Buttons: The background and text get a grey tint when pressed, and return to normal when
 * not pressed. 
 *
 */
public class TintOnTouchListener implements View.OnTouchListener {

	public static final String TAG = TintOnTouchListener.class.getName();

	/**
	 * Alpha 0 makes the normal filter invisible, which clears the tint. SRC_ATOP tints only the
	 * pixels the image already covers.
	 */
	final int normalFilterColor = Color.argb(0, 155, 155, 155);
	final int pressedFilterColor = Color.argb(150, 155, 155, 155);
	final PorterDuff.Mode mode = PorterDuff.Mode.SRC_ATOP;
	int normalTextColor;
	int pressedTextColor;
	final ColorFilter pressedFilter = new PorterDuffColorFilter(pressedFilterColor, mode);
	final ColorFilter normalFilter = new PorterDuffColorFilter(normalFilterColor, mode);
	/**
	 * Text colours are read once, from the first Button touched. A listener shared by several
	 * Buttons keeps that first Button's colours.
	 */
	boolean firstRun = true;

	/**
	 * Usage:
	 * 		View myView = findViewById(R.foo.bar);
	 * 		myView.setOnTouchListener(new TintOnTouchListener());
	 * 
	 * Only ImageButtons and Buttons are tinted.
	 * 
	 * @param view		an ImageButton, Button, or anything else (onTouch will do nothing)
	 * @param me		touch event
	 * @return			false, because we are not consuming the event and wish for listeners to keep receiving events
	 */
	@Override	
	public boolean onTouch(View view, MotionEvent me) {

		// Always false in practice, since both handlers return false. The view therefore still
		// gets its normal press and click handling.
		boolean motionEventConsumed = false;

		if (view instanceof ImageButton) {
			ImageButton imageButton = (ImageButton) view;
			motionEventConsumed = onTouchImageButton(imageButton, me);
		}
		else if (view instanceof Button) {
			Button button = (Button) view;
			motionEventConsumed = onTouchButton(button, me);
		}
		return motionEventConsumed;
	}

	boolean onTouchImageButton(ImageButton imageButton, MotionEvent me) {

		if (me.getAction() == MotionEvent.ACTION_DOWN) {
			imageButton.setColorFilter(pressedFilter);
		}

		//restore view style when any of these happen
		else if  (me.getAction() == MotionEvent.ACTION_UP || me.getAction() == MotionEvent.ACTION_CANCEL
				|| (me.getAction() == MotionEvent.ACTION_MOVE && isOutside(imageButton, me))) {
			imageButton.setColorFilter(normalFilter);
		}

		return false;
	}

	boolean onTouchButton(Button button, MotionEvent me) {

		if (firstRun) {
			calculateTextColors(button);
			//this is the first time the listener was invoked
		}

		if (me.getAction() == MotionEvent.ACTION_DOWN) {
			button.getBackground().setColorFilter(pressedFilter);
			button.setTextColor(pressedTextColor);
		}
		
		//restore view style when any of these happen
		else if  (me.getAction() == MotionEvent.ACTION_UP || me.getAction() == MotionEvent.ACTION_CANCEL
				|| (me.getAction() == MotionEvent.ACTION_MOVE && isOutside(button, me))) {
			button.getBackground().setColorFilter(normalFilter);
			button.setTextColor(normalTextColor);
		}

		return false;
	}

	/**
	 * A move counts only once the finger has left the view, as the press itself then ends.
	 */
	boolean isOutside(View view, MotionEvent me) {
		return me.getX() < 0 || me.getY() < 0 || me.getX() > view.getWidth() || me.getY() > view.getHeight();
	}

	void calculateTextColors(Button button) {
		
		//calculate the pressed text color by drawing the normal text color on a 1x1 Bitmap,
		//applying the pressed filter color on top and reading the resulting pixel

		normalTextColor = button.getTextColors().getDefaultColor();

		Bitmap bmp = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmp);
		// Uses the default SRC_OVER mode, so the pixel becomes exactly the normal text colour.
		c.drawColor(normalTextColor);
		// SRC_ATOP blends the 150-alpha grey over the opaque pixel. White text gives about
		// 155·150/255 + 255·105/255 ≈ 196 per channel, so it becomes light grey.
		c.drawColor(pressedFilterColor, mode);
		pressedTextColor = bmp.getPixel(0, 0);

		firstRun = false;

	}

}
