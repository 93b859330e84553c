/*
 * Captures what the SDK reports on its first use: the host's app key and package, device info, the
 * SDK's JAR_VERSION and the creation time in milliseconds. createFirstRecord is the only way to
 * fill it, since the fields are private and have no setters. InitTest reads these values back
 * under the same names.
 */
package com.dalretec.miaodou.sdk.core.model;

import android.content.Context;

import com.dalretec.miaodou.sdk.MiaodouKeyAgent;
import com.dalretec.miaodou.sdk.common.util.CommonUtils;

/**
 * SDK首次使用的记录
 */
public class FirstUse {
    private String appKey;
    private String appPackage;
    private String deviceInfo;
    private String sdkVersion;
    private long time;

    public static FirstUse createFirstRecord(Context context, String appKey) {
        FirstUse record = new FirstUse();
        record.appKey = appKey;
        record.appPackage = context.getPackageName();
        record.deviceInfo = CommonUtils.getDeviceInfo();
        record.sdkVersion = MiaodouKeyAgent.JAR_VERSION;
        record.time = System.currentTimeMillis();
        return record;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAppPackage() {
        return appPackage;
    }

    public String getDeviceInfo() {
        return deviceInfo;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public long getTime() {
        return time;
    }
}
