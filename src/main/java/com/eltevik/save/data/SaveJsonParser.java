/*
 * Brings the local database in line with a JSON feed of partners, deals (the feed's offers) and
 * LTOs, along with their category and image rows. parse first deletes, on the calling thread,
 * every stored item whose id is missing from the feed's active lists. It then hands the same root
 * object to an AsyncTask that upserts new and changed items, one transaction per slice of up to
 * BATCH_SIZE items. While items are parsed, their category and image rows collect in shared
 * buffers together with their owners' ids, and each flush deletes those owners' old rows before
 * inserting the buffered ones. The feed timestamp is recorded only when the whole background pass
 * succeeds, and the task clears the shared parser-running flag whether it succeeds or not.
 */
package com.eltevik.save.data;

import android.app.Activity;
import android.os.AsyncTask;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.eltevik.save.SaveApplication;
import com.eltevik.save.SaveConstants;
import com.eltevik.save.Singleton;
import com.eltevik.save.Util;
import com.eltevik.save.util.L;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaveJsonParser {
    // STATIC CONSTANTS
    final static String TAG = SaveJsonParser.class.getName();
    /**
     * Number of items handled per transaction in the three upsert loops, and the buffer size at
     * which category and image rows are flushed. For example, 250 new partners are written in
     * three transactions of 100, 100 and 50.
     */
    static final Integer BATCH_SIZE = 100;

    // FIELDS
    Activity activity;
    DatabaseHelper databaseHelper;
    DatabaseConnection partnerConn;
    DatabaseConnection dealConn;
    DatabaseConnection ltoConn;
    DatabaseConnection categoryConn;
    DatabaseConnection imageConn;
    Dao<Partner, Integer> partnerDao;
    Dao<Deal, Integer> dealDao;
    Dao<Lto, Integer> ltoDao;
    Dao<Category, Integer> categoryDao;
    Dao<Image, Integer> imageDao;
    int uncommittedPartners;
    int uncommittedDeals;
    int uncommittedLtos;
    int uncommittedCategories;
    int uncommittedImages;
    /**
     * Cursor into newUpdatedPartners, kept as a field so each transaction callback resumes where
     * the previous one stopped. It and updatedPartners start at zero for each instance and are not
     * reset, so a second pass on the same instance starts from the old position and count.
     */
    int partnerIndex = 0;
    int updatedPartners = 0;
    /**
     * Same cursor and counter pair, for newUpdatedOffers.
     */
    int dealIndex = 0;
    int updatedDeals = 0;
    /**
     * Same cursor and counter pair, for newUpdatedLtos.
     */
    int ltoIndex = 0;
    int updatedLtos = 0;
    /**
     * Category rows parsed but not yet written. This is null until the background task creates it,
     * so the parse and commit methods below depend on that task having started.
     */
    List<Category> activeCategories;
    /**
     * Deal image rows parsed but not yet written; like activeCategories, it is created by the
     * background task.
     */
    List<Image> activeImages;
    /**
     * Ids of partners, deals and LTOs whose stored category rows the next flush deletes before
     * inserting activeCategories.
     */
    List<Integer> partnersForCategories;
    List<Integer> dealsForCategories;
    List<Integer> ltosForCategories;
    /**
     * Ids of deals whose stored image rows the next image flush deletes before inserting
     * activeImages.
     */
    List<Integer> dealsForImages;

    /**
     * A JSONException raised for content that parses but is unusable, such as an empty timestamp.
     * Because it is a subclass, any catch of JSONException also takes it, which is why parse lists
     * it first to log it separately.
     */
    public class SaveJsonException extends JSONException {
        private static final long serialVersionUID = -5746952858275713267L;

        public SaveJsonException(String s) {
            super(s);
        }
    }

    /**
     * Fetches all five DAOs from the helper up front. An SQLException is logged and reported, and
     * any DAO not yet fetched at that point stays null.
     */
    public SaveJsonParser(Activity activity, DatabaseHelper helper) {
        this.activity = activity;
        this.databaseHelper = helper;

        try {
            this.partnerDao = this.databaseHelper.getPartnerDao();
            this.dealDao = this.databaseHelper.getDealDao();
            this.ltoDao = this.databaseHelper.getLtoDao();
            this.categoryDao = this.databaseHelper.getCategoryDao();
            this.imageDao = this.databaseHelper.getImageDao();
        } catch (SQLException se) {
            L.e(TAG, "SQL error while getting DAOs in constructor", se);
            L.reportException(se);
        }
    }

    /**
     * Turns raw text into a JSONObject, logs how long that took and passes the result on.
     * Malformed text is logged and reported here, and no deletion or background work runs.
     */
    public void parse(final String jsonText) {
        try {
            L.d(TAG, "reading JSON root object...");
            long beforeTime = System.currentTimeMillis();
            final JSONObject rootObject = new JSONObject(jsonText);
            long afterTime = System.currentTimeMillis();
            long millis = (afterTime - beforeTime);
            L.d(TAG, "time to parse JSON root object: " + millis + " milliseconds");

            parse(rootObject);
        } catch (JSONException je) {
            L.e(TAG, "JSONException while parsing content", je);
            L.reportException(je);
        }
    }

    /**
     * Runs the deletions synchronously and then starts the background upsert task.
     * completedSuccessfully only means the task was launched: the task clears the parser-running
     * flag in its own finally, so this method clears the flag only when something fails before
     * execute returns.
     */
    public void parse(final JSONObject rootObject) {
        // Both image caches are emptied before any rows change, so no cached image outlives this
        // update.
        ImageLoader.getInstance().clearDiscCache();
        ImageLoader.getInstance().clearMemoryCache();
        L.d(TAG, "image caches cleared");

        boolean completedSuccessfully = false;
        try {
            // Inactive partners, deals and LTOs are removed first, so the background pass only
            // adds or updates. Any exception thrown here skips the task entirely.
            parseActivePartners(rootObject);
            parseActiveDeals(rootObject);
            parseActiveLtos(rootObject);

            // execute returns at once; the writes, the timestamp update and the flag reset happen
            // on the task's background thread.
            new JsonParsingTask().execute(rootObject);
            completedSuccessfully = true;
        } catch (IllegalArgumentException iae) {
            L.e(TAG, "IllegalArgumentException while parsing JSON or saving to database", iae);
            L.reportException(iae);
        } catch (SaveJsonException sje) {
            L.e(TAG, "SaveJsonException while parsing content", sje);
            L.reportException(sje);
        } catch (JSONException je) {
            L.e(TAG, "JSONException while parsing content", je);
            L.reportException(je);
        } catch (IllegalStateException ise) {
            L.e(TAG, "database closed while parser running", ise);
            L.reportException(ise);
        } finally {
            if (!completedSuccessfully) {
                Singleton.instance().setParserRunning(false);
            }
        }
    }

    /**
     * Reads updatedTimestamp. A missing key makes getString throw JSONException, and a zero-length
     * value throws SaveJsonException, so doInBackground stops before any upsert.
     */
    public String parseTimestamp(final JSONObject rootObject) throws SaveJsonException, JSONException {
        L.d(TAG, "parseTimestamp()");

        String newTimestamp = rootObject.getString("updatedTimestamp");
        if (newTimestamp.length() < 1) {
            throw new SaveJsonException("Invalid timestamp in JSON content!");
        }

        return newTimestamp;
    }

    ///////////////////
    // PARTNER STUFF //
    ///////////////////

    public int parseActivePartners(final JSONObject rootObject) throws SaveJsonException, JSONException, IllegalStateException {
        // Collects the feed's active partner ids as strings and deletes every partner whose id is
        // not among them, then deletes category rows tied to a removed partner. isNotNull keeps
        // deal and LTO category rows, whose partner is never set, out of that delete. Returns the
        // number of partners removed, or 0 after an SQL error, which is logged but not rethrown.
        L.d(TAG, "parseActivePartners()");

        try {
            // getJSONArray throws JSONException when the key is missing; it reaches parse and
            // prevents the background task from starting.
            final JSONArray activePartnersJSON = rootObject.getJSONArray("activePartners");
            List<String> activePartners = new ArrayList<String>(activePartnersJSON.length());
            for (int i = 0; i < activePartnersJSON.length(); i++) {
                activePartners.add(activePartnersJSON.getString(i));
            }

            DeleteBuilder<Partner, Integer> deleteBuilder = this.partnerDao.deleteBuilder();
            deleteBuilder.where().notIn("id", activePartners);
            int delete = this.partnerDao.delete(deleteBuilder.prepare());
            L.i(TAG, "Number of partners deleted from database: " + delete);

            // remove categories for partners that are no longer active
            DeleteBuilder<Category, Integer> categoryDeleteBuilder = this.categoryDao.deleteBuilder();
            categoryDeleteBuilder
                    .where()
                    .isNotNull("partner")
                    .and()
                    .notIn("partner", activePartners);
            int categoriesDeleted = this.categoryDao.delete(categoryDeleteBuilder.prepare());
            L.i(TAG, "Number of categories deleted from database due to partners being deleted: " + categoriesDeleted);

            return delete;

        } catch (SQLException se) {
            L.e(TAG, "SQL error while removing non-active partners from database", se);
        }

        return 0;
    }

    /**
     * Walks newUpdatedPartners in slices of BATCH_SIZE, one transaction per slice, and returns the
     * running count of partners written.
     */
    public int parseNewUpdatedPartners(final JSONObject rootObject) throws SaveJsonException, JSONException, SQLException {
        L.d(TAG, "parseNewUpdatedPartners()");

        final JSONArray newUpdatedPartnersJson = rootObject.getJSONArray("newUpdatedPartners");
        final int len = newUpdatedPartnersJson.length();

        Callable<Void> partnerCallable = new Callable<Void>() {
            public Void call() throws Exception {
                // Clamps the slice end to the array length. With len 250 and partnerIndex 200,
                // endIndex goes from 300 down to 250.
                int endIndex = partnerIndex + BATCH_SIZE;
                if (endIndex > len) {
                    endIndex = len;
                }

                // partnerIndex advances as each item is handled, so the outer while loop ends once
                // it reaches len. A null from parsePartner or a failed createOrUpdate is logged
                // and skipped, is not counted, and the slice carries on.
                for (; partnerIndex < endIndex; partnerIndex++) {
                    // getJSONObject throws if the element is not an object. That exception leaves
                    // call, the transaction is abandoned, and the exception ends this method.
                    final JSONObject o = newUpdatedPartnersJson.getJSONObject(partnerIndex);
                    final Partner p = parsePartner(o);
                    if (p != null) {
                        try {
                            // createOrUpdate inserts a row for a new id or overwrites the stored
                            // row that has the same id.
                            partnerDao.createOrUpdate(p);
                            L.d(TAG, "created or updated partner with ID of " + p.getId());
                            updatedPartners++;
                        } catch (SQLException se) {
                            L.e(
                                    TAG,
                                    "error while attempting to add or update partner with id of " + p.getId(),
                                    se
                            );
                            L.reportException(se);
                        }
                    }
                }

                return null;
            }
        };

        ConnectionSource source = this.databaseHelper.getConnectionSource();
        // Each pass of this loop is one transaction. With len 0 no transaction is opened and the
        // existing count is returned.
        while (this.partnerIndex < len) {
            // Category flushes triggered from parsePartner run inside this call, while the slice's
            // transaction is open.
            TransactionManager.callInTransaction(source, partnerCallable);
        }

        return updatedPartners;
    }

    /**
     * Builds a Partner from one feed object and queues its categories. Any parsing or buffering
     * error is logged and reported and yields null, so the caller skips the partner. name,
     * description, imageUrl, website, phone, address and categories are required; displayOrder,
     * lat/long and numberOfRooms are optional.
     */
    public Partner parsePartner(final JSONObject o) throws SQLException {
        Partner p = new Partner();
        try {
            p.setId(o.getInt("id"));
            // isNull is true both for a missing key and for an explicit null, so displayOrder is
            // left unset in either case.
            if (!o.isNull("displayOrder")) {
                p.setDisplayOrder(o.optInt("displayOrder"));
            }
            p.setName(o.getString("name"));
            p.setDescription(o.getString("description"));
            // Every whitespace character is removed, so " a b.png " becomes "ab.png".
            String imageUrl = o.getString("imageUrl").replaceAll("\\s", "");
            p.setImage(imageUrl);
            p.setWebsite(o.getString("website"));
            p.setPhone(o.getString("phone"));
            p.setAddress(o.getString("address"));
            // Coordinates are set only as a pair. An object carrying just one of them leaves both
            // unset.
            if (!o.isNull("lat") && !o.isNull("long")) {
                p.setLatitude(o.optDouble("lat"));
                p.setLongitude(o.optDouble("long"));
            }
            // optInt gives 0 when numberOfRooms is missing or is not a number.
            p.setNumberOfRooms(o.optInt("numberOfRooms"));

            // get categories for this partner
            List<Category> categories = new ArrayList<Category>();
            JSONArray jsonArray = o.getJSONArray("categories");

            // Each category id becomes a new Category row pointing only at this partner. Only the
            // partner side is set, so the partner filters in the delete queries match these rows
            // and not deal or LTO rows.
            for (int i = 0; i < jsonArray.length(); i++) {
                int catId = jsonArray.getInt(i);

                Category cat = new Category();
                cat.setCatId(catId);
                cat.setPartner(p);
                categories.add(cat);
            }
            // Recorded once the categories are built, so the next flush replaces this partner's
            // old category rows instead of adding to them, and a partner skipped above keeps them.
            this.partnersForCategories.add(p.getId());

            // Only buffers the rows; they are written at a later flush unless this call brings the
            // buffer to BATCH_SIZE.
            commitCategories(categories);

            return p;
        } catch (JSONException je) {
            L.e(TAG, "error while parsing a partner object", je);
            L.reportException(je);
        } catch (Exception e) {
            L.e(TAG, "error while parsing a partner object", e);
            L.reportException(e);
        }

        return null;
    }

    /////////////////
    // DEAL STUFF //
    ////////////////

    public int parseActiveDeals(final JSONObject rootObject) throws SaveJsonException, JSONException {
        // Does the same pruning as parseActivePartners for the feed's activeOffers list, and also
        // removes image rows whose deal is no longer active. Returns the number of deals removed,
        // or 0 after an SQL error, which is logged and reported.
        L.d(TAG, "parseActiveDeals()");

        try {
            final JSONArray activeDealsJson = rootObject.getJSONArray("activeOffers");
            List<String> activeDeals = new ArrayList<String>(activeDealsJson.length());
            for (int i = 0; i < activeDealsJson.length(); i++) {
                activeDeals.add(activeDealsJson.getString(i));
            }

            DeleteBuilder<Deal, Integer> deleteBuilder = this.dealDao.deleteBuilder();
            deleteBuilder
                    .where()
                    .notIn("id", activeDeals);
            int delete = this.dealDao.delete(deleteBuilder.prepare());
            L.i(TAG, "Number of deals deleted from database: " + delete);

            // remove categories for deals that are no longer active
            DeleteBuilder<Category, Integer> categoryDeleteBuilder = this.categoryDao.deleteBuilder();
            categoryDeleteBuilder
                    .where()
                    .isNotNull("deal")
                    .and()
                    .notIn("deal", activeDeals);
            int categoriesDeleted = this.categoryDao.delete(categoryDeleteBuilder.prepare());
            L.i(TAG, "Number of categories deleted from database due to deals being deleted: " + categoriesDeleted);

            // remove images for deals that are no longer active
            DeleteBuilder<Image, Integer> imageDeleteBuilder = this.imageDao.deleteBuilder();
            imageDeleteBuilder
                    .where()
                    .notIn("deal", activeDeals);
            int imagesDeleted = this.imageDao.delete(imageDeleteBuilder.prepare());
            L.i(TAG, "Number of images deleted from database due to LTOs being deleted: " + imagesDeleted);

            return delete;
        } catch (SQLException se) {
            L.e(TAG, "SQL error while removing non-active deals from database", se);
            L.reportException(se);
        }

        return 0;
    }

    /**
     * Does the same sliced, per-transaction upsert as parseNewUpdatedPartners, over
     * newUpdatedOffers, using dealIndex and updatedDeals.
     */
    public int parseNewUpdatedDeals(final JSONObject rootObject) throws SaveJsonException, JSONException, SQLException {
        L.d(TAG, "parseNewUpdatedDeals()");

        final JSONArray newUpdatedDealsJson = rootObject.getJSONArray("newUpdatedOffers");
        final int len = newUpdatedDealsJson.length();

        Callable<Void> dealCallable = new Callable<Void>() {
            public Void call() throws Exception {
                int endIndex = dealIndex + BATCH_SIZE;
                if (endIndex > len) {
                    endIndex = len;
                }

                for (; dealIndex < endIndex; dealIndex++) {
                    final JSONObject o = newUpdatedDealsJson.getJSONObject(dealIndex);
                    final Deal d = parseDeal(o);
                    if (d != null) {
                        try {
                            dealDao.createOrUpdate(d);
                            L.d(TAG, "created or added deal with ID of " + d.getId());
                            updatedDeals++;
                        } catch (SQLException se) {
                            L.e(
                                    TAG,
                                    "error while attempting to add or update deal with id of " + d.getId()
                            );
                            L.reportException(se);
                        }
                    }
                }

                return null;
            }
        };

        ConnectionSource source = this.databaseHelper.getConnectionSource();
        while (this.dealIndex < len) {
            TransactionManager.callInTransaction(source, dealCallable);
        }

        return updatedDeals;
    }

    /**
     * Builds a Deal from one feed object and queues both its categories and its image rows; any
     * error is logged and reported and yields null. website is optional; name, shareUrl,
     * promoCode, partnerId, categories and the imageUrl array are required.
     */
    public Deal parseDeal(final JSONObject o) throws SQLException {
        Deal d = new Deal();
        try {
            d.setId(o.getInt("id"));

            // save deal references to its partner
            final Integer partnerId = o.getInt("partnerId");
            // Only the partner's id is set on this stub. That is enough to record which partner
            // the deal belongs to without loading the partner.
            Partner dummyPartner = new Partner();
            dummyPartner.setId(partnerId);
            d.setPartner(dummyPartner);

            d.setName(o.getString("name"));
            d.setShareUrl(o.getString("shareUrl"));
            d.setPromoCode(o.getString("promoCode"));
            d.setWebsite(o.optString("website"));

            // get categories for this deal
            List<Category> categories = new ArrayList<Category>();
            JSONArray jsonArray = o.getJSONArray("categories");

            for (int i = 0; i < jsonArray.length(); i++) {
                int catId = jsonArray.getInt(i);

                Category cat = new Category();
                cat.setCatId(catId);
                cat.setDeal(d);
                categories.add(cat);
            }
            // As with partners, the id is queued only after the category rows are built, so a deal
            // that fails earlier keeps its stored categories.
            this.dealsForCategories.add(d.getId());

            commitCategories(categories);

            // get image URLs for this deal
            // The deal id is queued below, once its images are built, so the next image flush
            // deletes this deal's previous images before inserting these.
            List<Image> images = new ArrayList<Image>();
            // Unlike for partners and LTOs, a deal's imageUrl is an array. Each entry is stripped
            // of whitespace and becomes its own Image row.
            jsonArray = o.getJSONArray("imageUrl");
            for (int i = 0; i < jsonArray.length(); i++) {
                String imageUrl = jsonArray.getString(i).replaceAll("\\s", "");

                Image img = new Image();
                img.setUrl(imageUrl);
                img.setDeal(d);
                images.add(img);
            }
            this.dealsForImages.add(d.getId());

            commitImages(images);

            return d;
        } catch (JSONException je) {
            L.e(TAG, "error while parsing a deal object", je);
            L.reportException(je);
        } catch (Exception e) {
            L.e(TAG, "error while parsing a deal object", e);
            L.reportException(e);
        }

        return null;
    }

    /////////////////
    // LTO STUFF //
    ////////////////

    public int parseActiveLtos(final JSONObject rootObject) throws SaveJsonException, JSONException {
        // Deletes LTOs missing from activeLtos, then the category rows of removed LTOs; no image
        // rows are touched. Returns the number of LTOs removed, or 0 after an SQL error, which is
        // logged and reported.
        L.d(TAG, "parseActiveLtos()");

        try {
            final JSONArray activeLtosJson = rootObject.getJSONArray("activeLtos");
            List<String> activeLtos = new ArrayList<String>(activeLtosJson.length());
            for (int i = 0; i < activeLtosJson.length(); i++) {
                activeLtos.add(activeLtosJson.getString(i));
            }

            DeleteBuilder<Lto, Integer> deleteBuilder = this.ltoDao.deleteBuilder();
            deleteBuilder
                    .where()
                    .notIn("id", activeLtos);
            int delete = this.ltoDao.delete(deleteBuilder.prepare());
            L.i(TAG, "Number of ltos deleted from database: " + delete);

            // remove categories for LTOs that are no longer active
            DeleteBuilder<Category, Integer> categoryDeleteBuilder = this.categoryDao.deleteBuilder();
            categoryDeleteBuilder
                    .where()
                    .isNotNull("lto")
                    .and()
                    .notIn("lto", activeLtos);
            int categoriesDeleted = this.categoryDao.delete(categoryDeleteBuilder.prepare());
            L.i(TAG, "Number of categories deleted from database due to LTOs being deleted: " + categoriesDeleted);

            return delete;
        } catch (SQLException se) {
            L.e(TAG, "SQL error while removing non-active LTOS from database", se);
            L.reportException(se);
        }

        return 0;
    }

    /**
     * Does the same sliced, per-transaction upsert as parseNewUpdatedPartners, over
     * newUpdatedLtos, using ltoIndex and updatedLtos.
     */
    public int parseNewUpdatedLtos(final JSONObject rootObject) throws SaveJsonException, JSONException, SQLException {
        L.d(TAG, "parseNewUpdatedLtos()");

        final JSONArray newUpdatedLtosJson = rootObject.getJSONArray("newUpdatedLtos");
        final int len = newUpdatedLtosJson.length();

        Callable<Void> ltoCallable = new Callable<Void>() {
            public Void call() throws Exception {
                int endIndex = ltoIndex + BATCH_SIZE;
                if (endIndex > len) {
                    endIndex = len;
                }

                for (; ltoIndex < endIndex; ltoIndex++) {
                    final JSONObject o = newUpdatedLtosJson.getJSONObject(ltoIndex);
                    final Lto l = parseLto(o);
                    if (l != null) {
                        try {
                            ltoDao.createOrUpdate(l);
                            L.d(TAG, "created or added LTO with ID of " + l.getId());
                            uncommittedLtos++;
                            updatedLtos++;
                        } catch (SQLException se) {
                            L.e(
                                    TAG,
                                    "error while attempting to add or update LTO with id of " + l.getId()
                            );
                            L.reportException(se);
                        }
                    }
                }

                return null;
            }
        };

        ConnectionSource source = this.databaseHelper.getConnectionSource();
        while (this.ltoIndex < len) {
            TransactionManager.callInTransaction(source, ltoCallable);
        }

        return updatedLtos;
    }

    /**
     * Builds an Lto from one feed object and queues its categories; errors are logged and yield
     * null. bookingUrl, retailValue and the four date strings are optional and are kept as text
     * without parsing. name, shareUrl, ltoRate, ltoPromoCode, imageUrl, partnerId and categories
     * are required.
     */
    public Lto parseLto(final JSONObject o) throws SQLException {
        Lto l = new Lto();
        try {
            l.setId(o.getInt("id"));

            // save LTO reference to its partner
            final Integer partnerId = o.getInt("partnerId");
            // Same id-only partner stub as in parseDeal.
            Partner dummyPartner = new Partner();
            dummyPartner.setId(partnerId);
            l.setPartner(dummyPartner);

            l.setName(o.getString("name"));

            l.setBookingUrl(o.optString("bookingUrl"));
            l.setShareUrl(o.getString("shareUrl"));

            l.setLtoRate(o.getString("ltoRate"));
            l.setRetailValue(o.optString("retailValue"));

            l.setTravelStartDate(o.optString("travelStartDate"));
            l.setTravelEndDate(o.optString("travelEndDate"));
            l.setBookingStartDate(o.optString("bookingStartDate"));
            l.setBookingEndDate(o.optString("bookingEndDate"));

            l.setLtoPromoCode(o.getString("ltoPromoCode"));

            String imageUrl = o.getString("imageUrl").replaceAll("\\s", "");
            l.setImage(imageUrl);

            // get categories for this LTO
            List<Category> categories = new ArrayList<Category>();
            JSONArray jsonArray = o.getJSONArray("categories");

            for (int i = 0; i < jsonArray.length(); i++) {
                int catId = jsonArray.getInt(i);

                Category cat = new Category();
                cat.setCatId(catId);
                cat.setLto(l);
                categories.add(cat);
            }
            this.ltosForCategories.add(l.getId());

            commitCategories(categories);

            return l;
        } catch (JSONException je) {
            L.e(TAG, "error while parsing an LTO object", je);
            L.reportException(je);
        } catch (Exception e) {
            L.e(TAG, "error while parsing an LTO object", e);
            L.reportException(e);
        }

        return null;
    }

    /**
     * Appends to the shared buffer and flushes once it holds at least BATCH_SIZE rows. With 98
     * rows buffered and 5 new ones, all 103 are written together, so a flush can exceed
     * BATCH_SIZE.
     */
    public void commitCategories(List<Category> categories) throws SQLException, Exception {
        L.d(TAG, "commitCategories()");

        this.activeCategories.addAll(categories);
        if (this.activeCategories.size() >= this.BATCH_SIZE) {
            commitActiveCategories();
        }
    }

    public void commitActiveCategories() throws SQLException, Exception {
        // With nothing buffered and no ids queued it is a no-op, so repeated final flushes do
        // nothing. Queued ids alone still clear those items' old rows.
        if (this.activeCategories.size() > 0 || this.partnersForCategories.size() > 0
                || this.dealsForCategories.size() > 0 || this.ltosForCategories.size() > 0) {
            // Inside the callback the old rows are deleted first and the new ones inserted after.
            // Reversing that order would delete rows just inserted for the same owners.
            this.categoryDao.callBatchTasks(new Callable<Void>() {
                public Void call() throws Exception {
                    //remove categories for partner/deal/LTOs that are being updated
                    DeleteBuilder<Category, Integer> deleteBuilder = categoryDao.deleteBuilder();
                    // The three id lists are joined with OR, so one statement clears the rows of
                    // every queued partner, deal and LTO.
                    deleteBuilder
                            .where()
                            .in("partner", partnersForCategories)
                            .or()
                            .in("deal", dealsForCategories)
                            .or()
                            .in("lto", ltosForCategories);
                    int categoriesDeleted = categoryDao.delete(deleteBuilder.prepare());
                    L.i(TAG, "Number of categories deleted from database due to updated item categories: " + categoriesDeleted);

                    // The queues are replaced before the inserts; ids queued after this point
                    // belong to the next flush.
                    partnersForCategories = new ArrayList<Integer>();
                    dealsForCategories = new ArrayList<Integer>();
                    ltosForCategories = new ArrayList<Integer>();

                    for (Category cat : activeCategories) {
                        categoryDao.create(cat);
                    }
                    activeCategories = new ArrayList<Category>();

                    return null;
                }
            });
        }
    }

    /**
     * Uses the same threshold buffering as commitCategories, for deal image rows.
     */
    public void commitImages(List<Image> images) throws SQLException, Exception {
        this.activeImages.addAll(images);
        if (this.activeImages.size() >= this.BATCH_SIZE) {
            commitActiveImages();
        }
    }

    /**
     * Deletes the stored images of every queued deal, then inserts the buffer, all in one
     * callBatchTasks call. With nothing buffered and nothing queued it does nothing.
     */
    public void commitActiveImages() throws SQLException, Exception {
        if (this.activeImages.size() > 0 || this.dealsForImages.size() > 0) {
            this.imageDao.callBatchTasks(new Callable<Void>() {
                public Void call() throws Exception {
                    //remove images for deals that are being updated
                    DeleteBuilder<Image, Integer> deleteBuilder = imageDao.deleteBuilder();
                    deleteBuilder
                            .where()
                            .in("deal", dealsForImages);
                    int imagesDeleted = imageDao.delete(deleteBuilder.prepare());
                    L.i(TAG, "Number of images deleted from database due to updated deal images: " + imagesDeleted);

                    dealsForImages = new ArrayList<Integer>();

                    for (Image img : activeImages) {
                        imageDao.create(img);
                    }
                    activeImages = new ArrayList<Image>();

                    return null;
                }
            });
        }
    }

    /**
     * Runs the upsert half of an update off the calling thread. It checks the timestamp, resets
     * the shared buffers, writes partners, deals and LTOs in that order and flushes the
     * remainders. It records the timestamp only if nothing threw, and the null it returns is not a
     * count.
     */
    public class JsonParsingTask extends AsyncTask<JSONObject, Void, Integer> {
        @Override
        protected Integer doInBackground(JSONObject... params) {
            L.i(TAG, "Beginning background parsing");

            int addsAndUpdates = 0;
            JSONObject rootObject = params[0];

            String newTimestamp = null;
            try {
                // The timestamp is read first, so a feed without a usable timestamp changes no
                // rows in this task.
                newTimestamp = parseTimestamp(rootObject);

                // Fresh buffers and queues for this pass; every parse and commit method below
                // writes into them.
                activeCategories = new ArrayList<Category>();
                activeImages = new ArrayList<Image>();
                ltosForCategories = new ArrayList<Integer>();
                dealsForCategories = new ArrayList<Integer>();
                dealsForImages = new ArrayList<Integer>();
                partnersForCategories = new ArrayList<Integer>();

                long beforeTime = System.currentTimeMillis();

                // Partners are written before the deals and LTOs that refer to them by partner id.
                int updatedPartners = parseNewUpdatedPartners(rootObject);
                L.i(TAG, "partners created or updated: " + updatedPartners);
                addsAndUpdates += updatedPartners;
                long afterTime = System.currentTimeMillis();
                long millis = afterTime - beforeTime;
                L.d(TAG, "time to parse and commit partners: " + millis + " milliseconds");

                beforeTime = System.currentTimeMillis();
                int updatedDeals = parseNewUpdatedDeals(rootObject);
                L.i(TAG, "deals created or updated: " + updatedDeals);
                addsAndUpdates += updatedDeals;
                afterTime = System.currentTimeMillis();
                millis = afterTime - beforeTime;
                L.d(TAG, "time to parse and commit deals: " + millis + " milliseconds");

                beforeTime = System.currentTimeMillis();
                int updatedLtos = parseNewUpdatedLtos(rootObject);
                L.i(TAG, "ltos created or updated: " + updatedLtos);
                addsAndUpdates += updatedLtos;
                afterTime = System.currentTimeMillis();
                millis = afterTime - beforeTime;
                L.d(TAG, "time to parse and commit LTOs: " + millis + " milliseconds");

                // The final flushes write the leftovers below BATCH_SIZE and clear the old rows of
                // queued items that had no new ones. Images are flushed before categories.
                commitActiveImages();
                commitActiveCategories();
            } catch (JSONException je) {
                L.e(TAG, "JSONException while parsing content", je);
                L.reportException(je);
                // a failed update must not record the new timestamp
                newTimestamp = null;
            } catch (SQLException se) {
                L.e(TAG, "SQL error while parsing JSON", se);
                L.reportException(se);
                newTimestamp = null;
            } catch (Exception e) {
                L.e(TAG, "Error while parsing content", e);
                L.reportException(e);
                newTimestamp = null;
            } finally {
                // newTimestamp is non-null here only when every step above returned normally.
                if (newTimestamp != null) {
                    // update timestamp in the application and, for debuggable builds, in the database
                    SaveApplication.setUpdateTimestamp(newTimestamp);
                    SaveApplication.setTimeLastUpdated(System.currentTimeMillis());
                    L.d(TAG, "app debuggable: " + Util.isAppDebuggable(activity));
                    // Debuggable builds also save the timestamp as a Variable row and export the
                    // database. A failure to save that row is logged, and the export still runs.
                    if (Util.isAppDebuggable(activity)) {
                        try {
                            Dao<Variable, Integer> variableDao = databaseHelper.getVariableDao();
                            Variable updatedTimestampVariable = new Variable();
                            updatedTimestampVariable.setId(SaveConstants.VARIABLE_UPDATED_TIMESTAMP);
                            updatedTimestampVariable.setValue(newTimestamp);
                            variableDao.createOrUpdate(updatedTimestampVariable);
                            L.d(TAG, "updated updatedTimestamp in database");
                        } catch (SQLException se) {
                            L.e(TAG, "SQL error while saving the update timestamp", se);
                            L.reportException(se);
                        }

                        L.i(TAG, "exporting database...");
                        Util.exportDatabase(activity);
                    }
                }

                // Cleared whether or not the pass succeeded, so another update can start.
                Singleton.instance().setParserRunning(false);
                L.i(TAG, "JSON parsing completed");
            }

            L.i(TAG, "Adds and updates: " + addsAndUpdates);

            // The total is only logged; the task's result is always null.
            return null;
        }
    }
}
