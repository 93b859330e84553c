/*
 * Records one door-opening attempt for the open-door log: the key's identity, the outcome, the
 * elapsed time and an error code. createOpenDetailRecord copies the identity from the key and
 * stamps the time. The getters only read, so a record does not change after it is made.
 */
package com.dalretec.miaodou.sdk.core.model;

import com.dalretec.miaodou.sdk.common.util.DateUtils;

import java.util.Date;

/**
 * 一次开门的记录,上传到开门日志
 */
public class OpenDoorInfo {
    private String userId;
    private String community;
    private String name;
    private String address;
    private String appKey;
    private String appPackage;
    private int type;
    private long latency;
    private int errorCode;
    private String openTime;

    /**
     * @param key       开门的钥匙,可以为null
     * @param type      1 成功, 0 失败
     * @param latency   开门耗时(毫秒)
     * @param errorCode 错误代码
     */
    public static OpenDoorInfo createOpenDetailRecord(MDVirtualKey key, int type, long latency, int errorCode) {
        OpenDoorInfo info = new OpenDoorInfo();
        // With no key the identity fields stay null, and only the outcome, latency, code and time
        // are set.
        if (key != null) {
            info.userId = key.userId;
            info.community = key.community;
            info.name = key.name;
            info.address = key.address;
            info.appKey = key.appKey;
            info.appPackage = key.appPackage;
        }
        info.type = type;
        info.latency = latency;
        info.errorCode = errorCode;
        // The time is taken when the record is built rather than passed in, so it marks the end of
        // the attempt that latency measures.
        info.openTime = DateUtils.format(new Date(), DateUtils.FORMAT_DATE_TIME);
        return info;
    }

    public String getUserId() {
        return userId;
    }

    public String getCommunity() {
        return community;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAppPackage() {
        return appPackage;
    }

    public int getType() {
        return type;
    }

    public long getLatency() {
        return latency;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getOpenTime() {
        return openTime;
    }
}
