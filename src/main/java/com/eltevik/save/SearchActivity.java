/*
 * Shows a searchable list of offers by merging deals and LTOs, read through ORMLite DAOs, into one
 * list. onCreate builds the views and loads every offer. The search box or button then calls
 * runSearch, which hides the keyboard, logs the query to Flurry and reloads through retrieveData.
 * retrieveData replaces the shared offers list, combineInOrder fills it, and createSearchList
 * binds a fresh SearchAdapter to it. SearchAdapter draws each row and opens PartnerDetailActivity
 * for the tapped offer's partner.
 */
package com.eltevik.save;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.eltevik.save.data.DatabaseHelper;
import com.eltevik.save.data.Deal;
import com.eltevik.save.data.Lto;
import com.eltevik.save.data.Offer;
import com.eltevik.save.data.OfferComparator;
import com.eltevik.save.data.Partner;
import com.eltevik.save.util.L;
import com.eltevik.save.util.StringUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchActivity extends SaveBaseActivity {

    protected static final String TAG = SearchActivity.class.getName();

    /**
     * Kept so the anonymous and inner listener classes can pass this activity as the Intent
     * context.
     */
    protected SearchActivity instance;
    /**
     * Created in onCreate; the lifecycle callbacks, onCreateDialog and getView all rely on it, so
     * it must exist before any of them runs.
     */
    protected Util util;

    protected ListView list;
    /**
     * Replaced by each retrieveData call and filled by combineInOrder; the adapter and the click
     * listeners read this same list by position.
     */
    List<Offer> offers;

    SearchAdapter adapter;

    EditText searchBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.search);

        instance = this;

        util = new Util(this);
        util.setupActionBar();

        // Apply font to header text
        TextView searchHeaderTv = (TextView)findViewById(R.id.searchHeaderTv);
        searchHeaderTv.setTypeface(util.getPtSerifFont());

        // Set up the search box
        searchBox = (EditText) findViewById(R.id.searchBox);
        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            // Any editor action, whatever its actionId or key event, runs the search, and
            // returning true consumes it so the default handling does not run.
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                runSearch();
                return true;
            }
        });

        Button runSearchButton = (Button) findViewById(R.id.runSearchButton);
        runSearchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                runSearch();
            }
        });

        // Initialize the list
        list = (ListView)findViewById(R.id.searchLv);

        // If there's no data, a generic message will appear
        list.setEmptyView(findViewById(R.id.empty_view));

        // Retrieve all data for the initial view
        retrieveData();
    }

    /**
     * Runs on every editor action and button click; the raw text goes to the Flurry event, and
     * retrieveData passes it through StringUtils.escapeForLikeStatements before querying.
     */
    protected void runSearch() {

        // Hide keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flag 0 puts no restriction on the hide, so the keyboard is hidden whether it was opened
        // explicitly or implicitly.
        imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);

        // Run search
        String searchText = searchBox.getText().toString();
        Map<String,String> flurryParams = new HashMap<String, String>();
        flurryParams.put("SearchQuery", searchText);
        FlurryAgent.logEvent("Search", flurryParams);
        retrieveData(searchText);
    }

    /**
     * Appends ltos and deals to offers, which must already be non-null, after sorting both lists
     * in place with OfferComparator. The merge walks the deals once, and before each deal it adds
     * every remaining LTO whose partner name is less than or equal to the deal's, so on equal
     * names the LTO comes first. Example by partner name: LTOs [A, C] and deals [B, D]; before B,
     * A is added and C stops the loop; before D, C is added and the index reaches the end; the
     * result is A, B, C, D. Partner names must be non-null.
     */
    protected void combineInOrder(List<Lto> ltos, List<Deal> deals) {
        
        OfferComparator c = new OfferComparator();
        Collections.sort(ltos, c);
        Collections.sort(deals, c);

        int ltoIndex = 0;

        for (Deal deal : deals) {

            String dealPartnerName = deal.getPartner().getName();

            // Skipped once every LTO has been used, so later deals are added alone.
            if (ltoIndex < ltos.size()) {
                // As long as there are more LTOs, insert them into the list the right way
                Lto lto = ltos.get(ltoIndex);
                String ltoPartnerName = lto.getPartner().getName();

                // The merge test compares partner names alone with String.compareTo, which is
                // case-sensitive.
                while (dealPartnerName.compareTo(ltoPartnerName) >= 0) {
                    offers.add(lto);
                    ltoIndex++;
                    // Without this break the next get would read past the end of ltos.
                    if (ltoIndex >= ltos.size()) {
                        // End of the LTO list
                        break;
                    }
                    lto = ltos.get(ltoIndex);
                    ltoPartnerName = lto.getPartner().getName();
                }
            }

            offers.add(deal);
        }

        // If there are any LTOs left, add them all
        while (ltoIndex < ltos.size()) {
            // LTOs whose partner names sort after the last deal's end up here, at the tail of the
            // list.
            offers.add(ltos.get(ltoIndex));
            ltoIndex++;
        }

        // When offers started empty, its size equals the sum of the other two sizes.
        L.e(TAG, "LTOs length: " + ltos.size() + " Deals length: " + deals.size() + " Offers size: " + offers.size());
    }

    /**
     * Retrieves the deals and LTOs matching the search text (all of them if the text is empty),
     * and combines them into the sorted offer list.
     */
    protected void retrieveData(String searchText) {

        // A new list on every call; because all queries run before combineInOrder, a SQLException
        // leaves it empty.
        offers = new ArrayList<Offer>();
        DatabaseHelper databaseHelper = getHelper();

        try {

            Dao<Lto, Integer> ltoDao = databaseHelper.getLtoDao();
            Dao<Deal, Integer> dealDao = databaseHelper.getDealDao();

            // Null comes from retrieveData() and the empty string from an empty search box; both
            // load every row of both tables.
            if (searchText == null || searchText.equals("")) {
                List<Lto> ltos = ltoDao.queryForAll();
                List<Deal> deals = dealDao.queryForAll();

                combineInOrder(ltos, deals);
            } else {

                // First query for partners ; their IDs are used as a subquery for deals and ltos
                Dao<Partner, Integer> partnerDao = databaseHelper.getPartnerDao();
                QueryBuilder<Partner, Integer> partnerQueryBuilder = partnerDao.queryBuilder();
                // Only the id column is selected so that this builder can serve as the IN subquery
                // below.
                partnerQueryBuilder.selectColumns("id");
                String searchQuery = StringUtils.escapeForLikeStatements(searchText);
                // The same pattern is matched against name, description and address; a match on
                // any one selects the partner.
                partnerQueryBuilder.where().like("name", searchQuery).or().like("description", searchQuery).or().like("address", searchQuery);
                // This runs the partner query on its own to log how many partners matched; the
                // deal and LTO queries below embed the builder as a subquery.
                List<Partner> partners = partnerDao.query(partnerQueryBuilder.prepare());
                L.e(TAG, "partners returned: " + partners.size());

                // Query deals/ltos
                QueryBuilder<Deal, Integer> dealQueryBuilder = dealDao.queryBuilder();
                // A deal is kept if its partner is among the matched partners or its own name
                // matches the pattern.
                dealQueryBuilder.where().in("partner", partnerQueryBuilder).or().like("name", searchQuery);
                List<Deal> deals = dealDao.query(dealQueryBuilder.prepare());

                QueryBuilder<Lto, Integer> ltoQueryBuilder = ltoDao.queryBuilder();
                // LTOs follow the same rule and reuse the partner builder as their subquery.
                ltoQueryBuilder.where().in("partner", partnerQueryBuilder).or().like("name", searchQuery);
                List<Lto> ltos = ltoDao.query(ltoQueryBuilder.prepare());

                combineInOrder(ltos, deals);
            }
        }
        catch (SQLException se) {
            L.reportException(se);
            L.e(TAG, "Error running search query", se);
            // showDialog leads to onCreateDialog, which hands the id to util; the steps below
            // still run and show the empty list.
            showDialog(SaveConstants.DIALOG_DATABASE_ERROR);
        }

        // Runs after both success and failure, so the list always shows the current offers.
        createSearchList();
        // Focus returns to the search box after each load, including the first one in onCreate.
        searchBox.requestFocus();
    }

    /**
     * Calls retrieveData(String) with no search query, to get all of the results.
     */
    protected void retrieveData() {
        retrieveData(null);
    }

    protected void createSearchList() {
        
        // getView is overridden and inflates search_list_item itself, so the layout id given here
        // does not draw the rows.
        adapter = new SearchAdapter(this, R.layout.search, offers);
        list.setAdapter(adapter);
    }

    protected class SearchAdapter extends ArrayAdapter<Offer> {

        public SearchAdapter(Context context, int textViewResourceId, List<Offer> objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // The ListView hands back recycled rows, and a new one is inflated only when it has
            // none to give.
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.search_list_item, null);
            }

            // make whole view clickable
            v.setOnClickListener(new ListItemClickListener(position));

            Offer currentOffer = null;
            // Guards against a position past the end of the list; in that case the row is returned
            // without its contents updated.
            if (offers.size() > position) {
                currentOffer = offers.get(position);
            }

            if (currentOffer != null) {

                // Set the image - hide it if the image url is empty
                ImageView offerImage = (ImageView)v.findViewById(R.id.offerImageIv);
                String imageUrl = currentOffer.getPartner().getImage();
                // Both null and the literal string "null" count as having no image.
                if (imageUrl != null && !imageUrl.equals("null")) {
                    offerImage.setVisibility(View.VISIBLE);
                    ImageLoader.getInstance().displayImage(imageUrl, offerImage);
                    
                    // On a large screen, the image is shown at a larger fixed size
                    if (util.isLargeScreen()) {
                        ViewGroup.LayoutParams params = offerImage.getLayoutParams();
                        params.width = util.dipToInt(100);
                        params.height = util.dipToInt(100);
                        offerImage.setLayoutParams(params);
                    }
                } else {
                    // INVISIBLE keeps the image's space in the row, so the text stays aligned with
                    // rows that do show an image.
                    offerImage.setVisibility(View.INVISIBLE);
                }

                // Set the partner name
                TextView partnerNameTv = (TextView)v.findViewById(R.id.partnerNameTv);
                partnerNameTv.setText(currentOffer.getPartner().getName());

                // Set the description
                TextView offerDescriptionTv = (TextView)v.findViewById(R.id.offerDescriptionTv);
                // The second line of the row shows the offer's own name.
                offerDescriptionTv.setText(currentOffer.getName());
            }

            return v;
        }

        /**
         * OnClick Listener for list items. On click, the partner's detail activity will open.
         *
         */
        private class ListItemClickListener implements android.view.View.OnClickListener {

            /**
             * Fixed at bind time; getView installs a new listener on every bind because recycled
             * views move to other positions.
             */
            int position;

            public ListItemClickListener(int position) {
                this.position = position;
            }

            @Override
            public void onClick(View v) {
                // Reads offers at tap time, so the position indexes whichever list is current
                // then.
                Offer offer = offers.get(position);
                Intent intent = new Intent(instance, PartnerDetailActivity.class);
                // The partner id is passed, not the offer id, so the deals and LTOs of one partner
                // open the same detail screen.
                intent.putExtra("partnerId", offer.getPartner().getId());
                startActivity(intent);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each lifecycle callback calls the base class first and then forwards to util.
        util.activityPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        util.activityResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        util.activityStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        util.activityStop();
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        L.d(TAG, "createDialog(" + id + ")");
        // Ids such as SaveConstants.DIALOG_DATABASE_ERROR are turned into dialogs by util.
        return util.createDialog(id);
    }
}
