package com.eltevik.save;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.eltevik.save.data.DatabaseHelper;
import com.eltevik.save.data.Partner;
import com.eltevik.save.map.PartnerItemizedOverlay;
import com.eltevik.save.map.PartnerOverlayItem;
import com.eltevik.save.util.L;

import java.sql.SQLException;
import java.util.List;

/* Shows the location of a single partner on a map.
 */
public class PartnerMapActivity extends MapActivity implements DatabaseUser {
	/**
	 * Tag used for all log output from this screen.
	 */
	protected static final String TAG = PartnerMapActivity.class.getName();
	protected boolean canUseUserLocation;
	protected PartnerMapActivity instance;
	protected MapView mapView;
	protected Util util;
	
	Integer partnerId;
	
	LocationManager locationManager;
	LocationListener locationListener;
	DatabaseHelper databaseHelper;
	Partner partner;
	MapItemizedOverlay userOverlay;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.partner_map);
        mapView = (MapView) findViewById(R.id.mapview);
        mapView.setBuiltInZoomControls(true); // <-- this enables built-in zoom controls

        final Bundle extras = getIntent().getExtras();
		if (extras == null) {
			L.e(TAG, "extras was null");
			throw new RuntimeException("no valid partner ID passed to partner map activity");
		}
		
		this.partnerId = extras.getInt("partnerId");
		if (partnerId == null) {
			L.e(TAG, "partner ID was null, but extras was not null");
			throw new RuntimeException("no valid partner ID passed to partner map activity");
		}

        // Each OpenHelperManager.getHelper call must be balanced by releaseHelper, which onDestroy
        // does.
        databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
		// util is created only after the extras check. The lifecycle methods below call it
		// unguarded.
		util = new Util(this);
		util.setupActionBar();
		util.activityCreate();
		
        // retrieve data from local database via ORMLite's DAO interface
        Dao<Partner, Integer> partnerDao;
        try {
			partnerDao = databaseHelper.getPartnerDao();
	        // queryForId gives null when no row has this ID.
	        partner = partnerDao.queryForId(partnerId);
		} catch (SQLException se) {
			L.e(TAG, "SQL error retrieving data for detail activity", se);
			Toast.makeText(this.instance, getString(R.string.error_database), Toast.LENGTH_LONG).show();
			L.reportException(se);
		}
		// no partner to show, whether the row is missing or the query failed
		if (partner == null) {
			finish();
			return;
		}
        
    	// get the initial map controller, and set its focus point to the center of our current partner
    	MapController mapController = mapView.getController();
	    // coordinates
		GeoPoint partnerLoc = new GeoPoint((int)(partner.getLatitude()*1e6), (int)(partner.getLongitude()*1e6));
		
		mapController.setCenter(partnerLoc);
		// Each zoom step doubles the scale, so level 16 is 2^15 times level 1.
		mapController.setZoom(16); //Zoom 1 is world view
		List<Overlay> mapOverlays = mapView.getOverlays();
		Drawable drawable = this.getResources().getDrawable(R.drawable.custom_pin_03);
		if (util.isLargeScreen()) { // use the larger pin drawable on large screens
			drawable = getResources().getDrawable(R.drawable.large_map_pin);
		}
		// The overlay holds a single item, the partner's pin.
		PartnerItemizedOverlay<PartnerOverlayItem> partnerOverlay = new PartnerItemizedOverlay<PartnerOverlayItem>(drawable, mapView);

		PartnerOverlayItem overlayItem = new PartnerOverlayItem(partnerLoc, partner.getName(), "", partner);
		// add the partner's overlay item to the overlay
		partnerOverlay.addOverlay(overlayItem);
		// add overlay as new layer to the list of current layers on the map
		mapOverlays.add(partnerOverlay);
    }
	
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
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
		return util.createDialog(id);
	}
	@Override
	public DatabaseHelper getHelper() {
		return databaseHelper;
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the getHelper call in onCreate.
		OpenHelperManager.releaseHelper();
	}
	@Override
	public boolean onSearchRequested() {
		util.activitySearchRequested();
		// Returning false reports that no search UI was started by this call.
		return false;
	}
}
