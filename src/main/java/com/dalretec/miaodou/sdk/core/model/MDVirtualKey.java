/*
 * Holds a door key as plain public fields that makeVirtualKey fills from an issued key string.
 * getDBKey derives the key for its stored data by hashing the id. getID2 gives the id as hex:
 * "K1001" becomes the ten digits "4B31303031".
 */
package com.dalretec.miaodou.sdk.core.model;

import com.dalretec.miaodou.sdk.common.util.AesCrypt;
import com.dalretec.miaodou.sdk.common.util.HashUtils;

/**
 * 虚拟钥匙
 */
public class MDVirtualKey {
    public String id;
    public String id2;
    public String pid;
    public String userId;
    public String name;
    public String community;
    public String address;
    public String server_ssid;
    public String server_id;
    public String dataPassword;
    public String time;
    public String appKey;
    public String appPackage;
    public int type;
    public boolean invalid;
    public boolean openNoPassword;

    /**
     * 解密钥匙数据的key
     */
    public static String getDBKey(String id) {
        return HashUtils.hash(id);
    }

    /**
     * 钥匙ID的16进制形式
     */
    public String getID2() {
        return AesCrypt.toHex(id);
    }
}
