/*
 * Shows a map of partner locations for all categories or a single one, and can add a pin for the
 * user's own position. onCreate builds the map and calls fillMap, which rebuilds every overlay
 * from a nested database query. onResume and changeCategory then call useUserLocation, because
 * fillMap clears the user pin along with everything else. Location fixes come from one shared
 * SaveLocationListener and GetUserAddressTask, which reverse-geocodes in the background. All three
 * rebuild the single userOverlay pin and share the userAddress text. A reflection-based inflater
 * factory recolors the legacy icon options menu black with white text.
 */
package com.eltevik.save;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.readystatesoftware.maps.OnSingleTapListener;
import com.readystatesoftware.maps.TapControlledMapView;
import com.eltevik.save.data.Category;
import com.eltevik.save.data.DatabaseHelper;
import com.eltevik.save.data.Deal;
import com.eltevik.save.data.Partner;
import com.eltevik.save.map.PartnerItemizedOverlay;
import com.eltevik.save.map.PartnerOverlayItem;
import com.eltevik.save.util.L;
import com.eltevik.save.util.LocationUtil;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.List;

public class MapViewActivity extends MapActivity implements DatabaseUser, Categorized {
    protected static final String TAG = MapViewActivity.class.getName();

    protected boolean canUseUserLocation;

    // cached reflection lookups used to construct the internal IconMenuItemView class
    static Class IconMenuItemView_class; //=null OK;
    /**
     * Static, so the first successful lookup is reused by every instance and later menu inflation;
     * stays null until a lookup succeeds.
     */
    static Constructor IconMenuItemView_constructor; // =null OK
    /**
     * The (Context, AttributeSet) pair that LayoutInflater passes to view constructors, used to
     * find the matching IconMenuItemView constructor.
     */
    private static final Class[] standard_inflater_constructor_signature =
        new Class[] { Context.class, AttributeSet.class };

    // handles user location context
    LocationManager locationManager;

    /**
     * The TapControlledMapView type supplies the single-tap hook used to close balloons.
     */
    protected TapControlledMapView mapView;
    protected Util util;
    Location lastKnownLocation;
    LocationListener locationListener;
    /**
     * The current user pin overlay; each place that moves the pin removes this one before creating
     * and adding a replacement, so at most one user pin is shown.
     */
    MapItemizedOverlay userOverlay;
    /**
     * Replaced on every fillMap call; the tap listener and changeCategory read the field, so they
     * always act on the overlay currently on the map.
     */
    PartnerItemizedOverlay<PartnerOverlayItem> partnerOverlay;
    DatabaseHelper databaseHelper;
    /**
     * Holds the activity so the inner listeners and task can pass it as a Context.
     */
    protected MapViewActivity instance;
    /**
     * Written by GetUserAddressTask and SaveLocationListener, and read whenever a user pin is
     * built.
     */
    String userAddress = null;    // the user's latest human-readable address (if known)

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.map);

        // set up our map with initial zoom
        mapView = (TapControlledMapView) findViewById(R.id.mapview);
        mapView.setBuiltInZoomControls(true);
        // A tap on empty map closes any open partner balloon; this depends on fillMap having set
        // partnerOverlay, which happens later in this method.
        mapView.setOnSingleTapListener(new OnSingleTapListener() {
            @Override
            public boolean onSingleTap(MotionEvent e) {
                // hide the balloon
                partnerOverlay.hideAllBalloons();
                return true;
            }
        });

        // get the db
        databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);

        // set up utility class which centralizes shared behaviors
        util = new Util(this);
        // The helper is taken before util is built; fillMap reads it through getHelper, and
        // onDestroy releases it.
        util.setupActionBar();
        util.activityCreate();

        // configure map view
        MapController mapController = mapView.getController();
        mapController.setCenter(SaveConstants.SAN_ANTONIO);
        mapController.zoomToSpan(SaveConstants.LAT_SPAN, SaveConstants.LONG_SPAN);

        // Without GPS, the permission is stored as disallowed, so util.canWeUseUserLocation in
        // onResume can skip prompting.
        if (!util.deviceHasGps()) {
            L.i(TAG, "device does not have GPS ability");
            // set the user setting so we don't keep prompting
            SaveApplication.setMapPermission(SaveConstants.CHOICE_DISALLOWED);
        } else {
            L.i(TAG, "device does have GPS ability");
        }

        // Passing null leaves out the category filter, so the first fill shows partners from every
        // category.
        fillMap(null);

        util.setupCategoryBar();
    }

    /**
     * @param saveCatId optional int to filter by
     */
    protected void fillMap(Integer saveCatId) {
        // Get overlays
        List<Overlay> mapOverlays = mapView.getOverlays();

        // clear all to start
        mapOverlays.clear();

        Drawable marker = getResources().getDrawable(R.drawable.custom_pin_03);
        // Large screens get the bigger pin image; the smaller one is loaded first and then
        // replaced.
        if (util.isLargeScreen()) {
            marker = getResources().getDrawable(R.drawable.large_map_pin);
        }
        partnerOverlay = new PartnerItemizedOverlay<PartnerOverlayItem>(marker, mapView);

        // get partners with active deals
        DatabaseHelper databaseHelper = getHelper();
        try {
            Dao<Category, Integer> categoryDao = databaseHelper.getCategoryDao();
            Dao<Deal, Integer> dealDao = databaseHelper.getDealDao();
            Dao<Partner, Integer> partnerDao = databaseHelper.getPartnerDao();
            // Three nested IN subqueries: the category rows give deal ids, matching deals give
            // partner ids, and the partners with those ids are loaded, so each partner appears
            // once however many deals match.
            QueryBuilder<Category, Integer> categoryQb = categoryDao.queryBuilder();
            categoryQb.selectColumns("deal");
            // When saveCatId is null no where clause is added, so deals from every category count.
            if (saveCatId != null) {
                categoryQb.where().eq("catId", saveCatId);
            }
            QueryBuilder<Deal, Integer> dealQb = dealDao.queryBuilder();
            dealQb.selectColumns("partner").where().in("id", categoryQb);
            List<Partner> partners = partnerDao.query(
                    partnerDao.queryBuilder().where().in("id", dealQb).prepare());
            L.d(TAG, "partners returned from call: " + partners.size());
            // An empty result only shows a dialog; the code still adds an empty overlay below.
            if (partners.size() < 1) {
                L.e(TAG, "no partners found!");
                showDialog(SaveConstants.DIALOG_NO_DEALS);
            }
            int num = 0;
            for (Partner p : partners) {
                // Partners without coordinates are skipped, so num can be lower than
                // partners.size().
                if (p.hasLatLong()) {
                    // Degrees become integer micro-degrees for GeoPoint; the cast truncates toward
                    // zero, for example 12.3456789 becomes 12345678 and -1.0000019 becomes
                    // -1000001.
                    int lat = (int) (p.getLatitude() * 1E6);
                    int lng = (int) (p.getLongitude() * 1E6);
                    GeoPoint partnerLocation = new GeoPoint(lat, lng);

                    PartnerOverlayItem overlayitem = new PartnerOverlayItem(partnerLocation, p.getName(),
                            "", p);
                    partnerOverlay.addOverlay(overlayitem);
                    num++;
                }
            }

            mapOverlays.add(partnerOverlay);
            L.i(TAG, "Partner pins added to map: " + num);
            mapView.invalidate();
        } catch (SQLException e) {
            L.e(TAG, "exception while retrieving partners with active deals", e);
            showDialog(SaveConstants.DIALOG_SHOW_PARTNERS_ERROR);
            L.reportException(e);
        }
    }

    /**
     * MapActivity requires this; false reports that no route is drawn.
     */
    protected boolean isRouteDisplayed() {
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        util.activityPause();
        // Stops GPS and network updates while the activity is hidden; onResume registers them
        // again through useUserLocation.
        stopLocationUpdates();
    }

    /**
     * A non-null locationListener is only ever created inside useUserLocation(true), after
     * locationManager has been set, so locationManager is not null here.
     */
    protected void stopLocationUpdates() {
        if (locationListener != null) {
            L.e(TAG, "removing location updates");
            locationManager.removeUpdates(locationListener);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        util.activityResume();
        // Runs after every resume, so both the user pin and the listener registration are rebuilt
        // when the activity comes back.
        useUserLocation(util.canWeUseUserLocation());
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
        Dialog dialog;
        switch (id) {
            // Only the permission prompt is built here; every other dialog id goes to util. Both
            // buttons store the choice before turning location on or off.
            case SaveConstants.DIALOG_MAP_PERMISSION:
                AlertDialog.Builder builder = new AlertDialog.Builder(instance);
                builder.setMessage(getString(R.string.dialog_message_allow_location));
                builder.setPositiveButton(getString(R.string.button_location_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        SaveApplication.setMapPermission(SaveConstants.CHOICE_ALLOWED);
                        useUserLocation(true);
                        L.i(TAG, "user gave map permission");
                    }
                });
                builder.setNegativeButton(getString(R.string.button_location_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        SaveApplication.setMapPermission(SaveConstants.CHOICE_DISALLOWED);
                        useUserLocation(false);
                        L.i(TAG, "user did not give map permission");
                    }
                });
                dialog = builder.create();
                break;
            default:
                dialog = util.createDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Enables or disables the use of user location services on map view
     *
     * @param enabled
     */
    protected void useUserLocation(boolean enabled) {
        L.d(TAG, "useUserLocation(" + enabled + ")");
        // The manager is fetched again on every call; stopLocationUpdates and the disabled branch
        // rely on it having been set.
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (enabled) {
            // do they have the GPS switched on?
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                showDialog(SaveConstants.DIALOG_NO_GPS);
            }

            // instantiate our inner listener
            if (locationListener == null) {
                locationListener = new SaveLocationListener();
            }
            String provider = LocationManager.NETWORK_PROVIDER;

            // The same listener gets network and GPS fixes every 10000 ms or 10 m moved;
            // SaveLocationListener keeps only the fixes LocationUtil judges better.
            locationManager.requestLocationUpdates(
                    provider,
                    10000L,     // how often to check
                    10.0F, // minimum travel distance to trigger an update
                    locationListener);

            provider = LocationManager.GPS_PROVIDER; // it's GPS!
            locationManager.requestLocationUpdates(
                    provider,
                    10000L,     // how often to check
                    10.0F, // minimum travel distance to trigger an update
                    locationListener);

            L.d(TAG, "getting location from GPS...");
            // The last GPS fix is preferred, with the network fix as fallback; if both are null no
            // pin is added until the listener receives a fix.
            lastKnownLocation = locationManager.getLastKnownLocation(provider);

            if (lastKnownLocation == null) {
                L.d(TAG, "did not successfully locate using GPS. Getting location using network...");
                provider = LocationManager.NETWORK_PROVIDER; // no GPS, use the network
                lastKnownLocation = locationManager.getLastKnownLocation(provider);
            }

            if (lastKnownLocation == null) {
                L.d(TAG, "could not locate using either GPS or network");
            } else {
                // Geocoding runs in the background while a pin is placed right away with whatever
                // address is known; the task rebuilds the pin when it finishes.
                GetUserAddressTask getUserLocationTask = new GetUserAddressTask();
                getUserLocationTask.execute(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude());

                // we have a location. Add to map
                L.d(TAG, "user located. Adding to map");

                // add user pin to the map
                int lat = (int) (lastKnownLocation.getLatitude() * 1E6);
                int lng = (int) (lastKnownLocation.getLongitude() * 1E6);

                // create geopoint for user
                GeoPoint userPoint = new GeoPoint(lat, lng);

                // create element to overlay
                if (userAddress == null || userAddress.equals("")) {
                    userAddress = getString(R.string.defaultUserLocation);
                }
                OverlayItem userItem = new OverlayItem(userPoint, getString(R.string.mylocation), userAddress);

                // create the icon for our user pin
                Drawable userPin = getResources().getDrawable(R.drawable.pin_user);
                if (util.isLargeScreen()) {
                    userPin = getResources().getDrawable(R.drawable.large_pin_user);
                }

                // remove old user pin
                L.d(TAG, "removing old user pin");
                // Removing a null or absent overlay leaves the list unchanged, so this is harmless
                // on the first call.
                mapView.getOverlays().remove(userOverlay);

                // configure and show the new user pin
                L.i(TAG, "adding user pin");
                userOverlay = new MapItemizedOverlay(userPin, instance);
                userOverlay.addOverlay(userItem);
                mapView.getOverlays().add(userOverlay);
                mapView.invalidate();
            }
        } else {
            // remove user pin
            L.e(TAG, "removing user pin!");
            // res is false when no user pin was showing.
            boolean res = mapView.getOverlays().remove(userOverlay);
            mapView.invalidate();

            L.d(TAG, "User pin removed: " + res);
            // removeUpdates on the shared listener stops both the network and GPS registrations
            // made above.
            if (locationListener != null) {
                L.e(TAG, "removing location updates");
                locationManager.removeUpdates(locationListener);
            }
        }
    }

    /**
     * The item offers the opposite of the current state: when location is allowed it shows the
     * "off" icon and title.
     */
    protected void toggleLocationButton(MenuItem locationMenuItem, boolean isAllowed) {
        if (isAllowed) {
            locationMenuItem.setIcon(getResources().getDrawable(R.drawable.menu_location_off));
            locationMenuItem.setTitle(getString(R.string.menu_location_no));
        } else {
            locationMenuItem.setIcon(getResources().getDrawable(R.drawable.menu_location_on));
            locationMenuItem.setTitle(getString(R.string.menu_location_yes));
        }
    }

    /**
     * Handles the creation of the options menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The factory has to be installed before inflation so that it sees the menu item views.
        addOptionsMenuHackerInflaterFactory();

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.map_menu, menu);
        // Anything other than CHOICE_ALLOWED counts as not allowed when setting the button.
        boolean isAllowed = SaveApplication.getMapPermission() == SaveConstants.CHOICE_ALLOWED;
        MenuItem locationMenuItem = menu.findItem(R.id.location_toggle);
        toggleLocationButton(locationMenuItem, isAllowed);
        return true;
    }

    protected void addOptionsMenuHackerInflaterFactory() {
        final LayoutInflater inflater = getLayoutInflater();

        inflater.setFactory(new LayoutInflater.Factory() {
            @Override
            public View onCreateView(String name, Context context, AttributeSet attrs) {

                // Returning null for every other tag lets the inflater create those views the
                // normal way; every failure path below also returns null for the same reason.
                if (!name.equalsIgnoreCase("com.android.internal.view.menu.IconMenuItemView"))
                    return null;
                // load the internal menu item view class through reflection
                if (IconMenuItemView_class == null)
                    try {
                        IconMenuItemView_class = getClassLoader().loadClass(name);
                    } catch (ClassNotFoundException e1) {
                        return null;
                    }
                if (IconMenuItemView_class == null)
                    return null;
                if (IconMenuItemView_constructor == null)
                    try {
                        IconMenuItemView_constructor = IconMenuItemView_class
                                .getConstructor(standard_inflater_constructor_signature);
                    } catch (SecurityException e) {
                        return null;
                    } catch (NoSuchMethodException e) {
                        return null;
                    }
                if (IconMenuItemView_constructor == null)
                    return null;
                try {
                    Object[] args = {context, attrs};
                    // The view is built with the same context and attributes the inflater would
                    // have used.
                    final View createdView = (View) (IconMenuItemView_constructor.newInstance(args));
                    if (createdView == null)
                        return null;

                    // recolor the menu item once it has been set up
                    new Handler().post(new Runnable() {
                        public void run() {
                            createdView.setBackgroundColor(Color.BLACK);
                            try {
                                // The cast is tried and a ClassCastException skipped, so only
                                // TextView-based items get white text, while every item gets the
                                // black background.
                                TextView createdViewAsTextView = (TextView) createdView;
                                createdViewAsTextView.setTextColor(Color.WHITE);
                            } catch (ClassCastException cce) {
                                // not a TextView, nothing to do
                            }
                        }
                    });
                    return createdView;

                } catch (IllegalArgumentException iae) {
                    ;
                } catch (InstantiationException ie) {
                    ;
                } catch (IllegalAccessException iae) {
                    ;
                } catch (InvocationTargetException ite) {
                    ;
                }
                return null;

            }
        });
    }

    /**
     * Handles a click on a menu button
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // For example, if permission is ALLOWED, isOn is true; after the toggle, location is
            // turned off and the button switches to offering "on".
            case R.id.location_toggle:
                // must get the status prior to toggling the permission value
                boolean isOn = SaveApplication.getMapPermission() == SaveConstants.CHOICE_ALLOWED;
                SaveApplication.toggleMapPermission();
                useUserLocation(!isOn);
                toggleLocationButton(item, !isOn);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public DatabaseHelper getHelper() {
        return databaseHelper;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // free the database helper taken in onCreate
        OpenHelperManager.releaseHelper();
    }

    @Override
    public void changeCategory(Integer category) {
        partnerOverlay.hideAllBalloons();
        fillMap(category);
        useUserLocation(util.canWeUseUserLocation());
    }

    @Override
    public boolean onSearchRequested() {
        util.activitySearchRequested();
        return false;
    }

    /**
     * Retrieves a user's address by reverse geocoding their coordinates in the background,
     * then places the user pin on the map.
     */
    protected class GetUserAddressTask extends AsyncTask<Double, Void, Void> {

        @Override
        protected Void doInBackground(Double... coords) {
            // The caller must pass latitude then longitude, as both execute calls here do.
            double lat = coords[0];
            double lng = coords[1];
            Geocoder geoCoder = new Geocoder(instance);
            List<Address> address = null;
            try {
                // Asks for at most one result; on IOException address stays null and userAddress
                // keeps its previous value.
                address = geoCoder.getFromLocation(lat, lng, 1);
            } catch (IOException ioe) {
                L.e(TAG, "error while trying to reverse geocode user's location", ioe);
            }
            if (address != null && address.size() > 0) {
                Address adr = address.get(0);
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i <= adr.getMaxAddressLineIndex(); i++) {
                    sb.append(adr.getAddressLine(i)).append("\n");
                }
                userAddress = sb.toString();
                L.i(TAG, "updated user address to " + userAddress);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void nothing) {
            super.onPostExecute(nothing);
            // This rebuilds the pin from lastKnownLocation, which the listener moves to each
            // better fix, so the pin stays where the newest accepted fix put it.
            if (lastKnownLocation != null) {
                L.d(TAG, "user located. Adding to map");

                // add user pin to the map
                int lat = (int) (lastKnownLocation.getLatitude() * 1E6);
                int lng = (int) (lastKnownLocation.getLongitude() * 1E6);

                // create geopoint for user
                GeoPoint userPoint = new GeoPoint(lat, lng);

                // create element to overlay
                if (userAddress == null || userAddress.equals("")) {
                    userAddress = getString(R.string.defaultUserLocation);
                }
                OverlayItem userItem = new OverlayItem(userPoint, getString(R.string.mylocation), userAddress);

                // create the icon for our user pin
                Drawable userPin = getResources().getDrawable(R.drawable.pin_user);
                if (util.isLargeScreen()) {
                    userPin = getResources().getDrawable(R.drawable.large_pin_user);
                }

                // remove old user pin
                L.d(TAG, "removing old user pin");
                mapView.getOverlays().remove(userOverlay);

                // configure and show the new user pin
                L.i(TAG, "adding user pin");
                userOverlay = new MapItemizedOverlay(userPin, instance);
                userOverlay.addOverlay(userItem);
                mapView.getOverlays().add(userOverlay);
                mapView.invalidate();
            }
        }
    }

    /**
     * Listens for location update from the OS and marks the user's location on the map
     */
    private class SaveLocationListener implements LocationListener {

        /**
         * Lives as long as this listener, which useUserLocation creates once and reuses.
         */
        Location currentBestLocation = null;

        @Override
        public void onLocationChanged(Location location) {
            L.d(TAG, "onLocationChanged()");
            // A fix that isn't better than the current best changes nothing, not even the pin.
            if (LocationUtil.isBetterLocation(location, currentBestLocation)) {
                L.d(TAG, "found a new, better location");
                // Geocoding starts before lastKnownLocation is updated, but onPostExecute runs
                // later on the UI thread and reads the value set just below.
                GetUserAddressTask getUserLocationTask = new GetUserAddressTask();
                getUserLocationTask.execute(location.getLatitude(), location.getLongitude());
                currentBestLocation = location;
                lastKnownLocation = location;

                GeoPoint userPoint = LocationUtil.locationToGeoPoint(location);
                // Until geocoding succeeds the pin shows coordinates to four decimals, for example
                // "lat: 12.3457,  long: -1.0000", with two spaces from the string concatenation.
                if (userAddress == null || userAddress.equals("")) {
                    userAddress = String.format("lat: %.4f, " + " long: %.4f", location.getLatitude(), location.getLongitude());
                }

                // Create and configure new user location overlay
                OverlayItem userItem = new OverlayItem(userPoint, getString(R.string.mylocation), userAddress);

                // remove the old user pin
                mapView.getOverlays().remove(userOverlay);

                // create the icon for our user pin
                Drawable userPin = getResources().getDrawable(R.drawable.pin_user);
                if (util.isLargeScreen()) {
                    userPin = getResources().getDrawable(R.drawable.large_pin_user);
                }

                // configure and show the new user pin
                userOverlay = new MapItemizedOverlay(userPin, instance);
                userOverlay.addOverlay(userItem);
                mapView.getOverlays().add(userOverlay);
                mapView.invalidate();
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            L.d(TAG, "locationListener onStatusChanged(" + provider + ", " + status + ", extras");
        }

        @Override
        public void onProviderEnabled(String provider) {
            L.d(TAG, "locationListener onProviderEnabled()");
            // Re-registers both providers and rebuilds the pin if the stored permission still
            // allows location.
            useUserLocation(util.canWeUseUserLocation());
        }

        @Override
        public void onProviderDisabled(String provider) {
            L.d(TAG, "locationListener onProviderDisabled()");
            // The pin is removed and all updates are stopped, even though only one provider was
            // turned off, because both providers share this listener.
            mapView.getOverlays().remove(userOverlay);
            stopLocationUpdates();
        }
    }
}
