package com.dalretec.miaodou.sdk.core.bluetooth;

/**
 * 命令定义
 *
 */
public class MDAction {
    /**
     * 开门
     */
    public static final int ACTION_OPEN_DOOR = 1008;
    /**
     * 搜索门禁设备
     */
    public static final int ACTION_SCAN_DEVICES = 1009;
    /**
     * 初始化
     */
    public static final int ACTION_INIT = 1010;
}
