/*
 * Callbacks reporting a door-open attempt's start, success, failure or invalidity.
 */
package com.dalretec.miaodou.sdk.core.bluetooth;

public interface OpenListener {
    void open_start();
    void open_success();
    void open_failure(boolean isAbnormal);
    void open_invalid();
}
