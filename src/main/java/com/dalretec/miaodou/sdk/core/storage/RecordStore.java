/*
 * Keeps a set of string keys in the private SharedPreferences file records_cache, each stored with
 * the int 0, so only presence matters. addRecord refuses duplicates and stops accepting keys once
 * the store holds more than 100; removeRecord drops one; the read methods list them all.
 */
package com.dalretec.miaodou.sdk.core.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.dalretec.miaodou.sdk.common.util.MDLog;

import java.util.Map;
import java.util.Set;

/**
 * 基于SharedPreferences的记录缓存
 *
 */
public class RecordStore {

    private SharedPreferences sp;

    public RecordStore(Context context) {
        sp = context.getSharedPreferences("records_cache",
                Context.MODE_PRIVATE);
    }

    /**
     * 添加一条记录
     *
     * @param recordKey
     */
    public boolean addRecord(String recordKey) {

        boolean bl = false;
        // Returns false both for a duplicate and for a full store, so callers cannot tell the two
        // apart.
        if (sp.contains(recordKey)) {
            MDLog.info("MDVirtualKey", "open time there");
            return bl;
        } else {
            Map<String, ?> map = sp.getAll();

            // The check is more than 100, so a store holding exactly 100 still accepts one more,
            // reaching 101 before further adds are refused.
            if (map.size() > 100) {// 超过最大个数
                MDLog.info("MDVirtualKey", "Record size " + map.size());
                return bl;
            }

            Editor editor = sp.edit();
            editor.putInt(recordKey, 0);
            editor.commit();

            bl = true;
        }

        return bl;
    }

    /**
     * 删除记录
     *
     * @param recordKey
     */
    public void removeRecord(String recordKey) {
        Editor editor = sp.edit();
        editor.remove(recordKey);
        editor.commit();
    }

    /**
     * 获取所有的Key
     *
     * @return
     */
    public Set<String> getRecordKeys() {
        return sp.getAll().keySet();
    }

    /**
     * 拼装成string
     *
     * @return
     */
    public String joinRecordKeys() {
        StringBuilder sb = new StringBuilder();
        Map<String, ?> records = sp.getAll();
        Set<String> keys = records.keySet();
        // Keys a and b give 'a','b' in the order getAll's map yields; an empty store gives an
        // empty string because no trailing comma exists to trim.
        for (String str : keys) {
            sb.append("'");
            sb.append(str);
            sb.append("'");
            sb.append(",");
        }

        if (sb.toString().endsWith(",")) {
            return sb.toString().substring(0, sb.toString().length() - 1);
        } else {
            return "";
        }

    }
}
