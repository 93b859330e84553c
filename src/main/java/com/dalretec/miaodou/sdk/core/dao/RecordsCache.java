/*
 * Keeps the set of pending open-time keys in a private SharedPreferences file named
 * "records_cache". Only the key names matter; each is stored with the value 0. getAllRecords turns
 * the keys into a quoted, comma-separated list for an SQL IN clause.
 */
package com.dalretec.miaodou.sdk.core.dao;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalretec.miaodou.sdk.common.util.MDLog;

import java.util.Set;

/**
 * 开门记录缓存
 * */
public class RecordsCache {

    private SharedPreferences cache;

    public RecordsCache(Context context) {
        cache = context.getSharedPreferences("records_cache", Context.MODE_PRIVATE);
    }

    public boolean addRecords(String openTime) {
        // A key that is already present is rejected with false, so each open time is kept at most
        // once.
        if (cache.contains(openTime)) {
            MDLog.info("MDVirtualKey", "open time there");
            return false;
        }
        // The check is "greater than 100", so adds succeed while there are 100 or fewer entries.
        // At 100 entries a new key is stored, giving 101, and only the next call is refused.
        if (cache.getAll().size() > 100) {
            MDLog.info("MDVirtualKey", "Record size " + cache.getAll().size());
            return false;
        }
        SharedPreferences.Editor editor = cache.edit();
        editor.putInt(openTime, 0);
        // commit writes synchronously and finishes before true is returned.
        editor.commit();
        return true;
    }

    public void deleteRecords(String openTime) {
        SharedPreferences.Editor editor = cache.edit();
        editor.remove(openTime);
        editor.commit();
    }

    public Set<String> getAllRecordsList() {
        return cache.getAll().keySet();
    }

    public String getAllRecords() {
        StringBuilder ret = new StringBuilder();
        Set<String> keys = cache.getAll().keySet();
        for (String key : keys) {
            // Keys a and b build "'a','b',", and the trailing comma is then cut off. An empty
            // cache gives "". The key order is whatever the map's key set yields.
            ret.append("'").append(key).append("'").append(",");
        }
        if (ret.toString().endsWith(",")) {
            return ret.toString().substring(0, ret.toString().length() - 1);
        }
        return "";

    }

    public void clear() {
        SharedPreferences.Editor editor = cache.edit();
        editor.clear();
        editor.commit();
    }
}
