/*
 * Turns broadcasts from the two UART services, whose actions are built under SdkConfig.getPrefix()
 * + ".md.NRF." or fixed under "com.hm.csrUART.", into messages on the Handler given at
 * construction, plus a few system Bluetooth actions. Most recognised actions become an empty
 * message carrying a BluetoothLeBroadcastReceiver WHAT_ code. Data-available intents instead carry
 * their byte payload in obj and its length in arg1. IO_FINISHED_MSG does not reach the handler at
 * all; it acknowledges OpenDoorQueue so the queue can move on. Only actions let through by the
 * registering IntentFilter ever arrive here.
 */
package com.dalretec.miaodou.sdk.core.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.dalretec.miaodou.sdk.common.util.CommonUtils;
import com.dalretec.miaodou.sdk.common.util.MDLog;
import com.dalretec.miaodou.sdk.common.util.SdkConfig;
import com.dalretec.miaodou.sdk.core.bluetooth.command.OpenDoorQueue;

public class BluetoothStateReceiver extends BroadcastReceiver {

    final String tag = BluetoothStateReceiver.class.getSimpleName();

    /**
     * Every event is posted here rather than handled inline, so listener callbacks run on the
     * thread that owns this Handler's Looper.
     */
    private Handler handler;

    public BluetoothStateReceiver(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // Prefixed actions are rebuilt on every call, so they match only when the sending service
        // used the same prefix. A GATT connection alone posts nothing: the manager reports
        // "connected" only once services are discovered (WHAT_DISCOVERED).
        if (action.equals(SdkConfig.getPrefix() + ".md.NRF.ACTION_GATT_CONNECTED")
                || action.equals("com.hm.csrUART.ACTION_GATT_CONNECTED" )) { 
        } else if (action.equals(SdkConfig.getPrefix() + ".md.NRF.ACTION_GATT_DISCONNECTED")
                || action.equals("com.hm.csrUART.ACTION_GATT_DISCONNECTED" ) ) {
            // Both UART variants collapse into the same WHAT_DISCONNECTED code, so the handler
            // cannot tell which service dropped.
            handler.sendEmptyMessage(BluetoothLeBroadcastReceiver.WHAT_DISCONNECTED);
        } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            // When the extra is absent this yields -1; the state is only logged.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);

            MDLog.info(tag, "ACTION_STATE_CHANGED Extra Status : "
                    + state);
        } else if (action.equals(SdkConfig.getPrefix() + ".md.NRF.GATT_SERVICE_ERROR")) {
            handler.sendEmptyMessage(BluetoothLeBroadcastReceiver.WHAT_GATT_NOTFOUND);

        } else if (action.equals(SdkConfig.getPrefix() + ".md.NRF.ACTION_GATT_CONNECTED_FAILED")) {
            handler.sendEmptyMessage(BluetoothLeBroadcastReceiver.WHAT_CONNECT_FAILED);
        } else if (action.equals(SdkConfig.getPrefix() + ".md.NRF.ACTION_GATT_SERVICES_DISCOVERED")) {
            handler.sendEmptyMessage(BluetoothLeBroadcastReceiver.WHAT_DISCOVERED);
        } else if (action.equals(SdkConfig.getPrefix() + ".md.NRF.ACTION_WRITE_DES_DONE")) {
            handler.sendEmptyMessage(BluetoothLeBroadcastReceiver.WHAT_WRITE_DES_DONE);
        } else if (action.equals(SdkConfig.getPrefix() + ".md.NRF.ACTION_WRITE_DATA_FAILED")) {
            handler.sendEmptyMessage(BluetoothLeBroadcastReceiver.WHAT_WRITE_FAILED);
        } else if (action.equals(SdkConfig.getPrefix() + ".md.NRF.ACTION_GATT_BINDING")) {
            MDLog.error(tag, "CommonInfo.getBroadcastTag() + NRFUartService.ACTION_GATT_BINDING");
            // The binding action is reported with the same code as a failed write, which the
            // manager turns into not_connected(-2027).
            handler.sendEmptyMessage(BluetoothLeBroadcastReceiver.WHAT_WRITE_FAILED);
        } else if (action.equals("com.hm.csrUART.ACTION_GATT_SERVICES_DISCOVERED")) {
            handler.sendEmptyMessage(BluetoothLeBroadcastReceiver.WHAT_DISCOVERED);
        } else if (action.equals(SdkConfig.getPrefix() + ".md.NRF.ACTION_DATA_AVAILABLE")) {
            // Unlike the action, the extra key is fixed and does not use the SDK prefix.
            final byte[] txValue = intent.getByteArrayExtra("com.md.NRF.EXTRA_DATA");
            Message msg = new Message();
            msg.what = BluetoothLeBroadcastReceiver.WHAT_READMESSAGE;
            // Without an extra, the message is still sent with obj null and arg1 0, so the reader
            // receives a null array of length 0.
            if(null != txValue) {
                msg.obj = txValue;
                msg.arg1 = txValue.length;
            }
            handler.sendMessage(msg);
        }else if (action.equals("com.hm.csrUART.ACTION_DATA_AVAILABLE")) {
            // Same handling as the NRF branch, but the payload is read from the CSR service's own
            // extra key.
            final byte[] txValue = intent.getByteArrayExtra("com.hm.csrUART.EXTRA_DATA");
            Message msg = new Message();
            msg.what = BluetoothLeBroadcastReceiver.WHAT_READMESSAGE;
            if(null != txValue) {
                msg.obj = txValue;
                msg.arg1 = txValue.length;
            }
            handler.sendMessage(msg);
        } else if (action.equals(SdkConfig.getPrefix() + ".md.NRF.DEVICE_DOES_NOT_SUPPORT_UART")) {
        } else if (IO_FINISHED_MSG.equals(action)) {
            MDLog.info(tag, "Done, Move to next....");
            // This broadcast is sent by MDBluetoothManager.broadcast once the handler has finished
            // a MESSAGE_IO_FINISHED. Acknowledging here is what advances the open-door queue.
            OpenDoorQueue.getInstance().acknowledge();
        } else if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            final int after = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
            if (after == BluetoothAdapter.STATE_ON) { // 蓝牙状态改变为已打开

                CommonUtils.showToast(context, "[MD]Bluetooth on.. ");

            } else if (after == BluetoothAdapter.STATE_OFF) { // 蓝牙状态改变为已关闭
                CommonUtils.showToast(context, "Bluetooth off, reopening... ");
                try {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                } catch (Exception e) {
                }
            }
        } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
        }
    }

    /**
     * A plain action without the SDK prefix, shared by the IntentFilter and by the sender.
     */
    public static final String IO_FINISHED_MSG = "IO_FINISHED_MSG";

}
