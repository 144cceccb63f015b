/*
 * Shows the images of one offer, chosen by the offerType and offerId extras, one at a time with
 * previous/next buttons and horizontal swipes, and links to the partner's details and map screens.
 * onCreate loads the offer, processUris turns it into a list of distinct image URLs, and setupGui
 * binds the buttons and shows the first image. That order matters because showCouponImage reads
 * both imageUrls and the buttons. currentImage holds the index on screen and is shared by the
 * buttons, the fling handler and showCouponImage. After onCreate, showCouponImage is the only
 * place that changes it, and it clamps every request.
 */
package com.eltevik.save;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.eltevik.save.data.DatabaseHelper;
import com.eltevik.save.data.Deal;
import com.eltevik.save.data.Image;
import com.eltevik.save.data.Lto;
import com.eltevik.save.data.Offer;
import com.eltevik.save.util.L;
import com.eltevik.save.util.TintOnTouchListener;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class CouponActivity extends SaveBaseActivity {
	
	/**
	 * Fling limits in pixels and pixels per second: a swipe must travel more than 120
	 * horizontally, drift no more than 250 vertically and move faster than 200.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	protected static final String TAG = CouponActivity.class.getName();
	protected CouponActivity instance;
	protected Offer offer;
	protected List<String> imageUrls;
	protected ImageView couponImage;
	protected ImageButton prevButton;
	protected ImageButton nextButton;
	ProgressBar progressBar;
	int currentImage;
	/**
	 * Receives every touch event the activity gets, plus those of MyWebView.
	 */
	private GestureDetector gestureDetector = new GestureDetector(new MyGestureDetector());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coupon);

		currentImage = 0;
		
		DatabaseHelper databaseHelper = getHelper();

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			L.d(TAG, "extras is not null");
			// getInt returns a primitive int, so the boxed values are never null and a missing key
			// reads as 0.
			Integer offerType  = extras.getInt("offerType");
			Integer offerId  = extras.getInt("offerId");
			if (offerType != null && offerId != null) {
			    try {
				    // Any type other than OFFER_TYPE_LTO is looked up as a Deal.
				    if (offerType == SaveConstants.OFFER_TYPE_LTO) {
				    	Dao<Lto, Integer> ltoDao = databaseHelper.getLtoDao();
						offer = ltoDao.queryForId(offerId);
				    } else {
				    	Dao<Deal, Integer> dealDao = databaseHelper.getDealDao();
						offer = dealDao.queryForId(offerId);				    	
				    }
			    } catch (SQLException se) {
			    	L.e(TAG, "SQL error retrieving data for detail activity", se);
			    	Toast.makeText(this, this.getString(R.string.error_database), Toast.LENGTH_LONG).show();
			    	L.reportException(se);
			    }
			} else {
				throw new RuntimeException("Need values for both offerType, which is " + offerType
						+ " and offerId, which is " + offerId);
			}
		}
		instance = this;
		util.setupActionBar();
		
		processUris();
		setupGui();
	}

	/**
	 * Collects image URLs in order without duplicates: every image of a Deal, or the single image
	 * of any other offer, which is cast to Lto.
	 */
	protected void processUris() {
		imageUrls = new ArrayList<String>();
		if (offer instanceof Deal) {
			Deal deal = (Deal) offer;
			for (Image img : deal.getImages()) {
				String s = img.getUrl();
				L.d(TAG, "deal image: " + s);
				if (!imageUrls.contains(s)) {
					imageUrls.add(s);
				}
			}
		} else {
			Lto lto = (Lto) offer;
			String s = lto.getImage();
			L.d(TAG, "lto image url: " + s);
			if (!imageUrls.contains(s)) {
				imageUrls.add(s);
			}
		}
	}
	
	/**
	 * Clamps targetImage into 0..last, hides prev on the first image and next on the last, then
	 * loads that URL and records the index. With 3 images, a request for 3 becomes 2 and next is
	 * hidden; with a single image both buttons are hidden.
	 */
	protected void showCouponImage(int targetImage) {
		L.d(TAG, "showCouponImage() currentImage is " + currentImage + " and targetImage is " + targetImage);
		int lastImage = imageUrls.size()-1;
		if (targetImage < 0) {
			// clamp to the first image
			L.e(TAG, "targetImage had an invalid value: " + targetImage);
			targetImage = 0;
		}
		if (targetImage > lastImage) {
			// clamp to the last image
			L.e(TAG, "targetImage had an invalid value: " + targetImage);
			targetImage = lastImage;			
		}
		if (targetImage == 0) {
			prevButton.setVisibility(View.INVISIBLE);
		} else {
			prevButton.setVisibility(View.VISIBLE);
		}
		if (targetImage == lastImage) {
			nextButton.setVisibility(View.INVISIBLE);
		} else {
			nextButton.setVisibility(View.VISIBLE);
		}
		ImageLoader.getInstance().displayImage(
				imageUrls.get(targetImage), couponImage);
		currentImage = targetImage;
	}

	/**
	 * Wires the details and directions buttons to the partner screens by partnerId and the arrows
	 * to step currentImage by one, then swaps in larger drawables and text on large screens.
	 */
	protected void setupGui() {
		couponImage = (ImageView) findViewById(R.id.couponImage);

		Button detailsButton = (Button) findViewById(R.id.detailsButton);
		detailsButton.setOnTouchListener(new TintOnTouchListener());
		detailsButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(instance, PartnerDetailActivity.class);
				intent.putExtra("partnerId", offer.getPartner().getId());
				startActivity(intent);
			}
		});
		Button directionsButton = (Button) findViewById(R.id.directionsButton);
		directionsButton.setOnTouchListener(new TintOnTouchListener());
		directionsButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(instance, PartnerMapActivity.class);
				intent.putExtra("partnerId", offer.getPartner().getId());
				startActivity(intent);
			}
		});
		
		prevButton = (ImageButton) findViewById(R.id.prevButton);
		prevButton.setOnTouchListener(new TintOnTouchListener());
		prevButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showCouponImage(currentImage - 1);
			}
			
		});
		nextButton = (ImageButton) findViewById(R.id.nextButton);
		nextButton.setOnTouchListener(new TintOnTouchListener());
		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showCouponImage(currentImage + 1);
			}
			
		});
		// Has to follow the lookups of prevButton and nextButton, whose visibility it sets.
		showCouponImage(0);

		if (util.isLargeScreen()) {
			directionsButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.large_getdirections_orange));
			directionsButton.setTextSize(26);
			detailsButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.large_seedetails_green));
			detailsButton.setTextSize(26);
			prevButton.setImageDrawable(getResources().getDrawable(R.drawable.large_previous));
			nextButton.setImageDrawable(getResources().getDrawable(R.drawable.large_next));
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}
	
	/**
	 * Turns a long, fast, mostly horizontal fling into a page step: a finger moving left shows the
	 * next image, and moving right shows the previous one. A fling from x=400 to x=250 at 300 px/s
	 * goes forward, since 150 > 120 and 300 > 200. It returns false in every case.
	 */
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
	    @Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	        if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
	            return false;
	        // right to left swipe
	        if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
	    		showCouponImage(currentImage + 1);
	        }  else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
	    		showCouponImage(currentImage - 1);
	        }
	        return false;
	    }
	}
	
	/**
	 * A WebView that feeds its touches to the activity's gestureDetector before its own handling,
	 * so swipes over it step images too; it reports every event as consumed.
	 */
	public class MyWebView extends WebView {
		 
		  public MyWebView(Context context) {
		    super(context);
		  }
		 
		  @Override
		  public boolean onTouchEvent(MotionEvent event) {
		 
		    L.d(TAG, "MyWebView onTouchEvent");
			gestureDetector.onTouchEvent(event);
		 
		    // Run the parent onTouchEvent to maintain the expected behavior
		    // for the webview
		    super.onTouchEvent(event);
		 
		    return true;
		  }
		}
}
