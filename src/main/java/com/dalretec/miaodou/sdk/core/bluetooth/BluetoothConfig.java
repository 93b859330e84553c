/*
 * Static connection settings read by the BLE code: a mutable notReCreateGatt flag, a fixed 80 ms
 * write delay and interval, and quick reconnect switched off.
 */
package com.dalretec.miaodou.sdk.core.bluetooth;

/**
 * 蓝牙连接的配置
 */
public class BluetoothConfig {
    private static boolean notReCreateGatt = false;

    public static void setNotReCreateGatt(boolean notReCreate) {
        notReCreateGatt = notReCreate;
    }

    public static boolean isNotReCreateGatt() {
        return notReCreateGatt;
    }

    /**
     * 连接后写数据前的延时(毫秒)
     */
    public static long getWriteDelay() {
        return 80;
    }

    /**
     * 两次写数据之间的间隔(毫秒)
     */
    public static long getWriteInterval() {
        return 80;
    }

    /**
     * This always returns false, so NRFUartService closes its gatt on every disconnect and never
     * takes its reuse path in connect().
     */
    public static boolean isQuickReconnectEnabled() {
        return false;
    }
}
