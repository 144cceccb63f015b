/*
 * Shared helper that each screen holds to reach its activity and database, and to run common
 * lifecycle, download, dialog and layout work. On resume it checks the network and the saved
 * timestamps, then may fetch JSON from the server. A successful reply is handed to the parser, the
 * progress dialog is dismissed and the completion listener is notified. A singleton parser-running
 * flag stops overlapping downloads. It also builds the action bar and category bar, keeping the
 * selected category in categoryFilter. Static helpers cover date strings, URL launching, screen
 * size and packaged database import and export.
 */
package com.eltevik.save;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.eltevik.save.data.Category;
import com.eltevik.save.data.DatabaseHelper;
import com.eltevik.save.data.Deal;
import com.eltevik.save.data.Lto;
import com.eltevik.save.data.Partner;
import com.eltevik.save.data.SaveJsonParser;
import com.eltevik.save.data.Variable;
import com.eltevik.save.http.SaveRESTClient;
import com.eltevik.save.util.FileUtils;
import com.eltevik.save.util.L;
import com.eltevik.save.util.TintOnTouchListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

public class Util {
	
	protected static String TAG = Util.class.getName();
	
	/**
	 * Host activity; every dialog, resource, view lookup and navigation in this class goes through
	 * it.
	 */
	protected Activity activity;
	protected DatabaseHelper databaseHelper;
	/**
	 * Selected category code, or null when no category is selected and all items are shown;
	 * toggleCategory sets it and clears it back to null.
	 */
	protected Integer categoryFilter;
	
	protected Typeface fanwoodFont;
	protected Typeface ptSerifFont;
	protected Typeface latoFont;
	
	protected static boolean initialized = false;
	
	/**
	 * Shared by showProgressDialog and dismissProgressDialog; null whenever no dialog is tracked,
	 * so the next show creates a fresh one.
	 */
	ProgressDialog progressDialog;
	
	protected OnCompleteListener onCompleteListener;
	
	/**
	 * Zero until startStopwatch runs, so getElapsed before that returns milliseconds since the
	 * epoch.
	 */
	protected long startTime = 0;
	
	/**
	 * Only activityResume reads this; downloadData itself does not check it, so direct calls still
	 * download.
	 */
	protected boolean autoDownload = true;
	
	/**
	 * Assigned in setupCategoryBar; toggleCategory dereferences them, so it must not run before
	 * that setup.
	 */
	ImageButton lodgingButton, attractionsButton, shoppingButton, restaurantsButton;
	
	/**
	 * Null until isLargeScreen first measures the display, then cached for the life of this
	 * instance.
	 */
	Boolean largeScreen;
	
	/**
	 * The activity must implement DatabaseUser, otherwise construction fails at once with a
	 * RuntimeException; the helper is fetched once here and reused for every later query and
	 * parse.
	 */
	public Util(Activity activity) {
		this.activity = activity;
		
		if(!(activity instanceof DatabaseUser)) {
			throw new RuntimeException(activity.getClass().getName() + " needs to implement the DatabaseUser interface");
		}
		
		this.databaseHelper = ((DatabaseUser)activity).getHelper();
	}
	
	/**
	 * Loads the asset font on first call and caches it in the field, so later calls reuse one
	 * Typeface per helper instance; the other two font getters work the same way.
	 */
	public Typeface getFanwoodFont() {
		if(fanwoodFont == null) {
			fanwoodFont = Typeface.createFromAsset(activity.getAssets(), "FanwoodText-Regular.ttf");
		}
		return fanwoodFont;
	}
	
	public Typeface getPtSerifFont() {
		if(ptSerifFont == null) {
			ptSerifFont = Typeface.createFromAsset(activity.getAssets(), "PT_Serif-Web-Regular.ttf");
		}
		return ptSerifFont;
	}
	
	public Typeface getLatoFont() {
		if(latoFont == null) {
			latoFont = Typeface.createFromAsset(activity.getAssets(), "Lato-Regular.ttf");
		}
		return latoFont;
	}
	
	/**
	 * Unboxes categoryFilter to int, so call it only while a category is selected; the field
	 * starts null and toggleCategory can reset it to null.
	 */
	public int getCategoryFilter() {
		return categoryFilter;
	}

	public void setCategoryFilter(int categoryFilter) {
		this.categoryFilter = categoryFilter;
	}
	
	public boolean isAutoDownload() {
		return autoDownload;
	}

	public void setAutoDownload(boolean autoDownload) {
		this.autoDownload = autoDownload;
	}

	/**
	 * return true if network is available
	 * 
	 * @return
	 */
	public boolean isNetworkAvailable() {
		// Connected means the system reports an active network and that network is connected; no
		// active network counts as unavailable.
		L.d(TAG, "isNetworkAvailable()");

		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if(ni!=null && ni.isConnected()) {
			L.d(TAG, "network is available");
			return true;
		}else{
			L.d(TAG, "network is NOT available");
			return false;
		}
	}
	
	/**
	 * Reads the whole stream line by line. The reader uses the platform default charset, and the
	 * stream is left open for the caller to close.
	 */
	public static String inputStreamToString(InputStream is) throws IOException {

	    String line = "";
	    StringBuilder total = new StringBuilder();

	    // Wrap a BufferedReader around the InputStream
	    BufferedReader rd = new BufferedReader(new InputStreamReader(is));

	    // Read response until the end
	    while ((line = rd.readLine()) != null) { 
	        // readLine drops line terminators and nothing is added back, so "ab\ncd" comes out as
	        // "abcd".
	        total.append(line); 
	    }
	    
	    return total.toString();

	}
	
	public void activityCreate() {
		L.d(TAG, "activityCreate()");
		
		// Each creation counts as a page view, and also logs an ActivityView event tagged with the
		// activity's simple class name.
		FlurryAgent.onPageView();
		
		Map<String,String> flurryParams = new HashMap<String,String>();
		flurryParams.put("ActivityName",activity.getClass().getSimpleName());
		FlurryAgent.logEvent("ActivityView", flurryParams);
	}
	
	public void activityDestroy() {
		L.d(TAG, "activityDestroy()");
	}
	
	public void activityPause() {
		L.d(TAG,"activityPause()");
		
		//capture what time we went out of focus
		SaveApplication.setTimeLastVisible(System.currentTimeMillis());
	}
	
	/**
	 * The no-connection dialog appears on every offline resume; when online, a download starts
	 * only if auto-download is on and dataNeedsRefreshing agrees.
	 */
	public void activityResume() {
		L.d(TAG, "activityResume()");
		
		if(isNetworkAvailable()) {
			if(autoDownload && dataNeedsRefreshing()) {
				downloadData();
			}else{
				L.d(TAG, "no need to download data");
			}
		}else{
			//no connection dialog
			activity.showDialog(SaveConstants.DIALOG_NO_CONNECTION);
		}
	}
		
	public void activityStart() {
		L.d(TAG, "activityStart()");
		
		L.d(TAG, "starting Flurry session");
		// Paired with onEndSession in activityStop, so a session spans the activity's start to
		// stop.
		FlurryAgent.onStartSession(activity, "YOUR_FLURRY_API_KEY");
	}
	
	public void activityStop() {
		L.d(TAG, "activityStop()");
		
		L.d(TAG, "ending Flurry session");
		FlurryAgent.onEndSession(activity);
	}
	
	/**
	 * Builds the dialog for one of the known SaveConstants ids; any other id yields null.
	 */
	public Dialog createDialog(int id) {
		Dialog dialog;
		AlertDialog.Builder builder;
		
		L.d(TAG,"createDialog");
		switch(id) {
		
		case SaveConstants.DIALOG_NO_CONNECTION : //no connection
			builder = new AlertDialog.Builder(activity);
			builder.setTitle(activity.getString(R.string.dialog_title_no_connection));
			builder.setMessage(activity.getString(R.string.dialog_message_no_connection));
			builder.setNeutralButton(
					activity.getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// do nothing, and dismiss dialog
						}
					}
			);
			dialog = builder.create();
			break;
			
		case SaveConstants.DIALOG_DATABASE_ERROR : //database error
			builder = new AlertDialog.Builder(activity);
			builder.setTitle(activity.getString(R.string.dialog_title_database_error));
			builder.setMessage(activity.getString(R.string.dialog_message_database_error));
			dialog = builder.create();
			break;
			
		case SaveConstants.DIALOG_PARSING_ERROR : //parse error
			builder = new AlertDialog.Builder(activity);
			builder.setMessage(activity.getString(R.string.dialog_message_parse_error));
			dialog = builder.create();
			break;
		
		case SaveConstants.DIALOG_SHOW_PARTNERS_ERROR : //partners error
			builder = new AlertDialog.Builder(activity);
			builder.setMessage(activity.getString(R.string.dialog_message_show_partners_error));
			dialog = builder.create();
			break;
			
		case SaveConstants.DIALOG_NO_GPS : //no GPS
			builder = new AlertDialog.Builder(activity);
			builder.setTitle(activity.getString(R.string.dialog_title_no_gps));
			builder.setMessage(activity.getString(R.string.dialog_message_no_gps));
			builder.setPositiveButton(activity.getString(R.string.button_title_settings),new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					//take user to location settings page
		            activity.startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
				}
			});
			builder.setNegativeButton(activity.getString(R.string.button_title_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					/* do nothing */
				}
			});
			dialog = builder.create();
			break;
			
		case SaveConstants.DIALOG_NO_DEALS : //no deals
			builder = new AlertDialog.Builder(activity);
			builder.setMessage(activity.getString(R.string.no_deals));
			dialog = builder.create();
			break;
			
		default:
			dialog = null;
		}
		return dialog;
	}
	
	/**
	 * Formats as two-digit month, day and four-digit year, then 24-hour time to seconds.
	 * stringToDate parses the same pattern, so the two round-trip. A new formatter is made on each
	 * call, so no SimpleDateFormat instance is shared between threads.
	 */
	public static String dateToString(Date date) {
		DateFormat df = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss", Locale.US);
		return df.format(date);
	}
	
	public static Date stringToDate(String string) throws ParseException {
		DateFormat df = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss", Locale.US);
		return df.parse(string);
	}
	
	/**
	 * return true if the saved update timestamp is later than the current time
	 */
	public boolean timestampInFuture() {
		// Reads the server-style timestamp last saved by the app; downloadData sends this same
		// value to the server.
		String updateTimestamp = SaveApplication.getUpdateTimestamp();
		
		// No saved timestamp counts as not in the future.
		if(updateTimestamp == null) {
			return false;
		}else{
			Date updateTimestampDate;
			try {
				updateTimestampDate = stringToDate(updateTimestamp);
				Date now = new Date();
				boolean isFuture = updateTimestampDate.after(now);
				L.d(TAG, "Is " + updateTimestampDate + " in the future, after today's date of " + now + "? Answer: " + isFuture);
				return isFuture;
			} catch (ParseException pe) {
				L.e(TAG,"Error while trying to parse " + updateTimestamp + " as a date",pe);
				// An unparsable timestamp is treated like a past one, so it does not block
				// refreshing.
				return false;
			}
			
		}
	}
	
	/**
	 * Currently set to download data only once a day
	 * @return
	 */
	public boolean dataNeedsRefreshing() {
		boolean dataNeedsRefreshing = false;
		
		// A future timestamp, such as one taken from a packaged database, suppresses every
		// download until that moment passes.
		if(timestampInFuture()) {
			L.d(TAG, "the saved update timestamp is a future date, so we won't download today's data");
		}else{
			Long timeLastUpdated = SaveApplication.getTimeLastUpdated();
			//if the parser is running, do not try to start retrieving the data again
			if(!Singleton.instance().isParserRunning() &&
					(	timeLastUpdated == null ||	(System.currentTimeMillis() - timeLastUpdated) > SaveConstants.REFRESH_DELAY	)) {
				dataNeedsRefreshing = true;
			}
			L.d(TAG, "Do we need to download the latest JSON from the server? " + dataNeedsRefreshing);
		}
		
		
		return dataNeedsRefreshing;
	}
	
	/**
	 * The running flag is raised before the network check so that a resume arriving meanwhile sees
	 * dataNeedsRefreshing as false. The offline branch and the status-code failure handler lower
	 * it again; the success path here does not touch it.
	 */
	public void downloadData() {
		//tell the app that the parser is starting but hasn't set the timestamp yet
		Singleton.instance().setParserRunning(true);
		
		if(isNetworkAvailable()) {
			L.i(TAG, "downloading data from server...");
			showProgressDialog(activity.getString(R.string.dialog_message_loading_server));
						
			//check if we have the latest data already
			String timestamp = SaveApplication.getUpdateTimestamp();
			// An empty saved timestamp is treated like none, so no dateTimeStamp parameter is sent
			// and the request goes out with null params.
			if(timestamp != null && timestamp.equals("")) timestamp = null;
			
			L.i(TAG, "fetching JSON and passing in timestamp of " + timestamp);
			
			RequestParams params = null;
			if(timestamp != null) {
				params = new RequestParams();
				params.add("dateTimeStamp", timestamp);
			}
			
			SaveRESTClient.get(SaveConstants.SAVE_API_URL, params, new JsonHttpResponseHandler() {
			    @Override
			    public void onSuccess(JSONObject rootObject) {
			        L.i(TAG, "HTTP request success");
			        // Parsing runs inside the response callback, and the dialog is dismissed only
			        // once parse returns; the listener is told last, after the new data is in
			        // place.
			        SaveJsonParser parser = new SaveJsonParser(activity, databaseHelper);
			    	parser.parse(rootObject);
			    	dismissProgressDialog();
			    	if(onCompleteListener != null) {
			    		onCompleteListener.onComplete();
			    	}
			    }
			    
			    @Override
			    public void onFailure(Throwable throwable, JSONObject errorResponse) {
			    	// This overload only logs; it neither dismisses the dialog nor clears the
			    	// running flag.
			    	super.onFailure(throwable, errorResponse);
	    			L.e(TAG,"Error with server call. JSON response: " + errorResponse + "throwable: " + throwable.getMessage());
	    			//TODO no dialog is currently displayed. show a dialog
		    	}
			    
			    @Override
			    public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable e) {
			    	super.onFailure(statusCode, headers, responseBody, e);
	    			L.e(TAG,"Error with server call. StatusCode: " + statusCode + " responseBody: " + responseBody, e);
	    			// every failure comes here first: the request is over, so a later resume may try again
	    			dismissProgressDialog();
	    			Singleton.instance().setParserRunning(false);
	    			//TODO no dialog is currently displayed. show a dialog
		    	}
			});
			
			L.d(TAG,"request posted");
		}else{
			L.i(TAG, "no internet connection is available");
			
			try {
				// Offline with data already stored, the app silently keeps the old data; the
				// dialog appears only when there is nothing to show at all.
				if(isDatabaseEmpty()) {
					activity.showDialog(SaveConstants.DIALOG_NO_CONNECTION);
				}
			} catch(SQLException se) {
				// The exception is reported and the database error dialog shown; the running flag
				// is still cleared just below.
				L.reportException(se);
				activity.showDialog(SaveConstants.DIALOG_DATABASE_ERROR);
			}
			Singleton.instance().setParserRunning(false);	
		}
	}
	
	/**
	 * Counts rows table by table and returns false at the first non-empty one, so true means the
	 * Partner, Deal and Lto tables all have zero rows. Other tables are not checked.
	 */
	protected boolean isDatabaseEmpty() throws SQLException {
		Dao<Partner,Integer> partnerDao = databaseHelper.getPartnerDao();
		long partnerRows = partnerDao.countOf();
		L.d(TAG,"There are " + partnerRows + " rows in the Partner table");
		if(partnerRows > 0) return false;
		
		Dao<Deal,Integer> dealDao = databaseHelper.getDealDao();
		long dealRows = dealDao.countOf();
		L.d(TAG,"There are " + dealRows + " rows in the Deal table");
		if(dealRows > 0) return false;
		
		Dao<Lto,Integer> ltoDao = databaseHelper.getLtoDao();
		long ltoRows = ltoDao.countOf();
		L.d(TAG,"There are " + ltoRows + " rows in the LTO table");
		if(ltoRows > 0) return false;
		
		return true;
	}
	
	/**
	 * Runs on the UI thread, so it can be called from network callbacks. If a dialog is already
	 * showing, only its message changes; otherwise a new dialog is created and kept in
	 * progressDialog.
	 */
	protected void showProgressDialog(final String message) {
		L.d(TAG,"showProgressDialog(" + message + ")");
		
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(progressDialog != null && progressDialog.isShowing()) {
					progressDialog.setMessage(message);
				}else{
					progressDialog = ProgressDialog.show(activity,activity.getString(R.string.dialog_title_please_wait),message);
					// Touches outside do not close it, and a back-press cancel only logs, so the
					// dialog normally goes away through dismissProgressDialog.
					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							L.i(TAG, "progressDialog onCancel()");
							//do nothing
						}
					});
				}
			}
		});
	}
	
	protected void dismissProgressDialog() {
		if(progressDialog != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Dismissing a dialog whose window is no longer attached can throw
					// IllegalArgumentException; it is caught and logged so the request callback
					// does not crash.
					if(progressDialog.isShowing()) {
						try {
							progressDialog.dismiss();
						} catch (IllegalArgumentException iae) {
							L.e(TAG,"problem dismissing progress dialog",iae);
						}
					}
					// Clearing the field lets the next showProgressDialog build a new dialog
					// instead of updating a stale one.
					progressDialog = null;
				}
			});
		}
	}
	
	public OnCompleteListener getOnCompleteListener() {
		return onCompleteListener;
	}

	public void setOnCompleteListener(OnCompleteListener onCompleteListener) {
		this.onCompleteListener = onCompleteListener;
	}
	
	/**
	 * Expects the layout to contain all five action bar buttons, since each lookup is used without
	 * a null check. Every button opens its screen with FLAG_ACTIVITY_CLEAR_TOP, so an existing
	 * instance already in the back stack is brought forward rather than stacked again.
	 */
	public void setupActionBar() {
				
		ImageButton saveLogo = (ImageButton) activity.findViewById(R.id.logoButton);
		saveLogo.setOnTouchListener(new TintOnTouchListener());
		saveLogo.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity,HomeActivity.class);
		    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    	activity.startActivity(intent);
			}
		});
		
		ImageButton listButton = (ImageButton) activity.findViewById(R.id.listButton);
		listButton.setOnTouchListener(new TintOnTouchListener());
		listButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity,CategoryActivity.class);
		    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    	activity.startActivity(intent);
			}
		});
		
		ImageButton mapButton = (ImageButton) activity.findViewById(R.id.mapButton);
		mapButton.setOnTouchListener(new TintOnTouchListener());
		mapButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity,MapViewActivity.class);
		    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    	activity.startActivity(intent);
			}
		});

		ImageButton ltoButton = (ImageButton) activity.findViewById(R.id.ltoButton);
		ltoButton.setOnTouchListener(new TintOnTouchListener());
		ltoButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity,LtoActivity.class);
		    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    	activity.startActivity(intent);
			}
		});
		
		ImageButton searchButton = (ImageButton) activity.findViewById(R.id.searchButton);
		searchButton.setOnTouchListener(new TintOnTouchListener());
		searchButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity,SearchActivity.class);
		    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    	activity.startActivity(intent);
			}
		});
		
		// Applies only when isLargeScreen holds and the diagonal is under 9 inches, so roughly 6
		// to 9 inches. The height is 70 dp converted to pixels, for example 105 px at density 1.5.
		if(isLargeScreen() && displayInches() < 9) {
			//scale down height of action bar buttons on large screens under 9 inches
			int NEW_HEIGHT = dipToInt(70);
			
			ViewGroup.LayoutParams params = saveLogo.getLayoutParams();
			params.height = NEW_HEIGHT;
			saveLogo.setLayoutParams(params);
			
			params = listButton.getLayoutParams();
			params.height = NEW_HEIGHT;
			listButton.setLayoutParams(params);
			
			params = mapButton.getLayoutParams();
			params.height = NEW_HEIGHT;
			mapButton.setLayoutParams(params);
			
			params = ltoButton.getLayoutParams();
			params.height = NEW_HEIGHT;
			ltoButton.setLayoutParams(params);
			
			params = searchButton.getLayoutParams();
			params.height = NEW_HEIGHT;
			searchButton.setLayoutParams(params);
		}

		//turn off clicking Save Logo if we are already on it
		if(activity instanceof HomeActivity) {
			saveLogo.setEnabled(false);
		}
		
		if(isLargeScreen()) {
			// Large screens swap in large drawables. The button for the current screen is disabled
			// and shown in gray, and the others are shown in red; small screens keep the layout's
			// own images.
			saveLogo.setImageDrawable(activity.getResources().getDrawable(R.drawable.large_savelogo_03));
		}
		
		if(activity instanceof CategoryActivity) {
			listButton.setEnabled(false);
			if(isLargeScreen()) {
				listButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.large_list_gray));
			}
		}else{
			if(isLargeScreen()) {
				listButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.large_list_red));
			}
		}
		
		if(activity instanceof MapViewActivity) {
			mapButton.setEnabled(false);
			if(isLargeScreen()) {
				mapButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.large_map_gray));
			}
		}else{
			if(isLargeScreen()) {
				mapButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.large_map_red));
			}
		}
		
		if(activity instanceof LtoActivity) {
			ltoButton.setEnabled(false);
			if(isLargeScreen()) {
				ltoButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.large_lto_gray));
			}
		}else{
			if(isLargeScreen()) {
				ltoButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.large_lto_red));
			}
		}
		
		if(activity instanceof SearchActivity) {
			searchButton.setEnabled(false);
			if(isLargeScreen()) {
				searchButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.large_search_gray));
			}
		}else{
			if(isLargeScreen()) {
				searchButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.large_search_red));
			}
		}
	}
	
	/**
	 * Null throws NullPointerException when unboxed by the switch. Unlisted codes give an empty
	 * name.
	 */
	protected String getCategoryName(Integer cat) {
		String name;
		switch(cat) {
		case SaveConstants.CATEGORY_ALL: name = activity.getString(R.string.category_all); break;		//0 stands for all categories
		case SaveConstants.CATEGORY_LODGING: name = activity.getString(R.string.category_lodging); break;
		case SaveConstants.CATEGORY_ATTRACTIONS: name = activity.getString(R.string.category_attractions); break;
		case SaveConstants.CATEGORY_SHOPPING: name = activity.getString(R.string.category_shopping); break;
		case SaveConstants.CATEGORY_RESTAURANTS: name = activity.getString(R.string.category_restaurants); break;
		default: name = "";
		}
		return name;
	}

	/**
	 * A null code means all categories. The event goes to Flurry under the ActivityView name with
	 * the category id and name. All four buttons are redrawn in their normal state before the
	 * selection is decided, so at most one button ends up greyed.
	 */
	protected void toggleCategory(Integer cat) {

		if(cat == null) cat = SaveConstants.CATEGORY_ALL;
		
		Map<String,String> flurryParams = new HashMap<String,String>();
		flurryParams.put("CategoryId",cat.toString());
		flurryParams.put("CategoryName",getCategoryName(cat));
		FlurryAgent.logEvent("ActivityView", flurryParams);
		
		//always reset all buttons to normal color
		if(isLargeScreen()) {
			lodgingButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.large_lodging_btn));
			attractionsButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.large_attractions_btn));
			shoppingButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.large_shopping_btn));
			restaurantsButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.large_restaurants_btn));
		}else{
			lodgingButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.lodging_btn));
			attractionsButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.attractions_btn));
			shoppingButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.shopping_btn));
			restaurantsButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.restaurants_btn));
		}

		//but if user tapped on a button that was the selected category, set to null so we show all icons
		if( (categoryFilter != null) && categoryFilter == cat) {
			categoryFilter = null;
		}else{
			categoryFilter = cat;
			
			//darken the color of the button that was pressed
			switch(cat) {
			case SaveConstants.CATEGORY_LODGING : //lodging
				if(isLargeScreen()) {
					lodgingButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.large_lodging_btn_grey));
				}else{
					lodgingButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.lodging_btn_grey));
				}
				break;
			case SaveConstants.CATEGORY_ATTRACTIONS : //attractions
				if(isLargeScreen()) {
					attractionsButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.large_attractions_btn_grey));
				}else{
					attractionsButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.attractions_btn_grey));
				}
				break;
			case SaveConstants.CATEGORY_SHOPPING : //shopping
				if(isLargeScreen()) {
					shoppingButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.large_shopping_btn_grey));
				}else{
					shoppingButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.shopping_btn_grey));
				}
				break;
			case SaveConstants.CATEGORY_RESTAURANTS : //restaurants
				if(isLargeScreen()) {
					restaurantsButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.large_restaurants_btn_grey));
				}else{
					restaurantsButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.restaurants_btn_grey));
				}
				break;
			}
		}
	}
	
	public void setupCategoryBar() {
		setupCategoryBar(null);
	}
	
	/**
	 * The activity must implement Categorized, or setup fails with a RuntimeException. Buttons are
	 * found and assigned before any toggle, because toggleCategory draws on these fields.
	 */
	public void setupCategoryBar(Integer initialCode) {
		L.d(TAG,"setupCategoryBar()");
		
		if(!(activity instanceof Categorized)) {
			throw new RuntimeException("Activity " + activity.getClass().getName() + " must implement the Categorized interface!");
		}
		
		final Categorized categorized = ((Categorized)activity);
		
		lodgingButton = (ImageButton) activity.findViewById(R.id.lodgingCategoryButton);
		lodgingButton.setOnTouchListener(new TintOnTouchListener());
		lodgingButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleCategory(SaveConstants.CATEGORY_LODGING);
				// Passes the filter as left by toggleCategory, so the activity receives null when
				// the user deselects the current category.
				categorized.changeCategory(categoryFilter);
			}
		});
		
		attractionsButton = (ImageButton) activity.findViewById(R.id.attractionsCategoryButton);
		attractionsButton.setOnTouchListener(new TintOnTouchListener());
		attractionsButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleCategory(SaveConstants.CATEGORY_ATTRACTIONS);
				categorized.changeCategory(categoryFilter);
			}
		});
		
		shoppingButton = (ImageButton) activity.findViewById(R.id.shoppingCategoryButton);
		shoppingButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleCategory(SaveConstants.CATEGORY_SHOPPING);
				categorized.changeCategory(categoryFilter);
			}
		});
		
		restaurantsButton = (ImageButton) activity.findViewById(R.id.restaurantsCategoryButton);
		restaurantsButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleCategory(SaveConstants.CATEGORY_RESTAURANTS);
				categorized.changeCategory(categoryFilter);
			}
		});	
		
		if(isLargeScreen()) {
			lodgingButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.large_lodging_btn));
			attractionsButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.large_attractions_btn));
			shoppingButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.large_shopping_btn));
			restaurantsButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.large_restaurants_btn));
		}
		
		//if initial category is not defined by calling activity, default to no category selected (all items shown)
		if(initialCode != null) {
			L.d(TAG, "initially setting category view to " + initialCode);
			toggleCategory(initialCode);
		}
		
		if(isLargeScreen() && displayInches() < 9) {
			//scale down height of category buttons on large screens under 9 inches
			int NEW_HEIGHT = dipToInt(70);
			
			ViewGroup.LayoutParams params = lodgingButton.getLayoutParams();
			params.height = NEW_HEIGHT;
			lodgingButton.setLayoutParams(params);
			
			params = attractionsButton.getLayoutParams();
			params.height = NEW_HEIGHT;
			attractionsButton.setLayoutParams(params);
			
			params = shoppingButton.getLayoutParams();
			params.height = NEW_HEIGHT;
			shoppingButton.setLayoutParams(params);
			
			params = restaurantsButton.getLayoutParams();
			params.height = NEW_HEIGHT;
			restaurantsButton.setLayoutParams(params);		
		}		
		
	}
	
	/**
	 * Returns true only for an allowed choice. An unset choice asks for the map permission dialog
	 * and returns false for now; any other stored choice returns false without a prompt.
	 */
	public boolean canWeUseUserLocation() {
		L.d(TAG,"canWeUseUserLocation()");
		int mapPermission = SaveApplication.getMapPermission();
		L.d(TAG,"did user give us permission to use their location? " + mapPermission);
		if(mapPermission == SaveConstants.CHOICE_ALLOWED) {
			//user has granted us permission to use their location
			return true;
		}else{
			if(mapPermission == SaveConstants.CHOICE_UNSET) {
				activity.showDialog(SaveConstants.DIALOG_MAP_PERMISSION);
			}
		}
		return false;
	}
	
	/**
	 * Open a URL in device's web browser
	 * 
	 * @param url - the URL to open
	 * @param partner - Partner associated with URL
	 * @param offerType - type of offer, reported to Flurry
	 * @param c - Activity to send context from
	 */
	public static void launchWebsite(String url, final Partner partner, String offerType, Context c) {
    	// url must be non-null and partner must be non-null, since partner.getName is called
    	// below; c starts the browser intent.
    	if(!url.startsWith("http://") && !url.startsWith("https://")) {
    		// SAVE database can contain a URL without a prefix of http:// or https://
    		url = "http://" + url;
    	}
    	
    	if(!(url.indexOf("http://") == url.lastIndexOf("http://"))) {
	    	//the URL contains duplicate prefixes of http://
	    	//remove all occurrences so we only have 1
	    	url = url.replace("http://", "");
	    	url = "http://" + url;	    	
    	}
    	
    	Map<String,String> flurryParams = new HashMap<String,String>();
		flurryParams.put("Url",url);
		flurryParams.put("PartnerName",partner.getName());
	    flurryParams.put("offerType",offerType);
		// The click is logged before the browser intent is started.
		FlurryAgent.logEvent("LinkClicked", flurryParams);
		
    	Uri uri = Uri.parse(url);
    	Intent intent = new Intent(Intent.ACTION_VIEW,uri);
		c.startActivity(intent);
    }
	
	public void launchWebsite(String url, Partner partner, String offerType) {
		launchWebsite(url,partner,offerType,activity);
	}
	
	public static void loadAndCleanData(WebView webView,String content) {
	    // Loads the string as UTF-8 HTML with no base URL and no history URL; the content is
	    // passed through as given.
	    webView.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
	}
	
	/**
	 * Converts density-independent pixels using the activity's display metrics and truncates
	 * toward zero, so 70 dp at density 1.5 gives 105 px and at density 1.33 gives 93 px.
	 */
	public int dipToInt(int dip) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, activity.getResources().getDisplayMetrics());
	}
	
	/**
	 * Joins element toString values with commas and no spaces inside brackets, for example
	 * "[1,2,3]"; an empty collection gives "[]", and a null element throws.
	 */
	public static String collectionToString(Collection c) {
		StringBuilder sb = new StringBuilder();
		
		sb.append("[");		
		boolean first = true;
		for(Object o : c) {
			if(first) {
				sb.append(o.toString());
				first = false;
			}else{
				sb.append(",").append(o.toString());
			}
		}
		sb.append("]");
	    
		return sb.toString();
	}
	
	/**
	 * Collects every category id, then checks whether the target is among them. The int target is
	 * boxed, so contains compares by value. An empty collection gives false.
	 */
	public static boolean categoryMatch(ForeignCollection<Category> categories, int targetCategory) {
		List<Integer> list = new ArrayList<Integer>();
		for(Category c : categories) {
			list.add(c.getCatId());
		}
		
		return list.contains(targetCategory);
	}
	
	/**
	 * Diagonal in inches from pixel counts divided by the physical dpi on each axis. For example,
	 * 1280 by 800 pixels at 160 dpi is 8 by 5 inches, giving a square root of 89, about 9.43. The
	 * int-by-float division keeps fractions.
	 */
	public double displayInches() {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		double x = Math.pow(dm.widthPixels/dm.xdpi,2);
		double y = Math.pow(dm.heightPixels/dm.ydpi,2);
		double screenInches = Math.sqrt(x+y);
		
		return screenInches;
	}
	
	/**
	 * The first call fixes the answer for this instance: a diagonal strictly over 6 inches counts
	 * as large. setupActionBar, the category bar and the text helpers all read it.
	 */
	public boolean isLargeScreen() {
		if(largeScreen == null) {
			largeScreen = displayInches() > 6;
		}
		return largeScreen;
	}
	
	public void activitySearchRequested() {
		//handle click of search button from a stock menu
		Intent intent = new Intent(activity,SearchActivity.class);
    	activity.startActivity(intent);
	}
	
	/**
	 * The three optEnlargeText overloads change nothing on non-large screens. On large ones, views
	 * take the shared LARGE_TEXT size and the web view takes WEB_TEXT.
	 */
	public void optEnlargeText(TextView textView) {
		if(isLargeScreen()) {
			textView.setTextSize(SaveConstants.LARGE_TEXT);
		}	
	}
	
	public void optEnlargeText(Button button) {
		if(isLargeScreen()) {
			button.setTextSize(SaveConstants.LARGE_TEXT);
		}
	}
	
	public void optEnlargeText(WebView webView) {
		if(isLargeScreen()) {
			webView.getSettings().setTextSize(SaveConstants.WEB_TEXT);
		}
	}
	
	public static boolean isAppDebuggable(Context context) {
	    // Tests the FLAG_DEBUGGABLE bit in the application info flags, so the answer follows the
	    // installed build rather than any runtime setting.
	    boolean debuggable = 0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE);
	    L.i(TAG, "is app debuggable? " + debuggable);
	    return debuggable;
	}
	
	public boolean isAppDebuggable() {
		return isAppDebuggable(activity);
	}
	
	/**
	 * replace the existing app database with a packaged database, if one was included
	 * @param databaseName
	 */
	public void importPackagedDatabase(String databaseName) {
		File databasePath = activity.getDatabasePath(databaseName);
		// The parent directory is found by cutting the database name off the end of the absolute
		// path; for example, ".../databases/save.db" minus "save.db" leaves ".../databases/".
		String databaseParent =
				databasePath.getAbsolutePath().substring(
						0,
						databasePath.getAbsolutePath().length() - databaseName.length());
		
		try {			
			File directory = new File(databaseParent);
			// The directory is created first, because the file creation and the stream below need
			// the directory to exist.
			directory.mkdirs();
			
			L.i(TAG, "about to open " + databaseName);

			InputStream is = activity.getAssets().open(databaseName);
			
			L.d(TAG, "opened stream");
			
			databasePath.createNewFile();
			
			OutputStream os = new FileOutputStream(databasePath);
			
			// Copies one byte per read and write call until read returns -1, overwriting any
			// existing database file at that path.
			int data = is.read();
			while(data != -1) {
				os.write(data);
				data = is.read();
			}
			is.close();
			os.close();
			
			//take the update timestamp from the imported database
			Dao<Variable,Integer> variableDao = databaseHelper.getVariableDao();
			List<Variable> variables = variableDao.queryForEq("id", SaveConstants.VARIABLE_UPDATED_TIMESTAMP);
			// The copied data must contain the updated-timestamp variable row; an empty result
			// makes get(0) throw, and that exception is not among those caught below.
			Variable variableTimestamp = variables.get(0);
			String timestamp = variableTimestamp.getValue();
			
			// The stored timestamp then drives timestampInFuture and the dateTimeStamp sent by
			// downloadData, so a packaged database can hold off or narrow the next download.
			SaveApplication.setUpdateTimestamp(timestamp);
			L.i(TAG, "database imported");
			
			// Both image caches are cleared once the new data is in place.
			ImageLoader.getInstance().clearDiscCache();
			ImageLoader.getInstance().clearMemoryCache();
			L.d(TAG, "image caches cleared");
		} catch (FileNotFoundException fnfe) {
			//the app may not be packaged with a database
			L.e(TAG, "No database file was packaged with app");
		} catch(SQLException se) {
			//timestamp from database could not be retrieved
			throw new RuntimeException(se);
		} catch (IOException ioe) {
			//failure to transfer bits from inputstream to outputstream means we should error out
			throw new RuntimeException("could not copy packaged database",ioe);
		}
	}
	
	/**
	 * Makes a copy of the app's local database on the external storage
	 * 
	 * Database cannot be accessed directly because it is in data space belonging to app.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static void exportDatabase(Context context) {
		
		// Copies the file named save.db from the app's private database directory to the root of
		// external storage under the same name, replacing the target path if FileUtils does so.
		File databasePath = context.getDatabasePath("save.db");
		
		String exportPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		exportPath += File.separator + "save.db";
		
		File exportFile = new File(exportPath);
		
		FileUtils.copyFile(databasePath, exportFile);
		L.i(TAG, "Database successfully exported. The database file does not show over MTP;" +
				" use a file manager app on the phone to view the file and email or otherwise transfer it so" +
				" the database can be bundled with the app.");
	}
	
	/**
	 * instance method that calls exportDatabase(Context) to allow convenient exporting
	 */
	public void exportDatabase() {
		exportDatabase(activity);
	}
	
	public void startStopwatch() {
		// Marks the start; getElapsed returns milliseconds between this mark and its own call, and
		// can be called repeatedly without resetting the mark.
		startTime = System.currentTimeMillis();
	}
	
	public long getElapsed() {
		long endTime = System.currentTimeMillis();
		return endTime - startTime;
	}
	
	/**
	 * does the device have an onboard GPS?
	 * @return
	 */
    public boolean deviceHasGps() {
        // Reports whether the system declares the GPS location feature, not whether location is
        // enabled or permitted.
        return activity.getPackageManager()
        		.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
    }
    
    /**
     * is the device a phone?
     */
    public boolean deviceHasTelephony() {
    	return deviceHasTelephony(activity);
    }
    
    /**
     * static version that only needs a Context
     * @param context
     * @return
     */
    public static boolean deviceHasTelephony(Context context) {
        // Any phone type other than PHONE_TYPE_NONE counts as telephony, so devices without a
        // phone radio report false.
        TelephonyManager telMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        return telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
	
	/**
	 * Notified by downloadData after a successful response has been parsed and the progress dialog
	 * dismissed; failed requests do not call it.
	 */
	public interface OnCompleteListener {
		public void onComplete();
	}

}
