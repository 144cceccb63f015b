/*
 * Holds the app-wide constants: map defaults, the remote data API and its JSON keys, the database
 * name and column names, category and offer codes, dialog ids and user-choice values, event and
 * parameter names, install-report form fields, fonts and text sizes. The private constructor keeps
 * the class from being instantiated. SaveApplication reads DATABASE_NAME, the CHOICE_ values and
 * the install-report constants from here.
 */
package com.eltevik.save;

import android.webkit.WebSettings;

import com.google.android.maps.GeoPoint;

public class SaveConstants {
	public static final String USER_AGENT = "Android";
	
	// refresh delay: one day in milliseconds
	public static final long REFRESH_DELAY = 86400000;
	
	// Google Maps constants
	public static final long MICRODEGREES = 1000000L;
	/**
	 * LAT and LONG are degrees, while LATITUDE and LONGITUDE are the same point in microdegrees:
	 * 29.462 × MICRODEGREES (1,000,000) = 29,462,000, and -98.494 × 1,000,000 = -98,494,000.
	 * Nothing derives one pair from the other, so change them together.
	 */
	public static final double LAT = 29.462;
	public static final double LONG = -98.494;
	public static final int LATITUDE = 29462000;
	public static final int LONGITUDE = -98494000;
	/**
	 * GeoPoint takes microdegrees.
	 */
	public static final GeoPoint SAN_ANTONIO = new GeoPoint(LATITUDE, LONGITUDE);
	public static final int LAT_SPAN = 201072;   
	public static final int LONG_SPAN = 325020;  
	public static final int DEFAULT_ZOOM = 11;
	
	// API constants
	public static final String SAVE_API_URL = "http://tourism.example/api/mobileapplication/v2/loaddata";
	public static final String SAVE_TIMESTAMP_PARAMETER = "dateTimeStamp";
	public static final Integer MAX_HTTP_RETRIES = 3;
	public static final Integer VARIABLE_UPDATED_TIMESTAMP = 1;
	public static final String JSON_ENCODING = "UTF-8";
	public static final int JSON_MIN_CHARS = 20;
	public static final String ELTEVIK_URL = "http://tourism.example";

	// Database constants
	public static final String DATABASE_NAME = "save.db";
	/**
	 * Column names; SaveApplication.onUpdate deletes the whole file named by DATABASE_NAME, so
	 * rows under all of these columns go with it.
	 */
	public static final String DB_COL_ID = "id";
	public static final String DB_COL_NAME = "name";
	public static final String DB_COL_LTO = "lto";
	public static final String DB_COL_DEAL = "deal";
	public static final String DB_COL_PARTNER = "partner";
	public static final String DB_COL_FEATURED = "featured";
	public static final String DB_COL_DESCRIPTION = "description";
	public static final String DB_COL_ADDRESS = "address";
	public static final String DB_COL_CATEGORIES = "categories";
	public static final String DB_COL_IMAGES = "images";
	public static final String DB_COL_ACTIVE_FLAG = "activeFlag";
	public static final String DB_COL_DISPLAY_ORDER = "displayOrder";
	public static final String DB_COL_CAT_ID = "catId";
	
	// category ids
	public static final int CATEGORY_ALL = 0;
	/**
	 * Category ids are not contiguous (10, 13, 15, 16) and CATEGORY_ALL is 0, so code must name
	 * these constants rather than walk a numeric range.
	 */
	public static final int CATEGORY_LODGING = 10;
	public static final int CATEGORY_ATTRACTIONS = 13;
	public static final int CATEGORY_SHOPPING = 15;
	public static final int CATEGORY_RESTAURANTS = 16;
	
	// offer types for mobile application
	public static final Integer OFFER_TYPE_LTO = 1;
	/**
	 * Numeric offer-type codes, kept apart from the string labels OFFER_LTO and OFFER_DEAL further
	 * down.
	 */
	public static final Integer OFFER_TYPE_DEAL = 2;
	
	// JSON keys for deals / LTOs
	public static final String JSON_KEY_TIMESTAMP = "updatedTimestamp";
	
	/**
	 * List keys come in two families, active and newUpdated, with one key per item kind; the deal
	 * keys use the word Offers in the JSON.
	 */
	public static final String JSON_KEY_ACTIVE_LTOS = "activeLtos";
	public static final String JSON_KEY_ACTIVE_DEALS = "activeOffers";
	public static final String JSON_KEY_ACTIVE_PARTNERS = "activePartners";

	public static final String JSON_KEY_UPDATED_LTOS = "newUpdatedLtos";
	public static final String JSON_KEY_UPDATED_DEALS = "newUpdatedOffers";
	public static final String JSON_KEY_UPDATED_PARTNERS = "newUpdatedPartners";
	
	public static final String JSON_KEY_ID = "id";
	public static final String JSON_KEY_LAT = "lat";
	public static final String JSON_KEY_LONG = "long";
	public static final String JSON_KEY_IMAGE = "imageUrl";
	public static final String JSON_KEY_NAME = "name";
	public static final String JSON_KEY_DESCRIPTION = "description";
	public static final String JSON_KEY_ADDRESS = "address";
	public static final String JSON_KEY_CATEGORIES = "categories";
	public static final String JSON_KEY_PROMO_CODE = "promoCode";
	public static final String JSON_KEY_WEBSITE = "website";
	public static final String JSON_KEY_PHONE = "phone";
	public static final String JSON_KEY_PUBLISH_START = "publishFrom";
	public static final String JSON_KEY_PUBLISH_END = "publishTo";
	public static final String JSON_KEY_SHARE_URL = "shareUrl";
	
	public static final String JSON_KEY_PARTNER = "partnerId";
	
	public static final String JSON_KEY_OFFER_START = "offerStartDate";
	public static final String JSON_KEY_OFFER_END = "offerEndDate";
	public static final String JSON_KEY_BOOKING_START = "bookingStartDate";
	public static final String JSON_KEY_BOOKING_END = "bookingEndDate";
	public static final String JSON_KEY_TRAVEL_START = "travelStartDate";
	public static final String JSON_KEY_TRAVEL_END = "travelEndDate";
	public static final String JSON_KEY_RETAIL_VALUE = "retailValue";

	public static final String JSON_KEY_LTO_RATE = "ltoRate";
	public static final String JSON_KEY_LTO_PROMO = "ltoPromoCode";
	public static final String JSON_KEY_BOOKING_URL = "bookingUrl";
	public static final String JSON_KEY_DISPLAY_ORDER = "displayOrder";
	public static final String JSON_KEY_NUM_ROOMS = "numberOfRooms";
	
	// constants for dates
	public static final String DATE_FORMAT = "MM-dd-yyyy HH:mm:ss";
	
	// constants for dialogs
	public static final int DIALOG_NO_CONNECTION = 1;
	/**
	 * Ids for onCreateDialog(int), which SaveBaseActivity hands to Util.createDialog; each must
	 * stay unique, or two dialogs would share one id.
	 */
	public static final int DIALOG_DATABASE_ERROR = 2;
	public static final int DIALOG_PARSING_ERROR = 3;
	public static final int DIALOG_MAP_PERMISSION = 4;
	public static final int DIALOG_SHOW_PARTNERS_ERROR = 5;
	public static final int DIALOG_NO_GPS = 6;
	public static final int DIALOG_NO_DEALS = 7;
	public static final int DIALOG_NOTIFICATION_PERMISSION = 8;
	/**
	 * These values are stored as ints in preferences, so renumbering them would make choices
	 * already saved on a device read back as a different choice; CHOICE_UNSET is also what
	 * getMapPermission returns when nothing is stored.
	 */
	public static final int CHOICE_UNSET = 0;
	public static final int CHOICE_ALLOWED = 1;
	public static final int CHOICE_DISALLOWED = 2;
	
	// Flurry constants
	public static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";
	
	// Events
	public static final String FLURRY_EVENT_ACTIVITY = "ActivityView";
	public static final String FLURRY_EVENT_BUTTON = "ButtonPressed";
	public static final String FLURRY_EVENT_LINK = "LinkClicked";
	public static final String FLURRY_EVENT_SEARCH = "Search";
	public static final String FLURRY_EVENT_SHARE = "ShareButton";
	public static final String FLURRY_EVENT_CATEGORY = "CategoryView";
	public static final String FLURRY_EVENT_PARTNER = "PartnerView";
	
	// Parameters
	public static final String FLURRY_PARAM_BUTTON_NAME = "ButtonName";
	public static final String FLURRY_PARAM_ACTIVITY = "ActivityName";
	public static final String FLURRY_PARAM_LINK = "Url";
	public static final String FLURRY_PARAM_OFFER_TYPE = "offerType";
	public static final String FLURRY_PARAM_SEARCH_QUERY = "SearchQuery";
	public static final String FLURRY_PARAM_CATEGORY_ID = "CategoryId";
	public static final String FLURRY_PARAM_CATEGORY_NAME = "CategoryName";
	/**
	 * PartnerId here starts with a capital letter, unlike the partnerId string held by KEY_PARTNER
	 * and JSON_KEY_PARTNER.
	 */
	public static final String FLURRY_PARAM_PARTNER_ID = "PartnerId";
	public static final String FLURRY_PARAM_PARTNER_NAME = "PartnerName";
	
	// Button names
	public static final String BUTTON_NAME_MAP_PIN_DETAILS_DIRECTIONS = "MapPinDetailsDirections";
	public static final String BUTTON_NAME_MAP_PIN_DETAILS_PHONE = "MapPinDetailsPhone";
	public static final String BUTTON_NAME_MAP_PIN_DETAILS_PARTNER = "MapPinDetailsPartner";
	public static final String BUTTON_NAME_MAP_PIN_DETAILS_WEBSITE = "MapPinDetailsWebsite";
	public static final String BUTTON_NAME_MAP_PIN = "MapPin";
	public static final String BUTTON_NAME_MAP_PIN_DETAILS = "MapPinDetails";
	
	// Offer types
	public static final String OFFER_MAP = "Map";
	/**
	 * String labels for offer types, separate from the numeric OFFER_TYPE_ codes; OFFER_MAP has no
	 * numeric counterpart.
	 */
	public static final String OFFER_LTO = "LTO";
	public static final String OFFER_DEAL = "Deal";
	
	// other constants
	public static final String KEY_CATEGORY = "category";
	public static final String KEY_OFFER = "offerId";
	/**
	 * Same string as JSON_KEY_PARTNER but a separate constant, so changing one leaves the other as
	 * it was.
	 */
	public static final String KEY_PARTNER = "partnerId";
	public static final String KEY_OFFER_TYPE = "offerType";
	/**
	 * Boxed Integer values 1 and 0, not booleans.
	 */
	public static final Integer TRUE = 1;
	public static final Integer FALSE = 0;
	
	// AppCircle install tracking constants
	public static final String APPCIRCLE_URL = "http://tracking.example/installTrack.php";
	/**
	 * Form field names sent by SaveApplication.postNewInstall. POST_VALUE_PLATFORM is the fixed
	 * value sent under POST_KEY_PLATFORM, and POST_KEY_TIME_FIRST_RAN carries the first-run time
	 * as a decimal string of milliseconds.
	 */
	public static final String POST_KEY_UDID = "udid";
	public static final String POST_KEY_PLATFORM = "phoneIdPrefix";
	public static final String POST_VALUE_PLATFORM = "AND";
	public static final String POST_KEY_TIME_FIRST_RAN = "installTime";

	// fonts
	public static final String FONT_FANWOOD = "FanwoodText-Regular.ttf";
	public static final String FONT_LATO = "Lato-Regular.ttf";
	public static final String FONT_PT_SERIF = "PT_Serif-Web-Regular.ttf";
	
	// default text sizes
	public static final float LARGE_TEXT = 28;
	public static final float DEFAULT_TEXT = 14;
	/**
	 * An enum value of WebSettings.TextSize rather than a number, unlike the two float sizes
	 * above.
	 */
	public static final WebSettings.TextSize WEB_TEXT = WebSettings.TextSize.LARGEST;
	
	// private constructor
	private SaveConstants() {
		
	}
}
