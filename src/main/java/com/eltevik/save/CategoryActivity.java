/*
 * Shows the Lto offers and Deal offers of one category as a two-section list with a pinned section
 * header, and opens a partner's details when a row is tapped. The category code comes from the
 * launching intent and sets the title text and the category bar. It then drives the database
 * queries in formatOffersForListView, which DealListAdapter runs when it is built and again
 * whenever changeCategory reloads it. The adapter keeps the result as ordered (header, offers)
 * pairs and maps each flat list position to a section and an index by walking the section sizes.
 * Each row reloads its offer from the database before it is drawn.
 */
package com.eltevik.save;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.foound.widget.AmazingAdapter;
import com.foound.widget.AmazingListView;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.eltevik.save.data.Category;
import com.eltevik.save.data.DatabaseHelper;
import com.eltevik.save.data.Deal;
import com.eltevik.save.data.HotelComparator;
import com.eltevik.save.data.Lto;
import com.eltevik.save.data.Offer;
import com.eltevik.save.data.OfferComparator;
import com.eltevik.save.data.Partner;
import com.eltevik.save.util.L;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CategoryActivity extends SaveBaseActivity implements Categorized {
	protected static final String TAG = CategoryActivity.class.getName();
	/**
	 * Holds this activity so the row click listeners can use it as the Context for their intents.
	 */
	protected CategoryActivity instance;
	AmazingListView dealsLv;
	/**
	 * The category whose offers are listed; every query in formatOffersForListView reads it, and
	 * changeCategory replaces it.
	 */
	Integer categoryCode;
	DealListAdapter adapter;
	TextView categoryNameTv;
	String categoryName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		L.d(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.category);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			L.d(TAG, "extras is not null");
			// getInt returns a primitive int, 0 when the key is missing, so once extras exist the
			// boxed code here is never null.
			categoryCode  = extras.getInt("category");
		}
		// without a category, fall back to 0 ("All")
		if (categoryCode == null) {
			categoryCode = SaveConstants.CATEGORY_ALL;
		}
		
		// The view must be found before setCategoryName, which writes the name into it.
		categoryNameTv = (TextView) findViewById(R.id.categoryNameTv);
		setCategoryName(categoryCode);
		categoryNameTv.setTypeface(util.getPtSerifFont());
		
		instance = this;
		util.setupActionBar();

		L.d(TAG, "categoryCode: " + categoryCode);
		util.setupCategoryBar(categoryCode);
		
		// Building the adapter runs the queries, so this has to come after categoryCode is
		// settled.
		setupList();
	}

	/**
	 * Attaches a header view for the list to keep pinned, then creates the adapter, which loads
	 * the data for categoryCode at once.
	 */
	protected void setupList() {
		dealsLv = (AmazingListView) findViewById(R.id.dealsLv);
		View pinnedHeader = LayoutInflater.from(this).inflate(
				R.layout.deal_list_header, dealsLv, false);
		dealsLv.setPinnedHeaderView(pinnedHeader);

		adapter = new DealListAdapter();
		dealsLv.setAdapter(adapter);
		dealsLv.setEmptyView(findViewById(R.id.empty_view));
	}


	/**
	 * Builds the list model as two (header, offers) pairs, Lto offers first and deals second, each
	 * sorted with OfferComparator. For a specific category each side uses a subquery: Category
	 * rows whose catId equals the code give the lto (or deal) ids, and only those rows are loaded.
	 * For CATEGORY_ALL every row is loaded. On SQLException the error is logged and reported and a
	 * dialog is shown, and the pairs added so far are returned, possibly none.
	 */
	public List<Pair<String, List<Offer>>> formatOffersForListView() {

		L.d(TAG, "formatOffersForListView()");
		if (categoryCode == null) {
			categoryCode = SaveConstants.CATEGORY_ALL;
		}
		List<Pair<String, List<Offer>>> all = new ArrayList<Pair<String, List<Offer>>>();
		Pair<String, List<Offer>> p;
		DatabaseHelper databaseHelper = getHelper();
	    try {
		    Dao<Category, Integer> categoryDao = databaseHelper.getCategoryDao();
	    	Dao<Lto, Integer> ltoDao = databaseHelper.getLtoDao();
	    	Dao<Deal, Integer> dealDao = databaseHelper.getDealDao();

	    	List<Offer> offers = new ArrayList<Offer>();
	    	List<Lto> ltos;
	    	if (categoryCode != null && categoryCode != SaveConstants.CATEGORY_ALL) {
			    QueryBuilder<Category, Integer> ltoCategoryQueryBuilder = categoryDao.queryBuilder();
	    		// Selecting only the lto column lets this builder serve as the IN subquery on the
	    		// Lto ids below.
	    		ltoCategoryQueryBuilder.selectColumns("lto");
	    		ltoCategoryQueryBuilder.where().eq("catId", categoryCode);
	    		
	    		QueryBuilder<Lto, Integer> ltoQueryBuilder = ltoDao.queryBuilder();
	    		ltoQueryBuilder.where().in("id", ltoCategoryQueryBuilder);
	    		PreparedQuery<Lto> ltosPerCategoryQuery = ltoQueryBuilder.prepare();
		    	ltos = ltoDao.query(ltosPerCategoryQuery);
	    	} else {
		    	ltos = ltoDao.queryForAll();
	    	}
	    	offers.addAll(ltos);
		    Collections.sort(offers, new OfferComparator());
		    p = Pair.create(
		    		getString(R.string.section_header_ltos),
		    		offers);
		    all.add(p);
	    	List<Deal> deals;
	    	if (categoryCode != null && categoryCode != SaveConstants.CATEGORY_ALL) {
			    QueryBuilder<Category, Integer> dealCategoryQueryBuilder = categoryDao.queryBuilder();
	    		dealCategoryQueryBuilder.selectColumns("deal");
	    		dealCategoryQueryBuilder.where().eq("catId", categoryCode);
	    		
	    		QueryBuilder<Deal, Integer> dealQueryBuilder = dealDao.queryBuilder();
	    		dealQueryBuilder.where().in("id", dealCategoryQueryBuilder);
	    		PreparedQuery<Deal> dealsPerCategoryQuery = dealQueryBuilder.prepare();
		    	deals = dealDao.query(dealsPerCategoryQuery);
	    	} else {
		    	deals = dealDao.queryForAll();
	    	}
	    	// A new list is needed here because the Lto list is already held by the first pair and
	    	// would otherwise be mixed with the deals.
	    	offers = new ArrayList<Offer>();
	    	offers.addAll(deals);
		    Collections.sort(offers, new OfferComparator());
		    // Collections.sort is stable, so for lodging the HotelComparator order wins and the
		    // earlier OfferComparator order only breaks its ties.
		    if (categoryCode != null && categoryCode == SaveConstants.CATEGORY_LODGING) {
			    Collections.sort(offers, new HotelComparator());
		    }
		    p = Pair.create(
		    		getString(R.string.section_header_deals),
		    		offers);
		    all.add(p);
			
	    } catch (SQLException se) {
	    	L.e(TAG, "error while retrieving data", se);
	    	showDialog(SaveConstants.DIALOG_DATABASE_ERROR);
	    	L.reportException(se);
	    }
		return all;
	}

	/**
	 * Serves flat list positions over the sections in all, with the Lto section first and then the
	 * deals. With 3 Lto offers and 5 deals the count is 8, and position 4 falls in section 1 at
	 * index 4 - 3 = 1.
	 */
	class DealListAdapter extends AmazingAdapter {
		List<Pair<String, List<Offer>>> all;

		public DealListAdapter() {
			all = formatOffersForListView();
		}

		/**
		 * Reloads from the database for the current categoryCode; notifyDataSetChanged must
		 * follow, as changeCategory does.
		 */
		public void fillData() {
			all = formatOffersForListView();
		}

		/**
		 * Returns the flat position of an offer by adding the sizes of the earlier sections to its
		 * index within its own section, or null if no section holds it; contains and indexOf match
		 * by the offer's equals.
		 */
		protected Integer getItemNumber(Offer offer) {
			Integer number = 0;
			for (Pair<String, List<Offer>> p : all) {
				List<Offer> l = p.second;
				if (l.contains(offer)) {
					number += l.indexOf(offer);
					return number;
				} else {
					number += l.size();
				}
			}
			return null;
		}

		@Override
		public int getCount() {
			int res = 0;
			for (int i = 0; i < all.size(); i++) {
				res += all.get(i).second.size();
			}
			return res;
		}

		@Override
		public Offer getItem(int position) {
			int c = 0;
			for (int i = 0; i < all.size(); i++) {
				if (position >= c && position < c + all.get(i).second.size()) {
					return all.get(i).second.get(position - c);
				}
				c += all.get(i).second.size();
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		protected void onNextPageRequested(int page) {
		}

		@Override
		protected void bindSectionHeader(View view, int position,
				boolean displaySectionHeader) {
			if (displaySectionHeader) {
				view.findViewById(R.id.header).setVisibility(View.VISIBLE);
				TextView header = (TextView) view.findViewById(R.id.header);
				header.setText(getSections()[getSectionForPosition(position)]);
				header.setTypeface(util.getPtSerifFont());
				header.setTextSize(24);
			} else {
				view.findViewById(R.id.header).setVisibility(View.GONE);
			}
		}

		@Override
		public View getAmazingView(int position, View convertView,
				ViewGroup parent) {
			View res = convertView;
			if (res == null) {
				res = getLayoutInflater().inflate(R.layout.deal_list_item, null);
			}
			ImageView dealImageIv = (ImageView) res.findViewById(R.id.dealImageIv);
			if (util.isLargeScreen()) {
				ViewGroup.LayoutParams params = dealImageIv.getLayoutParams();
				params.width = util.dipToInt(100);
				params.height = util.dipToInt(100);
				dealImageIv.setLayoutParams(params);
			}
			TextView partnerNameTv = (TextView) res.findViewById(R.id.partnerNameTv);
			TextView dealDescriptionTv = (TextView) res.findViewById(R.id.dealDescriptionTv);

			// Final so that the click listener below can capture it.
			final Offer offer = getItem(position);
			
			res.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Partner p = offer.getPartner();
					Intent intent = new Intent(instance, PartnerDetailActivity.class);
					intent.putExtra("partnerId", p.getId());
					startActivity(intent);
				}
			});

			L.d(TAG, "dealImageIv: " + dealImageIv + " offer: " + offer);
			L.d(TAG, "offer's partner: " + offer.getPartner());

			// refresh the Offer object so we get the latest info
			try {
				// The refresh goes through the DAO that matches the runtime class; an SQLException
				// is rethrown unchecked, which ends the row binding.
				if (offer instanceof Lto) {
					L.d(TAG, "refreshing lto offer");
					Dao<Lto, Integer> ltoDao = getHelper().getLtoDao();
					ltoDao.refresh((Lto) offer);
				} else if (offer instanceof Deal) {
					L.d(TAG, "refreshing deal offer");
					Dao<Deal, Integer> dealDao = getHelper().getDealDao();
					dealDao.refresh((Deal) offer);
				} else {
					L.e(TAG, "offer is unrecognized class" + offer.getClass().toString());
				}
			} catch (SQLException se) {
				throw new RuntimeException(se);
			}

			L.d(TAG, "offer's partner's image: " + offer.getPartner().getImage());
			ImageLoader.getInstance().displayImage(
					offer.getPartner().getImage(), dealImageIv);
			partnerNameTv.setText(offer.getPartner().getName());
			dealDescriptionTv.setText(offer.getName());
			return res;
		}

		@Override
		public void configurePinnedHeader(View header, int position, int alpha) {
			TextView sectionHeader = (TextView) header;
			sectionHeader.setTypeface(util.getPtSerifFont());
			sectionHeader.setTextSize(24);
			sectionHeader
					.setText(getSections()[getSectionForPosition(position)]);
		}

		@Override
		public int getPositionForSection(int section) {
			if (section < 0)
				section = 0;
			if (section >= all.size())
				section = all.size() - 1;
			int c = 0;
			for (int i = 0; i < all.size(); i++) {
				if (section == i) {
					return c;
				}
				c += all.get(i).second.size();
			}
			return 0;
		}

		@Override
		public int getSectionForPosition(int position) {
			int c = 0;
			for (int i = 0; i < all.size(); i++) {
				if (position >= c && position < c + all.get(i).second.size()) {
					return i;
				}
				c += all.get(i).second.size();
			}
			return -1;
		}

		@Override
		public String[] getSections() {
			String[] res = new String[all.size()];
			for (int i = 0; i < all.size(); i++) {
				res[i] = all.get(i).first;
			}
			return res;
		}
	}
	
	@Override
	public void changeCategory(Integer category) {
		categoryCode = category;
		adapter.fillData();
		adapter.notifyDataSetChanged();
		setCategoryName(categoryCode);
	}

	/**
	 * Maps the four named category codes to their titles; null and any other code show the
	 * all-categories title.
	 */
	protected void setCategoryName(Integer categoryCode) {
		L.d(TAG, "categoryCode: " + categoryCode);
		if (categoryCode != null) {
			switch (categoryCode) {
				case SaveConstants.CATEGORY_RESTAURANTS:
					categoryName = getString(R.string.category_restaurants);
					break;
				case SaveConstants.CATEGORY_SHOPPING:
					categoryName = getString(R.string.category_shopping);
					break;
				case SaveConstants.CATEGORY_ATTRACTIONS:
					categoryName = getString(R.string.category_attractions);
					break;
				case SaveConstants.CATEGORY_LODGING:
					categoryName = getString(R.string.category_lodging);
					break;
				default:
					categoryName = getString(R.string.category_all);
					break;
			}
		} else {
			categoryName = getString(R.string.category_all);
		}
		categoryNameTv.setText(categoryName);
	}
}
