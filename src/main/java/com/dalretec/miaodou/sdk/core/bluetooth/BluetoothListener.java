package com.dalretec.miaodou.sdk.core.bluetooth;

import java.io.IOException;

/**
 * 蓝牙行为接口
 *
 */
public interface BluetoothListener {
    /**
     * 发现设备
     *
     * @param objDevices
     */
    public void discovery(Object objDevices);

    /**
     * 没有发现
     */
    public void not_discovery();

    /**
     * 已连接
     *
     * @throws IOException
     */
    public void connected() throws IOException;

    /**
     * 写入消息
     *
     * @param data
     */
    public void write_message(byte[] data);

    /**
     * 写入完毕
     */
    public void write_desdone();

    /**
     * 读取消息
     * @param readBuffer
     * @param bytes
     * @throws IOException
     */
    public void read_message(byte[] readBuffer, int bytes) throws IOException;

    /**
     * 没有链接上设备
     */
    public void not_connected(int errorcode);

    /**
     * 断开连接
     */
    public void disconnected();
}
