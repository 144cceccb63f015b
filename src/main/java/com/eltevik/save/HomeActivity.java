/*
 * Home screen that turns seven image buttons into navigation: the four category buttons and the
 * all-deals button all go through goToCategories, which records a FlurryAgent event and opens
 * CategoryActivity, while the other two open LtoActivity and an external web page. onCreate sets
 * the instance field before setupButtons runs, because the click listeners and goToCategories
 * build their Intents from it. On large screens setupButtons swaps in larger drawables and fixed
 * heights. A separate method can install an inflater factory that recolors internal options menu
 * item views.
 */
package com.eltevik.save;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.eltevik.save.util.L;
import com.eltevik.save.util.TintOnTouchListener;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

public class HomeActivity extends SaveBaseActivity {
	protected final String TAG = HomeActivity.class.getName();
	/**
	 * Points at this activity once onCreate has run; the anonymous listeners and goToCategories
	 * read it, so it is null before then.
	 */
	protected HomeActivity instance;

	protected ImageButton lodgingButton;
	protected ImageButton attractionsButton;
	protected ImageButton shoppingButton;
	protected ImageButton restaurantsButton;
	protected ImageButton ltoHomeButton;
	protected ImageButton allDealsButton;
	protected ImageButton websiteButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		L.d(TAG, "onCreate()");
		super.onCreate(savedInstanceState);

		// The layout must be set before any findViewById call here, or the lookups return null and
		// the typeface and button setup fail.
		setContentView(R.layout.home);
		instance = this;
		
		util.setupActionBar();

		TextView homeHeader = (TextView) findViewById(R.id.homeHeader);
		homeHeader.setTypeface(util.getPtSerifFont());

		setupButtons();
	}

	/**
	 * Looks up each button by id, gives it a TintOnTouchListener and a click handler, then on
	 * large screens replaces images and heights; it must run after setContentView(R.layout.home),
	 * since every lookup assumes those ids exist.
	 */
	public void setupButtons() {
		lodgingButton = (ImageButton) findViewById(R.id.lodgingCategoryButton);
		lodgingButton.setOnTouchListener(new TintOnTouchListener());
		lodgingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToCategories(SaveConstants.CATEGORY_LODGING);
			}
		});
		attractionsButton = (ImageButton) findViewById(R.id.attractionsCategoryButton);
		attractionsButton.setOnTouchListener(new TintOnTouchListener());
		attractionsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToCategories(SaveConstants.CATEGORY_ATTRACTIONS);
			}
		});
		shoppingButton = (ImageButton) findViewById(R.id.shoppingCategoryButton);
		shoppingButton.setOnTouchListener(new TintOnTouchListener());
		shoppingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToCategories(SaveConstants.CATEGORY_SHOPPING);
			}
		});
		restaurantsButton = (ImageButton) findViewById(R.id.restaurantsCategoryButton);
		restaurantsButton.setOnTouchListener(new TintOnTouchListener());
		restaurantsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToCategories(SaveConstants.CATEGORY_RESTAURANTS);
			}
		});
		ltoHomeButton = (ImageButton) findViewById(R.id.ltoHomeButton);
		ltoHomeButton.setOnTouchListener(new TintOnTouchListener());
		ltoHomeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(HomeActivity.this.instance,
						LtoActivity.class);
				// FLAG_ACTIVITY_CLEAR_TOP: if an LtoActivity is already in the task, the
				// activities above it are closed and that one is brought forward instead of
				// stacking another copy.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				HomeActivity.this.instance.startActivity(intent);
			}
		});

		allDealsButton = (ImageButton) findViewById(R.id.allDealsButton);
		allDealsButton.setOnTouchListener(new TintOnTouchListener());
		allDealsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Null selects the all-deals view; goToCategories maps it to CATEGORY_ALL.
				goToCategories(null);
			}
		});

		websiteButton = (ImageButton) findViewById(R.id.websiteButton);
		websiteButton.setOnTouchListener(new TintOnTouchListener());
		websiteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse("http://visitor-bureau.example");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});

		// Images and heights are replaced together; each dip height is converted to pixels through
		// util.dipToInt before it is stored in the layout params.
		if (util.isLargeScreen()) {
			lodgingButton.setImageDrawable(getResources().getDrawable(R.drawable.large_home_lodging_btn));
			attractionsButton.setImageDrawable(getResources().getDrawable(R.drawable.large_home_attractions_btn));
			shoppingButton.setImageDrawable(getResources().getDrawable(R.drawable.large_home_shopping_btn));
			restaurantsButton.setImageDrawable(getResources().getDrawable(R.drawable.large_home_restaurant_btn));
			allDealsButton.setImageDrawable(getResources().getDrawable(R.drawable.large_home_all_deals_btn));
			ltoHomeButton.setImageDrawable(getResources().getDrawable(R.drawable.large_home_limited_time_btn));
			websiteButton.setImageDrawable(getResources().getDrawable(R.drawable.large_home_eltevik_bar_red));
			

			scaleImageButton(lodgingButton);
			scaleImageButton(attractionsButton);
			scaleImageButton(restaurantsButton);
			scaleImageButton(shoppingButton);
			scaleImageButton(ltoHomeButton);
			scaleImageButton(allDealsButton);
			
			ViewGroup.LayoutParams params = allDealsButton.getLayoutParams();
			params.height = util.dipToInt(175);
			allDealsButton.setLayoutParams(params);

			params = websiteButton.getLayoutParams();
			params.height = util.dipToInt(100);
		}
	}

	/**
	 * Sets the layout height to 175 dip converted by util.dipToInt, then reapplies the params so
	 * the next layout pass picks up the new height.
	 */
	public void scaleImageButton(ImageButton imageButton) {
		ViewGroup.LayoutParams params = imageButton.getLayoutParams();
		params.height = util.dipToInt(175);
		imageButton.setLayoutParams(params);
	}

	/**
	 * Accepts null as all deals: the all-deals button passes null, so categoryCode becomes
	 * CATEGORY_ALL, and both the analytics event and the category extra carry that value.
	 */
	public void goToCategories(Integer categoryCode) {
		if (categoryCode == null) {
			categoryCode = SaveConstants.CATEGORY_ALL;
		}

		// The event records the category id as text and its display name from util.getCategoryName
		// before the new screen opens.
		Map<String, String> flurryParams = new HashMap<String, String>();
		flurryParams.put("CategoryId", categoryCode.toString());
		flurryParams.put("CategoryName", util.getCategoryName(categoryCode));
		FlurryAgent.logEvent("ActivityView", flurryParams);

		Intent intent = new Intent(instance, CategoryActivity.class);
		if (categoryCode != null) {
			L.d(TAG, "categoryCode is " + categoryCode);
			intent.putExtra("category", categoryCode);
		}

		startActivity(intent);
	}

	/**
	 * Shared by all HomeActivity instances and filled on the first successful lookup, so later
	 * inflations skip the reflective class and constructor search.
	 */
	static Class IconMenuItemView_class = null;
	static Constructor IconMenuItemView_constructor = null;
	
	/**
	 * The (Context, AttributeSet) signature that layout inflation uses to build views from XML.
	 */
	private static final Class[] standard_inflater_constructor_signature = {
			Context.class, AttributeSet.class };

	// Recolors the internal options menu item views once they are created
	protected void addOptionsMenuHackerInflaterFactory() {
		// LayoutInflater accepts a factory only once; a second setFactory call on the same
		// inflater throws IllegalStateException, so this method may run at most once per activity.
		LayoutInflater infl = getLayoutInflater();

		infl.setFactory(new LayoutInflater.Factory() {

			@Override
			public View onCreateView(String name, Context context,
					AttributeSet attrs) {

				View v = null;

				// Returning null from a factory makes the inflater create the view itself, so
				// every tag other than this one is inflated normally.
				if (!name
						.equalsIgnoreCase("com.android.internal.view.menu.IconMenuItemView"))
					return null;

				if (IconMenuItemView_class == null) {
					// Every lookup or construction failure below also returns null, which falls
					// back to default inflation instead of breaking the menu.
					try {
						IconMenuItemView_class = getClassLoader().loadClass(
								name);
					} catch (ClassNotFoundException e) {
						return null;
					}
				}

				if (IconMenuItemView_class == null)
					return null;

				if (IconMenuItemView_constructor == null) {
					try {
						IconMenuItemView_constructor = IconMenuItemView_class
								.getConstructor(standard_inflater_constructor_signature);
					} catch (SecurityException e) {
						return null;
					} catch (NoSuchMethodException e) {
						return null;
					}
				}

				if (IconMenuItemView_constructor == null)
					return null;

				try {

					Object[] args = {context, attrs};

					v = (View) IconMenuItemView_constructor.newInstance(args);
					
					if (v == null) return null;

				} catch (IllegalArgumentException e) {
					return null;
				} catch (InstantiationException e) {
					return null;
				} catch (IllegalAccessException e) {
					return null;
				} catch (InvocationTargetException e) {
					return null;
				}

				final View v2 = v;
				
				// The recoloring is posted to this thread's looper, so it runs after onCreateView
				// has returned the view to the inflater; the Handler needs a looper on the calling
				// thread.
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						// Opaque black background and, when the view is a TextView, opaque white
						// text; the ClassCastException is swallowed, so item views that are not
						// TextViews get only the background.
						v2.setBackgroundColor(0xFF000000);
						try {
							((TextView)v2).setTextColor(0xFFFFFFFF);
						}
						catch (ClassCastException e) {}
					}
				});

				return v;
			}
		});
	}

}
