/*
 * Opens the SQLite database save.db through ORMLite and manages six tables: partners, deals, LTOs,
 * categories, images and variables. onCreate creates the tables on the first open. onUpgrade drops
 * and recreates them when the stored version differs from DATABASE_VERSION, while clearDatabase
 * only drops them. Each DAO getter creates its DAO on the first call and caches it in a field, and
 * close clears every cache before closing the helper.
 */
package com.eltevik.save.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.eltevik.save.R;
import com.eltevik.save.util.L;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Raising this makes onUpgrade run on existing installs, which discards every stored row by
     * dropping the tables.
     */
    private static final int DATABASE_VERSION = 1;

    static final String TAG = DatabaseHelper.class.getName();

    // Cached Dao objects, created on first access so they can be used directly by DB clients
    private Dao<Partner, Integer> partnerDao;
    private Dao<Deal, Integer> dealDao;
    private Dao<Lto, Integer> ltoDao;
    private Dao<Category, Integer> categoryDao;
    private Dao<Image, Integer> imageDao;
    private Dao<Variable, Integer> variableDao;

    public DatabaseHelper(Context context) {
        // Set the database version and the file for ormlite config
        super(context, "save.db", null, DATABASE_VERSION, R.raw.ormlite_config);
    }

    @Override
    public void onCreate(SQLiteDatabase sqliteDatabase, ConnectionSource connectionSource) {

        L.i(TAG, "Creating database");
        try {
            // A failure stops the remaining creates and is rethrown, so the open fails, nothing is
            // kept and the next open creates the tables again.
            TableUtils.createTable(connectionSource, Partner.class);
            TableUtils.createTable(connectionSource, Deal.class);
            TableUtils.createTable(connectionSource, Lto.class);
            TableUtils.createTable(connectionSource, Category.class);
            TableUtils.createTable(connectionSource, Image.class);
            TableUtils.createTable(connectionSource, Variable.class);
        }
        catch(SQLException e) {
            L.e(DatabaseHelper.class.getName(), "Unable to create database", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Drops all six tables with ignoreErrors set, so a missing table does not throw, but it does
     * not recreate them; DAO queries on these tables fail until the tables are created again.
     */
    public void clearDatabase(ConnectionSource connectionSource) throws SQLException {
        TableUtils.dropTable(connectionSource, Partner.class, true);
        TableUtils.dropTable(connectionSource, Deal.class, true);
        TableUtils.dropTable(connectionSource, Lto.class, true);
        TableUtils.dropTable(connectionSource, Category.class, true);
        TableUtils.dropTable(connectionSource, Image.class, true);
        TableUtils.dropTable(connectionSource, Variable.class, true);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqliteDatabase, ConnectionSource connectionSource, int oldVer, int newVer) {

        // The old and new version numbers are logged before the rebuild.
        L.e(TAG, "onUpgrade from " + oldVer + " to " + newVer);
        try {
            // Drop the old tables
            TableUtils.dropTable(connectionSource, Partner.class, true);
            TableUtils.dropTable(connectionSource, Deal.class, true);
            TableUtils.dropTable(connectionSource, Lto.class, true);
            TableUtils.dropTable(connectionSource, Category.class, true);
            TableUtils.dropTable(connectionSource, Image.class, true);
            TableUtils.dropTable(connectionSource, Variable.class, true);

            // Create new tables
            onCreate(sqliteDatabase, connectionSource);
        }
        catch(SQLException e) {
            // Only SQLException is caught here, so the RuntimeException thrown by a failed
            // onCreate still propagates.
            L.e(DatabaseHelper.class.getName(), "Unable to upgrade database from version " + oldVer + " to new " + newVer, e);
        }
    }

    /**
     * Returns the Database Access Object (DAO) for our Partner class. It will create it or
     * just give the cached value.
     */
    public Dao<Partner, Integer> getPartnerDao() throws SQLException {

        if (partnerDao == null) {
            partnerDao = getDao(Partner.class);
        }

        return partnerDao;
    }

    /**
     * Uses the same lazy caching as the partner DAO; SearchActivity uses this one together with
     * the LTO DAO.
     */
    public Dao<Deal, Integer> getDealDao() throws SQLException {

        if (dealDao == null) {
            dealDao = getDao(Deal.class);
        }

        return dealDao;
    }

    public Dao<Lto, Integer> getLtoDao() throws SQLException {

        if (ltoDao == null) {
            ltoDao = getDao(Lto.class);
        }

        return ltoDao;
    }

    public Dao<Category, Integer> getCategoryDao() throws SQLException {

        if (categoryDao == null) {
            categoryDao = getDao(Category.class);
        }

        return categoryDao;
    }

    public Dao<Image, Integer> getImageDao() throws SQLException {

        if (imageDao == null) {
            imageDao = getDao(Image.class);
        }

        return imageDao;
    }

    public Dao<Variable, Integer> getVariableDao() throws SQLException {

        if (variableDao == null) {
            variableDao = getDao(Variable.class);
        }

        return variableDao;
    }

    @Override
    public void close() {

        // Clearing the caches first means a getter called after close fetches a new DAO instead of
        // reusing the one cached before.
        partnerDao = null;
        dealDao = null;
        ltoDao = null;
        categoryDao = null;
        imageDao = null;
        variableDao = null;
        super.close();
    }
}
