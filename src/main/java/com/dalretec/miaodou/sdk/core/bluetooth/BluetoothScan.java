/*
 * Searches for a Bluetooth door key device in one of three modes: matching any stored key, one
 * given key, or a SmartKey device to bind. The outcome goes to a caller's Handler as
 * TYPE_SCAN_FINISH or TYPE_SCAN_FINISH_NULL. Each doDiscovery call sets the mode and handler, then
 * discoveryOnline starts a BLE scan or classic discovery plus a thread that polls once a second.
 * Found devices from either path go to onActionFound, which stores their name and address for the
 * check methods and, on a match, stops the poller and calls finishDiscovery. On a three-second
 * timeout the poller has timeOutHandler retry with BLE, retry a bind as classic, or report
 * failure.
 */
package com.dalretec.miaodou.sdk.core.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dalretec.miaodou.sdk.MiaodouKeyAgent;
import com.dalretec.miaodou.sdk.common.util.CommonUtils;
import com.dalretec.miaodou.sdk.common.util.CommonInfo;
import com.dalretec.miaodou.sdk.common.util.MDLog;
import com.dalretec.miaodou.sdk.core.model.MDVirtualKey;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("HandlerLeak")
public class BluetoothScan {
	
	/**
	 * msg.what values sent to scanHandler: FINISH carries the matched key or device in obj,
	 * FINISH_NULL means nothing matched.
	 */
	public static final int TYPE_SCAN_FINISH = 1001;
	public static final int TYPE_SCAN_FINISH_NULL = 1002;
	
	/**
	 * Modes stored in scanType that choose which check onActionFound applies.
	 */
	public static final int TYPE_SCAN_ALL_KEY = 1;
	public static final int TYPE_SCAN_ONE_KEY = 2;
	
	public static final int TYPE_SCAN_BIND = 3;
	
	private static BluetoothScan instance;
	
	private BluetoothAdapter mBtAdapter;
	private MDVirtualKey mKey;
	
	/**
	 * Set true by a match or a timeout to end the polling loop; volatile because the scan
	 * callbacks and the poller run on different threads.
	 */
	private volatile boolean thread_exit = false;
	private Thread discoveryThread;
	
	private Context mContext;
	
	private MyBroadcastReceiver mReceiver;
	//默认扫描超时 3次 每次1 S
	private volatile int count = 0;
	
	private Handler scanHandler;

	private int scanType = TYPE_SCAN_ONE_KEY;
	
	private String deviceName;
	private String deviceAddress;
	
	/**
	 * Whether a bind looks for BLE names; the bind-retry path clears it to fall back to classic
	 * discovery.
	 */
	private boolean ble_enable = false;
	
	/**
	 * Static, so it carries over between scans. Only discoveryOnline assigns it, setting it to
	 * true. From then on it makes stops use stopLeScan and makes doDiscovery(Handler) scan with
	 * BLE.
	 */
	public static boolean bleScan = false;
	private String TAG = "BluetoothScan";
	
	@SuppressLint("NewApi")
	private BluetoothScan(Context context) {
		mContext = context;
		if(CommonInfo.getDeviceSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			// The LE callback exists only on API 18 and up; on older devices it stays null and
			// only classic discovery is used.
			mLeScanCallback = new LeScanCallback() {
				
				@Override
				public void onLeScan(BluetoothDevice device, int rssi,
						byte[] scanRecord) {
					Log.i(TAG, "Device" + device.getAddress() + "rssi" + rssi);
					// The LE scan reports a device repeatedly, so scanDeviceList filters out
					// repeats and each device is matched once per scan.
					if (!scanDeviceList.contains(device)) {
						scanDeviceList.add(device);
						onActionFound(device);
					} else {
						MDLog.info(TAG, "Device exist");
					}
				}
			};
		}
	}
	
	/**
	 * The first caller's context is kept and reused by every later call.
	 */
	public static BluetoothScan getInstance(Context context) {
		if(instance == null)
			instance = new BluetoothScan(context);
		return instance;
	}
	
	protected void initReceiver(){
		//若receiver为空，才需要重新注册receiver，receiver不为空，说明还未注销，就还在使用receiver
		if (mReceiver == null) {
			mReceiver = new MyBroadcastReceiver();
			// Register for broadcasts when a device is discovered
			IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
			mContext.registerReceiver(mReceiver, filter);

			// Register for broadcasts when discovery has started
			filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
			mContext.registerReceiver(mReceiver, filter);

			// Register for broadcasts when discovery has finished
			filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			mContext.registerReceiver(mReceiver, filter);
		}
	}
	/**
	 * Stops the scan that bleScan marks as running, and any classic discovery, then reports the
	 * result. A key takes precedence over dev as msg.obj; findDevice with both null gives a null obj.
	 */
	@SuppressLint("NewApi")
	public void finishDiscovery(boolean findDevice, MDVirtualKey key, BluetoothDevice dev) {
		
		MDLog.info(TAG, "FinishDiscovery ");
		
		if (mBtAdapter != null) {
			if (bleScan) {
				mBtAdapter.stopLeScan(mLeScanCallback);
			}
			// also when bleScan is set: a BLE bind retried as classic discovery leaves it set
			mBtAdapter.cancelDiscovery();
		}
		
		// Unregistering here and clearing the field lets initReceiver register again on the next
		// scan.
		if(mReceiver != null){
			//注销receiver
			mContext.unregisterReceiver(mReceiver);
			mReceiver = null;
		}
		
		if(scanHandler != null){
			MDLog.info(TAG, "finishDiscovery scanHandler not null");
			if(findDevice){
				Message msg = new Message();
				if(key != null) {
					msg.obj = key;
					MDLog.info(TAG, "get key" + key.address);
					
				} else if (dev != null) {
					msg.obj = dev;
					MDLog.info(TAG, "device is not null");
				}
				msg.what = TYPE_SCAN_FINISH;
				
				//将消息传出去
				scanHandler.sendMessage(msg);
				
			}else{
				Log.e(TAG, "Device discover return false");
				Message msg = new Message();
				msg.what = TYPE_SCAN_FINISH_NULL;
				scanHandler.sendMessage(msg);
			}
		} else {
			//没有回调handler，只记录错误
			Log.e(TAG, "Call back handler is null");
		}
	}
	
	/**
	 * 搜索所有key，获取key真实地址
	 * @param handler
	 */
	public void doDiscovery(Handler handler) {
		scanHandler = handler;
		thread_exit = false;
		scanType = TYPE_SCAN_ALL_KEY;
		
		MDLog.info(TAG, "Try to get adapter");
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		// The static bleScan flag, not the keys, decides whether this search starts as BLE or
		// classic.
		discoveryOnline(bleScan);
	}
	/**
	 * 检查所有key，判断是否为ble
	 */
	private boolean checkBleKey() {
		if (null == MiaodouKeyAgent.keyList) {
			return false;
		}
		if (MiaodouKeyAgent.keyList.size() == 0) {
			return false;
		}
		// Returns true only for a non-empty list where no key has type 3 or 0; types [1, 2] give
		// true, [1, 0] give false.
		boolean isBle = true;
		for (MDVirtualKey k : MiaodouKeyAgent.keyList) {
			if (k.type != 3 
					&& k.type != 0) {
				continue;
			} else {
				isBle = false;
			}
		}
		MDLog.info(TAG, "Is all key for ble" + isBle);
		return isBle;
	}
	/**
	 * 搜索指定key
	 * @param handler
	 * @param bean
	 */
	public void doDiscovery(Handler handler, MDVirtualKey bean){
		thread_exit = false;
		scanHandler = handler;
		mKey = bean;
		scanType = TYPE_SCAN_ONE_KEY;
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bleScan) {
			discoveryOnline(true);
		} else {
			discoveryOnline(false);
		}
		
	}
	
	/**
	 * bind 指定设备
	 */
	public void doDiscoveryForBind(Handler handler, boolean ble) {
		scanType = TYPE_SCAN_BIND;
		scanHandler = handler;
		thread_exit = false;
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		ble_enable = ble;
		
		discoveryOnline(ble);
	}
	
	@SuppressLint("NewApi") 
	private void discoveryOnline(boolean ble){
		MDLog.info(TAG, "discoveryOnline ble? " + ble);
		initReceiver();
		// If we're already discovering, stop it
		if(mBtAdapter.isDiscovering()){
			if (!bleScan) {
				mBtAdapter.cancelDiscovery();
			} else {
				mBtAdapter.stopLeScan(mLeScanCallback);
			}
		}
		if (ble) {
			// Clearing the seen list lets devices found in an earlier scan be matched again.
			scanDeviceList.clear();
			bleScan = true;
			if (mBtAdapter.startLeScan(mLeScanCallback)) {
				MDLog.info(TAG, "BLE scan begin!");
			} else{
				MDLog.info(TAG, "BLE scan Error!");
			}
		} else {
			MDLog.info(TAG, "startDiscovery!");
			// Request discover from BluetoothAdapter
			mBtAdapter.startDiscovery();
		}
		
		// Each call starts its own poller; count is reset to 0 when the poller starts.
		discoveryThread = new Thread(runnable);
		discoveryThread.start();
	}
	@SuppressLint("NewApi")
	private LeScanCallback mLeScanCallback = null;
	
	private List<BluetoothDevice> scanDeviceList = new ArrayList<BluetoothDevice>();
	
	/**
	 * synchronized because LE callbacks and receiver broadcasts can arrive on different threads
	 * while deviceName and deviceAddress are shared with the check methods.
	 */
	private synchronized void onActionFound(BluetoothDevice dev) {
		deviceName = dev.getName();
		deviceAddress = dev.getAddress();
		MDLog.info(TAG, "scan device call back" + deviceAddress);
		switch (scanType) {
		
		case TYPE_SCAN_ALL_KEY:
			MDVirtualKey device = checkDeviceForAll();
			if (device != null) {
				// Stops the poller so it does not report a timeout after the match.
				thread_exit = true;
				discoveryThread = null;
				//key没有地址时，用搜到的设备地址补上
				if (CommonUtils.isEmpty(device.address)) {
					// A key saved without an address takes the scanned one with colons removed,
					// e.g. "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF".
					device.address = deviceAddress.replaceAll(":", "");
				}
				finishDiscovery(true, device, null);
			}
			break;
		case TYPE_SCAN_ONE_KEY:
			if(checkDevice(mKey)){
				thread_exit = true;
				discoveryThread = null;
				if (CommonUtils.isEmpty(mKey.address)) {
					mKey.address = deviceAddress.replaceAll(":", "");
				}
				finishDiscovery(true, mKey, null);
			}
			break;
		case TYPE_SCAN_BIND:
			if (checkDeviceForBind()) {
				thread_exit = true;
				discoveryThread = null;
				finishDiscovery(true, null, dev);
			} 
			break;
		default:
		}
	}
	
	private int SCAN_RESCAN_BLE = 1000;  //改用BLE重新搜索
	private int SCAN_RESCAN_BIND = 1;  // 搜索绑定
	private int SCAN_DONE = 0;  // 搜索完成
	
	/**
	 * 每隔1S 查询一次 查询3次，Time Out
	 * 设备ReScan 直到找到设备
	 */
	private int SCAN_TIMES = 3;
	

	private Runnable runnable = new Runnable() {

		@Override
		public void run() {
			count = 0;
			while (!thread_exit) {
				MDLog.info(TAG, "Try to detect device " + count);
				// The check runs before each one-second sleep, so it fires when count reaches 3,
				// about three seconds after the poller starts.
				if (count >= SCAN_TIMES) {
					// A classic search that times out on API 18 or later is retried as BLE through
					// timeOutHandler.
					if (!bleScan && CommonInfo.getDeviceSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
						timeOutHandler.sendEmptyMessage(SCAN_RESCAN_BLE);
						break; // the BLE scan starts a polling thread of its own
					} else {
						// A BLE bind that times out is retried as classic. That retry leaves
						// bleScan true, so its own timeout reaches SCAN_DONE and the retries stop
						// there.
						if (scanType == TYPE_SCAN_BIND && ble_enable) {
							thread_exit = true;
							timeOutHandler.sendEmptyMessage(SCAN_RESCAN_BIND);
						} else {
							thread_exit = true;
							timeOutHandler.sendEmptyMessage(SCAN_DONE);
						}
					}
				}
				CommonUtils.sleep(1000);
				count ++;
			}
		}
	};
	
	/**
	 * Created with the no-argument constructor, so it runs on the looper of the thread that built
	 * the instance, not on the poller thread.
	 */
	private Handler timeOutHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			MDLog.info(TAG, "Detect device failed :  " + msg.what);
			
			/*
			 * 搜索结束，没有结果
			 * bind -> 搜索完成，未找到设备,没有找到指定设备
			 * scan -> 没有找到对应门禁key
			 */
			if (msg.what == SCAN_DONE) {

				discoveryThread = null;
				count = 0;
				finishDiscovery(false, null, null);
			} else if (msg.what == SCAN_RESCAN_BIND) {
				
				discoveryThread = null;
				count = 0;
				this.sendEmptyMessage(3);
			} else if (msg.what == SCAN_RESCAN_BLE) {
				
				// discoveryOnline(true) sets bleScan and starts a new poller with count back at 0,
				// so the BLE attempt gets its own three seconds.
				CommonUtils.sleep(100);
				discoveryOnline(true);
			} else if (msg.what == 3) {
				CommonUtils.sleep(100);
				ble_enable = false;
				MiaodouKeyAgent.mBLE_Supported = false;
				doDiscoveryForBind(scanHandler, ble_enable);
			}
		}
	};
	
	private boolean checkDeviceForBind() {
		// BLE binds accept names starting "SmartKey_" and ending in L or B. Classic binds accept L
		// or E endings, and a B ending there also sets mBLE_Supported to true.
		if (ble_enable) {
			//蓝牙候检测
			if (CommonUtils.isNotEmpty(deviceName) && deviceName.startsWith("SmartKey_") 
					&& (deviceName.endsWith("L") || deviceName.endsWith("B"))) {
				return true;
			}
		} else {
			//wifi SSID检测 新, 老 SK L E 新版 SK B
			if (CommonUtils.isNotEmpty(deviceName) && deviceName.startsWith("SmartKey_")
					&& (deviceName.endsWith("L") || deviceName.endsWith("E"))) {
				return true;
			} else if (CommonUtils.isNotEmpty(deviceName) && deviceName.startsWith("SmartKey_") 
					&& (deviceName.endsWith("B"))) {
				//新版默认启动BLE
				MiaodouKeyAgent.mBLE_Supported = true; 
				return true;
			}
		}
		return false;
	}
	/**
	 * bluetooth info
	 */
	private MDVirtualKey checkDeviceForAll() {
		if (null == MiaodouKeyAgent.keyList) {
			return null;
		}
		if (MiaodouKeyAgent.keyList.size() == 0) {
			return null;
		}
		for(MDVirtualKey bean : MiaodouKeyAgent.keyList){
			
			// The first key in list order that matches wins; later keys are not checked.
			if(checkDevice(bean)){
				MDLog.info(TAG, "Check key: key is " + bean.address + " type " + bean.type);
				return bean;
			}
		}
		MDLog.info(TAG, "No key matched!");
		return null;
	}
	
	/**
	 * check key
	 */
	private boolean checkDevice(MDVirtualKey bean){ //如果需根据门禁获取搜索结果
		
		// A key with an address is matched only by address. Otherwise the scanned device name must
		// equal the key's server_ssid.
		if(CommonUtils.isNotEmpty(bean.address)){
			return checkBluetoothWithAddress(bean.address, deviceAddress);
		} else {
			return checkBluetooth(deviceName, bean.server_ssid);
		}
	}
	/**
	 * 比对SSID 
	 * @param deviceInfo 设备名
	 * @param ssid
	 * @return
	 */
	private boolean checkBluetooth(String deviceInfo, String ssid) {//如果需根据门禁获取搜索结果
		if(CommonUtils.isNotEmpty(deviceInfo) && CommonUtils.isNotEmpty(ssid)){
			if(deviceInfo.equals(ssid)){
				return true;
			}
		}
		return  false;
	}
	
	/**
	 * 比对地址
	 */
	private boolean checkBluetoothWithAddress(String address, String deviceAddress) {//如果需根据门禁获取搜索结果
		if(CommonUtils.isNotEmpty(deviceAddress) && CommonUtils.isNotEmpty(address)){
			// Colons are stripped only from the scanned address, so stored addresses must be
			// colon-free, and the comparison is case-sensitive.
			if(address.equals(deviceAddress.replaceAll(":", ""))){
				return true;
			}
		}
		return  false;
	}

	/**
	 * 蓝牙搜索广播
	 *
	 */
	private class MyBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only found devices are handled; the started and finished broadcasts are ignored
			// because the poller handles timeouts.
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				onActionFound(dev);
				MDLog.info(TAG, "Get device by cj : " + dev.getAddress());
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) { // 搜索已经完成
			} else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) { //开始搜索
			}
		}
	}
	
}
