/*
 * Lists every Lto row from the database in a ListView, one card per offer. onCreate loads all rows
 * through the ORMLite Lto DAO in retrieveData and only then builds the adapter in createLtoList,
 * so the adapter wraps the same list object that getView later indexes through the ltos field.
 * Each row refreshes its Lto from the database, fills in partner and offer text, and wires buttons
 * that share, show a map, book, open the partner site, show a coupon or open partner details,
 * hiding the ones the offer has no data for.
 */
package com.eltevik.save;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.j256.ormlite.dao.Dao;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.eltevik.save.data.Category;
import com.eltevik.save.data.DatabaseHelper;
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

public class LtoActivity extends SaveBaseActivity {

	public final static String TAG = LtoActivity.class.getName();

	/**
	 * Replaced as a whole by retrieveData; if the query fails it stays the initial empty list,
	 * which leaves the empty view showing.
	 */
	List<Lto> ltos = new ArrayList<Lto>();
	protected ListView list;
	protected LtoActivity instance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		L.d(TAG, "onCreate()");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.lto);
		instance = this;
		util.setupActionBar();

		TextView ltoHeader = (TextView) findViewById(R.id.ltoHeaderTv);
		ltoHeader.setTypeface(util.getPtSerifFont());

		// Order matters: retrieveData reassigns ltos, so building the adapter first would bind it
		// to the old empty list while getView reads the new one.
		retrieveData();
		createLtoList();

	}

	protected void createLtoList() {
		list = (ListView) findViewById(R.id.lto_list);
		LtoAdapter adapter = new LtoAdapter(this, R.layout.lto, ltos);
		list.setAdapter(adapter);
		// The empty view shows whenever the adapter has no rows, including after a failed query.
		list.setEmptyView(findViewById(R.id.empty_view));
	}

	/**
	 * Loads every Lto row into ltos in one queryForAll call; on SQLException nothing is rethrown
	 * and ltos keeps its previous value.
	 */
	protected void retrieveData() {
		DatabaseHelper databaseHelper = getHelper();
		try {
			Dao<Lto, Integer> ltoDao = databaseHelper.getLtoDao();
			ltos = ltoDao.queryForAll();
		} catch (SQLException se) {
			L.reportException(se);
			// A failed query is reported and dialog id 2 is shown over the empty list.
			showDialog(SaveConstants.DIALOG_DATABASE_ERROR);
		}
	}

	/**
	 * Binds rows by position, reading each Lto from the activity's ltos field rather than from the
	 * adapter's own list.
	 */
	protected class LtoAdapter extends ArrayAdapter<Lto> {

		public LtoAdapter(Context context, int textViewResourceId,
				List<Lto> objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled convertView keeps whatever visibility the previous row left, which is why
			// each optional view below is set back to VISIBLE before its hide checks.
			final View v;
			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.lto_list_item, null);
			} else {
				v = convertView;
			}
			final Lto currentLto = ltos.get(position);
			if (currentLto != null) {

				ImageView ltoImage = (ImageView) v
						.findViewById(R.id.ltoImageIv);

				try {
					L.d(TAG, "refreshing LTO");
					Dao<Lto, Integer> ltoDao = getHelper().getLtoDao();

					// ORMLite refresh reloads this object's fields from its database row before
					// binding; a SQLException becomes an unchecked RuntimeException that
					// propagates out of getView.
					ltoDao.refresh(currentLto);
				} catch (SQLException se) {
					throw new RuntimeException(se);
				}

				String imageUrl = currentLto.getPartner().getImage();

				// The literal text "null" counts as a missing value; the partner image loads
				// through ImageLoader only on large screens, and INVISIBLE versus GONE decides
				// whether the image still takes up space.
				if (imageUrl == null || imageUrl.equals("null")) {
					ltoImage.setVisibility(View.INVISIBLE);
				}
				else {
					if (util.isLargeScreen()) {
						ltoImage.setVisibility(View.VISIBLE);
						ImageLoader.getInstance().displayImage(imageUrl, ltoImage);
					}
					else {
						ltoImage.setVisibility(View.GONE);
					}
				}

				final Partner partner = currentLto.getPartner();
				TextView partnerNameTv = (TextView) v
						.findViewById(R.id.partnerNameTv);
				partnerNameTv.setText(partner.getName());

				TextView partnerAddressTv = (TextView) v
						.findViewById(R.id.partnerAddressTv);
				partnerAddressTv.setText(partner.getAddress());

				ImageButton shareButton = (ImageButton) v
						.findViewById(R.id.shareButton);
				shareButton.setOnTouchListener(new TintOnTouchListener());
				// Each click logs a ShareButton analytics event with the partner's id and name,
				// then opens the share chooser with the share message and this offer's share URL.
				shareButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Map<String, String> flurryParams = new HashMap<String, String>();
						flurryParams.put("PartnerId", partner.getId()
								.toString());
						flurryParams.put("PartnerName", partner.getName());
						FlurryAgent.logEvent("ShareButton", flurryParams);

						SocialShareChooser chooser = new SocialShareChooser(
								instance);
						chooser.setMessage(getString(R.string.shareMessage));
						chooser.setLink(currentLto.getShareUrl());
						chooser.showDialog();
					}
				});

				ImageButton partnerMapButton = (ImageButton) v
						.findViewById(R.id.partnerMapButton);
				partnerMapButton.setOnTouchListener(new TintOnTouchListener());
				partnerMapButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View clickedView) {
						Intent intent = new Intent(instance,
								PartnerMapActivity.class);
						intent.putExtra("partnerId", partner.getId());
						startActivity(intent);
					}
				});

				TextView ltoRateTv = (TextView) v.findViewById(R.id.ltoRateTv);
				ltoRateTv.setText(currentLto.getLtoRate());
				ltoRateTv.setVisibility(View.VISIBLE);

				Button ltoReservationButton = (Button) v
						.findViewById(R.id.ltoReservationButton);
				ltoReservationButton.setVisibility(View.VISIBLE);
				ltoReservationButton.setOnTouchListener(new TintOnTouchListener());
				ltoReservationButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						util.launchWebsite(currentLto.getBookingUrl(), partner,
								"LTO");
					}
				});

				// hide reservations button if not lodging partner
				Category lodgingCategory = new Category();
				// The check depends on Category.equals matching this fresh Category, which has
				// only its catId set, against the entries of getCategories.
				lodgingCategory.setCatId(SaveConstants.CATEGORY_LODGING);

				// Non-lodging offers also lose the rate text, not only the reservation button.
				if (!currentLto.getCategories().contains(lodgingCategory)) {
					ltoRateTv.setVisibility(View.GONE);
					ltoReservationButton.setVisibility(View.GONE);
				}

				TextView ltoPromoCodeTv = (TextView) v
						.findViewById(R.id.ltoPromoCodeTv);
				// Html.fromHtml renders the label in bold followed by the plain promo code, for
				// example "<b>Label</b> CODE".
				String promoCode = "<b>"
						+ getString(R.string.partner_detail_promotional_code)
						+ "</b> " + currentLto.getLtoPromoCode();
				ltoPromoCodeTv.setText(Html.fromHtml(promoCode));

				TextView travelDatesTv = (TextView) v.findViewById(R.id.travelDatesTv);
				String startDate = currentLto.getTravelStartDate();
				// A missing start or end date falls back to the now and ongoing strings, and both
				// are then formatted through the date_range resource with two arguments.
				if (startDate == null || startDate.equals("null"))
					startDate = getString(R.string.date_now);
				String endDate = currentLto.getTravelEndDate();
				if (endDate == null || endDate.equals("null"))
					endDate = getString(R.string.date_ongoing);
				String string = "<b>" + getString(R.string.partner_detail_travel_dates) + "</b> " + getString(R.string.date_range, startDate, endDate);
				travelDatesTv.setText(Html.fromHtml(string));

				TextView bookDateTv = (TextView) v
						.findViewById(R.id.bookDateTv);
				// Same fallback for the booking end date: ongoing when missing or the text "null".
				String bookingEndDate = currentLto.getBookingEndDate();
				if (bookingEndDate == null
						|| bookingEndDate.equals("null"))
					bookingEndDate = getString(R.string.date_ongoing);
				string = "<b>" + getString(R.string.partner_detail_book_date)
						+ "</b> " + bookingEndDate;
				bookDateTv.setText(Html.fromHtml(string));

				Button ltoWebsiteButton = (Button) v
						.findViewById(R.id.ltoWebsiteButton);
				ltoWebsiteButton.setVisibility(View.VISIBLE);
				ltoWebsiteButton.setOnTouchListener(new TintOnTouchListener());
				ltoWebsiteButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						util.launchWebsite(partner.getWebsite(), partner, "LTO");
					}
				});

				Button ltoCouponButton = (Button) v
						.findViewById(R.id.ltoCouponButton);
				ltoCouponButton.setVisibility(View.VISIBLE);
				ltoCouponButton.setOnTouchListener(new TintOnTouchListener());
				ltoCouponButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(instance,
								CouponActivity.class);
						intent.putExtra("offerId", currentLto.getId());
						intent.putExtra("offerType",
								SaveConstants.OFFER_TYPE_LTO);
						startActivity(intent);
					}
				});

				// The coupon screen is offered only when the offer has a non-empty image;
				// otherwise the button is hidden.
				if (currentLto.getImage() == null
						|| currentLto.getImage().length() < 1) {
					ltoCouponButton.setVisibility(View.GONE);
				}

				Button partnerDetailsButton = (Button) v
						.findViewById(R.id.partnerDetailsButton);
				partnerDetailsButton.setOnTouchListener(new TintOnTouchListener());
				partnerDetailsButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(instance,
								PartnerDetailActivity.class);
						intent.putExtra("partnerId", currentLto.getPartner()
								.getId());
						startActivity(intent);
					}
				});

				// Combined with the lodging check above, the reservation button stays only for
				// lodging offers with a non-empty booking URL, and the website button stays only
				// when the booking URL is null or empty.
				if (currentLto.getBookingUrl() == null
						|| currentLto.getBookingUrl().equals("")) {
					ltoReservationButton.setVisibility(View.GONE);
				} else {
					ltoWebsiteButton.setVisibility(View.GONE);
				}
			}

			// Returned even when the list entry is null, in which case the fresh or recycled view
			// is left unbound.
			return v;
		}

	}
}
