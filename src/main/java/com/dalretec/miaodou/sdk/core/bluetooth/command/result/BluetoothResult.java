/*
 * Pairs an OpenDoorPair with the error code of one attempt. getDevice reads the device straight
 * from that pair, so a result built with a null pair throws there.
 */
package com.dalretec.miaodou.sdk.core.bluetooth.command.result;

import com.dalretec.miaodou.sdk.core.bluetooth.command.OpenDoorPair;

/**
 * 一次经典蓝牙开门尝试的结果, errCode 9999998 表示已连接
 */
public class BluetoothResult {
    public static final int CONNECTED = 9999998;

    public int errCode;
    private OpenDoorPair pair;

    public BluetoothResult(OpenDoorPair pair, int errCode) {
        this.pair = pair;
        this.errCode = errCode;
    }

    public String getDevice() {
        return pair.getDevice();
    }

    public OpenDoorPair getPair() {
        return pair;
    }
}
