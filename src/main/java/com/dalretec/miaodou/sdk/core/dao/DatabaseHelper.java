/*
 * Defines the SDK's local SQLite database, version 1, which holds a single "records" table of
 * door-open records. The table has an autoincrement id and nullable text columns. Other classes
 * build their queries from the Tables and Records constants.
 */
package com.dalretec.miaodou.sdk.core.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    public static final String DB_NAME = "miaodou_sdk.db";
    public static final int DB_VER = 1;

    public interface Tables {
        String RECORDS = "records";
    }

    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VER);
    }

    public interface Records {
        String ID = "id";
        /**
         * The column is stored under the name "user_d". Queries must go through this constant
         * rather than a typed-out name.
         */
        String USER_ID = "user_d";
        String MAC_ADDRESS = "mac_address";
        String OPEN_TIME = "open_time";
        String SYSTEM_TIME = "system_time";
        String SERVER_ID = "server_id";
        String NAME = "name";
        String COMMUNITY = "community";
        String APP_KEY = "app_key";
        String APP_PACKAGE = "app_package";
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS makes this harmless when the table is already there. SQLite does not
        // enforce the varchar lengths, and open_time is stored as text even though it is read back
        // with getLong.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + Tables.RECORDS + " ("
                + Records.ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + Records.USER_ID + " varchar(16) DEFAULT NULL,"
                + Records.MAC_ADDRESS + " varchar(16) DEFAULT NULL,"
                + Records.SERVER_ID + " varchar(80) DEFAULT NULL,"
                + Records.NAME + " varchar(50) DEFAULT NULL,"
                + Records.OPEN_TIME + " varchar(16) DEFAULT NULL,"
                + Records.SYSTEM_TIME + " varchar(16) DEFAULT NULL,"
                + Records.COMMUNITY + " varchar(50) DEFAULT NULL,"
                + Records.APP_KEY + " varchar(50) DEFAULT NULL,"
                + Records.APP_PACKAGE + " TEXT DEFAULT NULL)");
    }

    /**
     * The upgrade step is empty, so raising DB_VER would leave an existing table exactly as it is.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Deletes the whole database file by name through the Context, not just the rows.
     */
    public void delete(Context context) {
        context.deleteDatabase(DB_NAME);
    }
}
