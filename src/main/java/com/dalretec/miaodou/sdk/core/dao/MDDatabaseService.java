/*
 * Wraps DatabaseHelper as a singleton that stores door-open records and exports chosen rows as a
 * JSON array string. Each public call opens the writable database and closes it before returning.
 * getRecordsListJsonString selects rows by open_time from a ready-made SQL value list, such as the
 * one RecordsCache.getAllRecords builds.
 */
package com.dalretec.miaodou.sdk.core.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.dalretec.miaodou.sdk.common.util.DateUtil;
import com.dalretec.miaodou.sdk.core.dao.DatabaseHelper.Records;
import com.dalretec.miaodou.sdk.core.dao.DatabaseHelper.Tables;
import com.dalretec.miaodou.sdk.core.model.MDRecord;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Database Service for operate the Database.
 * 此类对外提供和数据库相关的一些查询、添加
 * */
public class MDDatabaseService {

    protected DatabaseHelper databaseHelper;
    protected Context mContext;
    private static MDDatabaseService instance;

    protected MDDatabaseService(Context context) {

        mContext = context;
        databaseHelper = new DatabaseHelper(context);
    }

    /**
     * Not synchronized. The first Context passed in is kept for the life of the process, and later
     * arguments are ignored.
     */
    public static MDDatabaseService getInstance(Context context) {
        if (instance == null) {
            instance = new MDDatabaseService(context);
        }
        return instance;
    }

    /**
     * Get the database which we can write.
     */
    public SQLiteDatabase getDataBase() {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        if (db == null) {
            throw new SQLiteException("Can NOT find any writable database.");
        }
        return db;
    }

    /**
     * Insert a record into the database.
     */
    public void addRecords(MDRecord item) {
        SQLiteDatabase db = getDataBase();
        // The database is closed right after each insert, so every call reopens it through
        // getDataBase.
        db.insert(Tables.RECORDS, null, createRecordsItem(item));
        db.close();
    }

    public String getRecordsListJsonString(String list) {
        SQLiteDatabase db = getDataBase();
        // The list text is spliced straight into the SQL. It must already be comma-separated
        // quoted literals, for example '1000','2000'.
        Cursor cursor = db.rawQuery("SELECT * FROM records WHERE open_time in ( " + list + " ) ", null);
        JSONArray ret = new JSONArray();
        while (cursor.moveToNext()){

            try {
                JSONObject json = new JSONObject();
                String macAddress = cursor.getString(cursor.getColumnIndex(Records.MAC_ADDRESS));
                json.put("mac",macAddress);
                long time = cursor.getLong(cursor.getColumnIndex(Records.OPEN_TIME));
                // open_time holds milliseconds and is exported as whole seconds in a string:
                // 1234567 becomes "1234".
                json.put("open_time", time/1000 + "");
                String name = cursor.getString(cursor.getColumnIndex(Records.NAME));
                json.put("lock_name", name);
                String serverId = cursor.getString(cursor.getColumnIndex(Records.SERVER_ID));
                // The JSON key names are the export format. server_id goes out as lock_validity
                // and app_package as app_bname.
                json.put("lock_validity", serverId);
                String community = cursor.getString(cursor.getColumnIndex(Records.COMMUNITY));
                json.put("community", community);
                String userId = cursor.getString(cursor.getColumnIndex(Records.USER_ID));
                json.put("user_id", userId);
                String appKey = cursor.getString(cursor.getColumnIndex(Records.APP_KEY));
                json.put("app_key", appKey);
                String appPkg = cursor.getString(cursor.getColumnIndex(Records.APP_PACKAGE));
                json.put("app_bname", appPkg);
                ret.put(json);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        db.close();
        return ret.toString();
    }

    public void deleteDatabase() {
        databaseHelper.delete(mContext);
    }

    private ContentValues createRecordsItem(MDRecord item) {
        ContentValues values = new ContentValues();
        values.put(Records.USER_ID, item.userId);
        values.put(Records.MAC_ADDRESS, item.macAddress);
        values.put(Records.SERVER_ID, item.serverId);
        values.put(Records.NAME, item.name);
        values.put(Records.OPEN_TIME, item.openTime);
        // systemTime must be a decimal millisecond string, and it is stored after DateUtil formats
        // it with datePattern2. Null or non-numeric text makes parseLong throw before anything is
        // inserted.
        String systemTime = DateUtil.getFormatTimeString(Long.parseLong(item.systemTime), DateUtil.datePattern2);
        values.put(Records.SYSTEM_TIME, systemTime);
        values.put(Records.APP_KEY, item.appKey);
        values.put(Records.APP_PACKAGE, item.appPackage);
        values.put(Records.COMMUNITY, item.community);

        return values;
    }

}
