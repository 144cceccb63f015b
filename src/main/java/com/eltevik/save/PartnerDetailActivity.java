/*
 * Shows one partner's limited-time offers (LTOs), its deal and its details, with buttons for
 * sharing, the map, websites and coupons. onCreate reads the partner ID from the launching intent,
 * then calls retrieveData, which loads the LTOs and first deal for that partner through ORMLite
 * and takes the partner from the deal. Only after that does it call setupGui, which fills the
 * layout and inflates one lto_detail block per LTO. Click listeners read the ltos, deal and
 * partner fields when clicked, so those fields are shared state between loading and the handlers.
 */
package com.eltevik.save;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.j256.ormlite.dao.Dao;
import com.eltevik.save.data.Category;
import com.eltevik.save.data.DatabaseHelper;
import com.eltevik.save.data.Deal;
import com.eltevik.save.data.Lto;
import com.eltevik.save.data.Partner;
import com.eltevik.save.util.L;
import com.eltevik.save.util.SocialShareChooser;
import com.eltevik.save.util.TintOnTouchListener;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/* Shows the LTO, partner and deal information for a single partner.
 * 
 */ 
public class PartnerDetailActivity extends SaveBaseActivity {
	protected static final String TAG = PartnerDetailActivity.class.getName();
	
	/**
	 * Set once in onCreate from the "partnerId" extra; it filters both queries in retrieveData and
	 * is forwarded to PartnerMapActivity.
	 */
	Integer partnerId;
	
	TextView partnerNameTv;
	TextView partnerAddressTv;
	ImageButton shareButton;
	ImageButton partnerMapButton;
	
	Button dealWebsiteButton;
	Button dealCouponButton;
	Button dealReservationButton;
	
	TextView dealName;
	TextView dealDescription;
	TextView dealPromoCodeTv;
	
	/**
	 * Starts as an empty list, so the share check and the LTO loop have a list to work on even
	 * when retrieveData never assigns it.
	 */
	List<Lto> ltos = new ArrayList<Lto>();
	/**
	 * Both deal and partner are assigned in retrieveData; partner is read from the deal rather
	 * than queried by ID.
	 */
	Deal deal;
	Partner partner;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.partner_detail);
		// Set before retrieveData because its error toast and the click listeners use instance as
		// their Context.
		instance = this;
		
		util.setupActionBar();
		
		final Bundle extras = getIntent().getExtras();
		if (extras == null) {
			L.e(TAG, "extras was null");
			throw new RuntimeException("no valid partner ID passed to detail activity");
		}
		
		// Bundle.getInt returns a primitive int, 0 when the key is absent, which is then boxed
		// into the field.
		this.partnerId = extras.getInt("partnerId");
		if (partnerId == null) {
			L.e(TAG, "partner ID was null, but extras was not null");
			throw new RuntimeException("no valid partner ID passed to detail activity");
		}
		
		// setupGui dereferences partner and deal, so the data must be loaded first.
		retrieveData();
		setupGui();
	}
	
	public void setupGui() {
		partnerNameTv = (TextView) findViewById(R.id.partnerNameTv);
		partnerNameTv.setText(partner.getName());
		util.optEnlargeText(partnerNameTv);
		
		partnerAddressTv = (TextView) findViewById(R.id.partnerAddressTv);
		partnerAddressTv.setText(partner.getAddress());
		util.optEnlargeText(partnerAddressTv);
		
		// share button
		shareButton = (ImageButton)findViewById(R.id.shareButton);
		shareButton.setOnTouchListener(new TintOnTouchListener());
		shareButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Map<String, String> flurryParams = new HashMap<String, String>();
				flurryParams.put("PartnerId", partner.getId().toString());
				flurryParams.put("PartnerName", partner.getName());
				FlurryAgent.logEvent("ShareButton", flurryParams);
				
				// shows a dialog for sharing the link
				SocialShareChooser chooser = new SocialShareChooser(instance);
				chooser.setMessage(getString(R.string.shareMessage));
				
				// The link is the first LTO's share URL when the list is non-empty and its first
				// element is non-null; otherwise the deal's share URL is used. With two LTOs, the
				// first one's URL wins.
				boolean useLtoLink = false;
				if (ltos != null && ltos.size() > 0) {
					Lto lto = ltos.get(0);
					if (lto != null) {
						L.e(TAG, "using lto share url: " + lto.getShareUrl());
						chooser.setLink(lto.getShareUrl());
						useLtoLink = true;
					}
				}
				if (!useLtoLink) {
					chooser.setLink(deal.getShareUrl());
				}
				L.e(TAG, "chooser link: " + chooser.getLink());
				chooser.showDialog();
			}
		});
		// On large screens the button image is swapped for a larger drawable; the touch tint
		// listener stays attached.
		if (util.isLargeScreen()) {
			shareButton.setImageDrawable(getResources().getDrawable(R.drawable.large_share_button));
		}
		
		// button that opens the map view on the same partner
		partnerMapButton = (ImageButton)findViewById(R.id.partnerMapButton);
		partnerMapButton.setOnTouchListener(new TintOnTouchListener());
		partnerMapButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(instance, PartnerMapActivity.class);
				// The map activity receives the same ID under the same "partnerId" key that this
				// activity reads.
				intent.putExtra("partnerId", partnerId);
				startActivity(intent);
			}
		});
		if (util.isLargeScreen()) {
			partnerMapButton.setImageDrawable(getResources().getDrawable(R.drawable.large_map_button));
		}
		
		LinearLayout ltoLayoutContainer = (LinearLayout)findViewById(R.id.ltoLayoutContainer);
		
		// Each LTO gets its own inflated block appended to the container in list order, so the
		// blocks appear in query order.
		for (Lto lto: ltos) {
			// inflate the detail layout XML code and instantiate the nested views so we can set values at run time. the inflated layout will be added to the outer layout below
			LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        final RelativeLayout ltoLayout = (RelativeLayout)vi.inflate(R.layout.lto_detail, null);
	        
	        // add the inflated layout and margin parameters to the outer layout container
	        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// The margin is given in dip and converted to pixels, so each block is spaced 10dp
			// below the previous one.
			params.setMargins(0, util.dipToInt(10), 0, 0);
			ltoLayoutContainer.addView(ltoLayout, params);

			// show the header for this LTO
			LinearLayout ltoHeaderLayout = (LinearLayout)ltoLayout.findViewById(R.id.ltoHeaderLayout);
			ltoHeaderLayout.setVisibility(View.VISIBLE);
			TextView ltoSectionHeader = (TextView)ltoLayout.findViewById(R.id.ltoSectionHeader);
			ltoSectionHeader.setTypeface(util.getLatoFont());
			util.optEnlargeText(ltoSectionHeader);
			
			ImageView ltoImage = (ImageView)ltoLayout.findViewById(R.id.ltoImageIv);
			ltoImage.setVisibility(View.GONE);
			
			TextView ltoRateTv = (TextView)ltoLayout.findViewById(R.id.ltoRateTv);
			ltoRateTv.setText(lto.getLtoRate());
			util.optEnlargeText(ltoRateTv);
			
			final String bookingUrl = lto.getBookingUrl();
			
			Button ltoReservationButton = (Button)ltoLayout.findViewById(R.id.ltoReservationButton);
			ltoReservationButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					util.launchWebsite(bookingUrl, partner, "LTO");
				}
			});
			util.optEnlargeText(ltoReservationButton);
			
			Category lodgingCategory = new Category();
			lodgingCategory.setCatId(SaveConstants.CATEGORY_LODGING);
			// List.contains compares entries with equals against a probe Category that carries
			// only the lodging catId. Rate and reservation button show only for lodging LTOs.
			if (!lto.getCategories().contains(lodgingCategory)) {
				ltoRateTv.setVisibility(View.GONE);
				ltoReservationButton.setVisibility(View.GONE);
			}

			TextView ltoPromoCodeTv = (TextView)ltoLayout.findViewById(R.id.ltoPromoCodeTv);
			ltoPromoCodeTv.setText(Html.fromHtml("<b>" +getString(R.string.partner_detail_promotional_code)+ "</b> " +lto.getLtoPromoCode()));
			util.optEnlargeText(ltoPromoCodeTv);
			
			TextView travelDatesTv = (TextView)ltoLayout.findViewById(R.id.travelDatesTv);
			String startDate = lto.getTravelStartDate();
			// Both a real null and the literal text "null" count as missing. A missing start
			// becomes date_now and a missing end becomes date_ongoing.
			if (startDate == null || startDate.equals("null")) {
				startDate = getString(R.string.date_now);
			}
			String endDate = lto.getTravelEndDate();
			if (endDate == null || endDate.equals("null")) {
				endDate = getString(R.string.date_ongoing);
			}
			// For example, a start of "null" and an end of null are both replaced, so date_range
			// is filled with the now and ongoing strings.
			travelDatesTv.setText(Html.fromHtml("<b>" +getString(R.string.partner_detail_travel_dates)+ "</b> " +getString(R.string.date_range, startDate, endDate)));
			util.optEnlargeText(travelDatesTv);
			
			TextView bookDateTv = (TextView)ltoLayout.findViewById(R.id.bookDateTv);
			String bookingEndDate = lto.getBookingEndDate();
			if (bookingEndDate == null || bookingEndDate.equals("null")) {
				bookingEndDate = getString(R.string.date_ongoing);
			}
			bookDateTv.setText(Html.fromHtml("<b>" +getString(R.string.partner_detail_book_date)+ "</b> " +bookingEndDate));
			util.optEnlargeText(bookDateTv);
			
			// Read before the listener is built, so a click uses the website of the LTO's own
			// partner as it was during setup.
			final String partnerUrl = lto.getPartner().getWebsite();
			
			Button ltoWebsiteButton = (Button)ltoLayout.findViewById(R.id.ltoWebsiteButton);
			ltoWebsiteButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// An empty or null booking URL falls back to the partner website. Because of
					// the visibility rule below, this button is visible only in that case.
					String url = bookingUrl;
					if (url == null || url.equals("")) {
						url = partnerUrl;
					}
					util.launchWebsite(url, partner, "LTO");
				}
			});
			
			// The website button shows only when there is no booking URL. The reservation button
			// needs both a booking URL and the lodging category, so a non-lodging LTO that has a
			// booking URL shows neither.
			if (bookingUrl == null || bookingUrl.equals("")) {
				ltoReservationButton.setVisibility(View.GONE);
			} else {
				ltoWebsiteButton.setVisibility(View.GONE);
			}
			util.optEnlargeText(ltoWebsiteButton);
			
			// Copied into a final local so the anonymous listener can capture this iteration's ID.
			final Integer ltoId = lto.getId();
			
			Button ltoCouponButton = (Button)ltoLayout.findViewById(R.id.ltoCouponButton);
			ltoCouponButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(instance, CouponActivity.class);
					intent.putExtra("offerId", ltoId);
					intent.putExtra("offerType", SaveConstants.OFFER_TYPE_LTO);
					startActivity(intent);
				}
			});
			
			// disable the coupon button if there is no image to display
			if (lto.getImage() == null || lto.getImage().length() < 1) {
				ltoCouponButton.setVisibility(View.GONE);
			}
			util.optEnlargeText(ltoCouponButton);
			
			// disable the partner details button, as this screen *is* the partner detail screen
			Button partnerDetailsButton = (Button)ltoLayout.findViewById(R.id.partnerDetailsButton);
			partnerDetailsButton.setVisibility(View.GONE);
			util.optEnlargeText(partnerDetailsButton);
		}
		
		// header for deal section
		TextView dealHeader = (TextView)findViewById(R.id.dealHeader);
		dealHeader.setTypeface(util.getLatoFont());
		util.optEnlargeText(dealHeader);
		
		dealName = (TextView)findViewById(R.id.dealName);
		dealName.setText(deal.getName());
		util.optEnlargeText(dealName);
		
		dealReservationButton = (Button)findViewById(R.id.dealReservationButton);
		// The reservation and website buttons share the same logic: use the deal website unless it
		// is null, "null" or empty, else the deal partner's website. Both tag the launch as
		// "Deal".
		dealReservationButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String dealWebsite = deal.getWebsite();
				if (dealWebsite == null || dealWebsite.equals("null") || dealWebsite.equals("")) {
					dealWebsite = deal.getPartner().getWebsite();
				}
				util.launchWebsite(dealWebsite, partner, "Deal");
			}
		});
		util.optEnlargeText(dealReservationButton);
		
		dealPromoCodeTv = (TextView)findViewById(R.id.dealPromoCodeTv);
		dealPromoCodeTv.setText(Html.fromHtml("<b>" +getString(R.string.partner_detail_promotional_code)+ "</b> " +deal.getPromoCode()));
		util.optEnlargeText(dealPromoCodeTv);
		
		dealWebsiteButton = (Button)findViewById(R.id.dealWebsiteButton);
		dealWebsiteButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String dealWebsite = deal.getWebsite();
				if (dealWebsite == null || dealWebsite.equals("null") || dealWebsite.equals("")) {
					dealWebsite = deal.getPartner().getWebsite();
				}
				util.launchWebsite(dealWebsite, partner, "Deal");
			}
		});
		util.optEnlargeText(dealWebsiteButton);
		
		// some "deals" which are actually attractions need the text of this button overwritten
		if (Util.categoryMatch(deal.getCategories(), SaveConstants.CATEGORY_ATTRACTIONS)) { 
			dealWebsiteButton.setText(getString(R.string.partner_detail_website_button_attractions));
		}
		// Lodging deals keep only the reservation button; all others keep only the website button.
		// The attractions relabelling above only matters when the website button stays visible.
		if (Util.categoryMatch(deal.getCategories(), SaveConstants.CATEGORY_LODGING)) { 
			dealWebsiteButton.setVisibility(View.GONE);
		} else {
			dealReservationButton.setVisibility(View.GONE);
		}
		
		dealCouponButton = (Button)findViewById(R.id.dealCouponButton);
		dealCouponButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(instance, CouponActivity.class);
				// The deal ID is read when the button is clicked, not when it is set up.
				intent.putExtra("offerId", deal.getId());
				intent.putExtra("offerType", SaveConstants.OFFER_TYPE_DEAL);
				startActivity(intent);
			}
		});
		
		// disable the coupon button if there is no image to display
		if (deal.getImages() == null || deal.getImages().size() == 0) {
			dealCouponButton.setVisibility(View.GONE);
		}
		util.optEnlargeText(dealCouponButton);
		
		dealDescription = (TextView)findViewById(R.id.dealDescription);
		// The description comes from the partner, not the deal, and is rendered as HTML.
		dealDescription.setText(Html.fromHtml(partner.getDescription()));
		util.optEnlargeText(dealDescription);
	}
	
	/**
	 * On SQLException it logs, shows a toast and reports the exception. Fields not yet assigned
	 * keep their previous values, so ltos stays the initial empty list.
	 */
	public void retrieveData() {
		DatabaseHelper helper = getHelper();
		Dao<Lto, Integer> ltoDao;
		Dao<Deal, Integer> dealDao;
		try {
			ltoDao = helper.getLtoDao();
			dealDao = helper.getDealDao();
			// Matches every LTO whose "partner" column equals partnerId; no ordering is requested.
			ltos = ltoDao.query(ltoDao.queryBuilder().where().eq("partner", partnerId).prepare());
			
			// queryForFirst returns only one deal even when the partner has several.
			deal = dealDao.queryForFirst(dealDao.queryBuilder().where().eq("partner", partnerId).prepare());
			partner = deal.getPartner();
			
			// The partner view is logged here, once per load, with the same parameter keys as the
			// share event.
			Map<String, String> flurryParams = new HashMap<String,String>();
			flurryParams.put("PartnerId", partner.getId().toString());
			flurryParams.put("PartnerName", partner.getName());
			FlurryAgent.logEvent("PartnerView", flurryParams);
		} catch (SQLException se) {
			// The exception goes both to the log and to L.reportException, while the user sees
			// only the generic database error string.
			L.e(TAG, "SQL error retrieving data for detail activity", se);
			Toast.makeText(this.instance, getString(R.string.error_database), Toast.LENGTH_LONG).show();
			L.reportException(se);
		}
	}
}
