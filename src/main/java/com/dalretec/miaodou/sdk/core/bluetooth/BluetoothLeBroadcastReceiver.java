/*
 * Translates Bluetooth broadcasts into Handler messages. GATT connection, service, write and data
 * events arrive from two transports: one uses action names built from the CommonInfo broadcast tag
 * plus ".md.NRF", the other uses fixed "com.hm.csrUART" names. Both become the WHAT_ codes below,
 * while adapter state changes are only logged or toasted. The Handler passed in receives every
 * code, so handling runs on that Handler's thread. An "IO_FINISHED_MSG" broadcast instead
 * acknowledges the shared OpenDoorQueue so it can move on to its next command.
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
import com.dalretec.miaodou.sdk.common.util.CommonInfo;
import com.dalretec.miaodou.sdk.common.util.MDLog;
import com.dalretec.miaodou.sdk.core.bluetooth.command.OpenDoorQueue;

/**
 *
 * 接收蓝牙模块回调信息
 *
 */
public class BluetoothLeBroadcastReceiver extends BroadcastReceiver{
	
	/**
	 * Message codes posted to mHandler; the owner's Handler switches on msg.what, so these values
	 * must stay distinct from each other.
	 */
	public static final int WHAT_READMESSAGE = 10000;
	public static final int WHAT_DISCOVERED = 10001;
	public static final int WHAT_DISCONNECTED = 10002;
	public static final int WHAT_GATT_NOTFOUND = 10003;
	
	//找不到设备
	public static final int WHAT_DEVICE_NOTFOUND = 10004;
	public static final int WHAT_CONNECT_FAILED = 10005;
	public static final int WHAT_WRITE_FAILED = 10006;// 写失败
	public static final int WHAT_WRITE_DES_DONE = 10007;// 写成功的广播
	
	
	final String TAG = BluetoothLeBroadcastReceiver.class.getSimpleName();
	/**
	 * Receives every notification; one broadcast posts at most one message.
	 */
	private Handler mHandler;
	
	public BluetoothLeBroadcastReceiver(Handler handler) {
		mHandler = handler;
	}
	
    /**
     * The tag-based action names are rebuilt from CommonInfo.getBroadcastTag() at each comparison,
     * so they follow whatever tag is current when the broadcast arrives.
     */
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        
        // A plain connect posts nothing; the owner learns the link is usable from WHAT_DISCOVERED
        // once services are found.
        if (action.equals(CommonInfo.getBroadcastTag() + ".md.NRF.ACTION_GATT_CONNECTED") 
        		|| action.equals("com.hm.csrUART.ACTION_GATT_CONNECTED")) {
        	
        } else if (action.equals(CommonInfo.getBroadcastTag() + ".md.NRF.ACTION_GATT_DISCONNECTED")
        		|| action.equals("com.hm.csrUART.ACTION_GATT_DISCONNECTED")) {
        	
        	// Both transports report a lost link with the same WHAT_DISCONNECTED code.
        	mHandler.sendEmptyMessage(WHAT_DISCONNECTED);
        	
        } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
        	
        	// Gives -1 when the extra is absent; the value is only logged, not forwarded to the
        	// handler.
        	int extraStatus = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 
        			-1);
        	MDLog.info(TAG, "ACTION_STATE_CHANGED Extra Status : " + extraStatus);
			              
        } else if (action.equals(CommonInfo.getBroadcastTag() + ".md.NRF.GATT_SERVICE_ERROR")) {
        	
        	mHandler.sendEmptyMessage(WHAT_GATT_NOTFOUND);
        
        } else if (action.equals(CommonInfo.getBroadcastTag() + ".md.NRF.ACTION_GATT_CONNECTED_FAILED")) {
        	
        	mHandler.sendEmptyMessage(WHAT_CONNECT_FAILED);
        
        } else if (action.equals(CommonInfo.getBroadcastTag() + ".md.NRF.ACTION_GATT_SERVICES_DISCOVERED")) {
        	
        	mHandler.sendEmptyMessage(WHAT_DISCOVERED);
        
        } else if(action.equals(CommonInfo.getBroadcastTag() + ".md.NRF.ACTION_WRITE_DES_DONE")) {
        	//通知BLE 打开回调
        	mHandler.sendEmptyMessage(WHAT_WRITE_DES_DONE);
        	
        } else if(action.equals(CommonInfo.getBroadcastTag() + ".md.NRF.ACTION_WRITE_DATA_FAILED")) {
        	// 写数据失败
        	mHandler.sendEmptyMessage(WHAT_WRITE_FAILED);
        
        } else if (action.equals("com.hm.csrUART.ACTION_GATT_SERVICES_DISCOVERED")) {
        	
        	mHandler.sendEmptyMessage(WHAT_DISCOVERED);
        
        } else if (action.equals(CommonInfo.getBroadcastTag() + ".md.NRF.ACTION_DATA_AVAILABLE")) { 
        	//data arrived
        	final byte[] rxBuffer = intent.getByteArrayExtra("com.md.NRF.EXTRA_DATA");
        	// The message is posted even when the extra is missing; then obj stays null and arg1
        	// stays 0, so the handler must check obj before use. A 20-byte payload gives obj = the
        	// array and arg1 = 20.
        	Message msg = new Message();
        	msg.what = WHAT_READMESSAGE;
        	if(null != rxBuffer){
        		msg.obj = rxBuffer;
        		msg.arg1 = rxBuffer.length;
        	}
        	mHandler.sendMessage(msg);
        } else if (action.equals("com.hm.csrUART.ACTION_DATA_AVAILABLE")) { 
        	//data arrived
        	final byte[] rxBuffer = intent.getByteArrayExtra("com.hm.csrUART.EXTRA_DATA");
        	// Same as the NRF data branch, but the bytes are read from the csrUART extra key.
        	Message msg = new Message();
        	msg.what = WHAT_READMESSAGE;
        	if(null != rxBuffer){
        		msg.obj = rxBuffer;
        		msg.arg1 = rxBuffer.length;
        	}
        	mHandler.sendMessage(msg);
        	
        } else if (action.equals(CommonInfo.getBroadcastTag() + ".md.NRF.DEVICE_DOES_NOT_SUPPORT_UART")){
        	
        } else if ("IO_FINISHED_MSG".equals(action)) {
        	MDLog.info(TAG,"Done, Move to next....");
    		// Tells the open-door queue that the current command has finished, so it can send the
    		// next one.
    		OpenDoorQueue.getInstance().acknowledge();
    	} else if (intent.getAction().equals("android.bluetooth.adapter.action.STATE_CHANGED")) {
             int state = intent.getIntExtra("android.bluetooth.adapter.extra.STATE",-1);
             if (state == BluetoothAdapter.STATE_ON ){
            	 CommonUtils.showToast(context, "[MD]Bluetooth on.. ");
             } else if(state == BluetoothAdapter.STATE_OFF) {
                 CommonUtils.showToast(context, "Bluetooth off, reopening... ");
                 try {
            		 BluetoothDevice device = intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                 } catch (Exception e) {}
             }
         } else if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
        	 //Device disconnected
         }
    }    
}
