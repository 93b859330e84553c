/*
 * Turns an encrypted key string into a virtual key, connects over Bluetooth to the matching door
 * device, sends it an open request built by MDKeyProtocol, and reports the outcome to a single
 * MDActionListener. All state is static and shared by every caller. init must run first, and
 * registerBluetooth then wires bluetoothListener into MDBluetoothManager. openDoor, or a shake,
 * starts a flow that posts openDoorRunnable, connects, writes the request in 16-byte blocks, and
 * ends in handleParsedResult or onOpenDoorError. The doorOpening flag blocks overlapping attempts,
 * a Handler timeout ends a stalled flow, and every result is stored locally and then uploaded at
 * once or cached for a later sync.
 */
package com.dalretec.miaodou.sdk;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;

import com.dalretec.miaodou.sdk.common.util.CommonUtils;
import com.dalretec.miaodou.sdk.common.util.DataUtils;
import com.dalretec.miaodou.sdk.common.util.JsonHelper;
import com.dalretec.miaodou.sdk.common.util.MDLog;
import com.dalretec.miaodou.sdk.common.util.NativeCryptUtil;
import com.dalretec.miaodou.sdk.common.util.ProguardChecker;
import com.dalretec.miaodou.sdk.common.util.SdkConfig;
import com.dalretec.miaodou.sdk.core.bluetooth.BluetoothConfig;
import com.dalretec.miaodou.sdk.core.bluetooth.BluetoothListener;
import com.dalretec.miaodou.sdk.core.bluetooth.MDAction;
import com.dalretec.miaodou.sdk.core.bluetooth.MDActionListener;
import com.dalretec.miaodou.sdk.core.bluetooth.MDBluetoothManager;
import com.dalretec.miaodou.sdk.core.model.FirstUse;
import com.dalretec.miaodou.sdk.core.model.MDVirtualKey;
import com.dalretec.miaodou.sdk.core.model.OpenDoorInfo;
import com.dalretec.miaodou.sdk.core.packet.CommandPacket;
import com.dalretec.miaodou.sdk.core.protocol.MDKeyProtocol;
import com.dalretec.miaodou.sdk.core.protocol.MDNativeKeyUtil;
import com.dalretec.miaodou.sdk.core.request.AdvertisementTask;
import com.dalretec.miaodou.sdk.core.request.OpenLogTask;
import com.dalretec.miaodou.sdk.core.request.SdkServiceTask;
import com.dalretec.miaodou.sdk.core.storage.FileStore;
import com.dalretec.miaodou.sdk.core.storage.RecordStore;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The core methods exported by SDK
 * SDK的核心方法类,该类的向上层APP暴露
 *
 */
public class MiaodouKeyAgent {
    /**
     * Becomes true only after System.loadLibrary succeeds, so after a failed load a later call to
     * loadNativeLibrary tries again.
     */
    private static volatile boolean libLoaded = false;
    /**
     * Nothing in this class assigns it; while it is false, connectBleDevice and connectCsrDevice
     * refuse to connect and report -2024, whatever the MAC address.
     */
    public static boolean mBLE_Supported = false;
    /**
     * While true, discovery results are kept as mPreScanKey instead of opening a door, and
     * onOpenDoorError drops every error without reporting or recording it.
     */
    private static boolean preScanPending = false;
    /**
     * For type 4 and 6 keys this chooses between queued writes that are sent through sendPending
     * and direct block writes with a delay between them.
     */
    public static boolean bBleResponseNeeded = true;

    private static boolean sdkInitialized = false;
    /**
     * startOpenDoorFlow sets it. It is cleared on completion, on every error except -2028, and
     * before a connect retry; each public open path and each shake checks it first.
     */
    private static boolean doorOpening = false; // 门是否正在打开

    private static Context appContext;
    private static volatile String appKey;
    private static MDBluetoothManager bluetoothManager;
    /**
     * Collects response fragments across read_message calls until a full response can be parsed;
     * it is cleared on disconnect and after each parse.
     */
    private static byte[] receivedBytes = null;
    /**
     * Key of the flow in progress. openDoor and startOpenDoorFlow set it, and the runnable, the
     * send methods, the parser and saveOpenRecord all read it.
     */
    protected static MDVirtualKey mKey;
    /**
     * scanDevices hands this key back directly, without a new scan, for up to 10 seconds after
     * lastScanTime.
     */
    protected static MDVirtualKey mPreScanKey;
    private static MDActionListener actionListener;
    public static final int SENSOR_SHAKE = 10;
    /**
     * True while a scan or open flow is running; the shake handler and scanDevices refuse to start
     * another scan while it is set.
     */
    private static boolean scanning;
    /**
     * Set when a shake starts a scan. While it is true, a discovered key must be unexpired and
     * have openNoPassword before a flow starts.
     */
    private static boolean shakeTriggered;
    /**
     * Allows exactly one reconnect per attempt in not_connected; openDoor and each discovery that
     * starts a flow reset it.
     */
    private static boolean connectRetried = false;
    /**
     * Set by scanDevices so that the next discovery only reports the key through findAvaliableKey
     * and does not open the door.
     */
    private static boolean findKeyPending;

    /**
     * Must be non-null for scanDevices and for shakes, and non-empty for a shake to start a scan.
     */
    public static List<MDVirtualKey> keyList;
    /**
     * Shakes start a scan only while this is true; setNeedSensor sets it and
     * unregisterMiaodouAgent clears it.
     */
    private static boolean sensorEnabled = false;
    /**
     * Keeps registerBluetooth from wiring the receivers twice; resetBluetooth clears it so a later
     * registration works again.
     */
    private static boolean bluetoothRegistered = false;

    /**
     * 摇一摇触发的阈值,用户可以根据实际体验做出调整
     */
    private static int shakeThreshold = 16;

    /**
     * 开门后是否请求推广内容,默认为false
     */
    private static boolean needSurprise = false;

    /**
     * 振动及传感反应器
     */
    private static SensorManager sensorManager;
    private static Vibrator vibrator;
    /**
     * Timestamps of the current attempt. Their difference is the latency that gets recorded, and
     * openEndTime also sets the 5-second spacing between attempts.
     */
    private static long openStartTime = 0;
    private static long openEndTime = 0;

    /**
     * classifyKeyType looks for these tags as substrings of the trimmed, upper-cased pid.
     */
    private static String blzxTag = "BLZX";
    private static String mdTag = "MD";

    /**
     * Delay before timeoutRunnable fires. A retry in not_connected does not re-arm it, so the
     * retry has to finish inside the deadline of the first try.
     */
    private static int openDoorTimeoutMs = 8000;

    public static final String JAR_VERSION = "1.1.5.6.2017070201"; //版本说明

    /**
     * Init the agent
     *
     * @param context
     */
    public static synchronized void init(Context context) {
        // On the first call it keeps the application context, gets the Bluetooth manager, loads
        // the native library, reads the app key, starts a background sync of cached records, sends
        // the first-use record once and registers the accelerometer. Later calls only re-register
        // the sensor listener, so init can be called again after unregisterMiaodouAgent to resume
        // shake detection. The checker test and the SdkConfig prefix run on every call.
        Log.w("MiaodouKeyAgent", "Miaodou SDK version " + JAR_VERSION + " init begin, Package name: " + context.getPackageName());

        // Year, month plus one, day and hour are joined without separators or zero padding, so the
        // logged number does not have a fixed width.
        MDLog.info("MiaodouKeyAgent", "Miaodou Sdk init time: " + Calendar.getInstance().get(Calendar.YEAR)+(Calendar.getInstance().get(Calendar.MONTH)+1)+Calendar.getInstance().get(Calendar.DATE)+Calendar.getInstance().get(Calendar.HOUR_OF_DAY));

        ProguardChecker checker = new ProguardChecker();

        // When the checker reports true, the call reports -4001 and returns before any state is
        // set; sdkInitialized stays false and every open call then only logs an error.
        if (checker.iAmProguarded()) {
            onOpenDoorError(MDAction.ACTION_INIT, -4001, null);
            Log.e("MiaodouKeyAgent", "-keep public com.dalretec.miaodou.sdk.** { *;}");
            return;
        } else {
            Log.i("MiaodouKeyAgent", "Class name : " + checker.getClass().getSimpleName());
        }
        // Runs before the sdkInitialized test, so the prefix is set again on each call.
        SdkConfig.setPrefix(context.getPackageName());

        // A repeated call restores only the sensor listener, which unregisterMiaodouAgent removes;
        // the Bluetooth manager, app key and records are left as they are.
        if (sdkInitialized) {
            if (null != sensorManager && null != vibrator) {
                sensorManager.registerListener(sensorListener,
                        sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                        SensorManager.SENSOR_DELAY_UI);
            }
            return;
        }

        // A static field holding the application context, rather than the context passed in, does
        // not keep an Activity alive.
        appContext = context.getApplicationContext();
        if (appContext != null) {
            bluetoothManager = MDBluetoothManager.getInstance(appContext); // 初始化蓝牙管理器
        }

        loadNativeLibrary();
        appKey = readAppKey(context); // 获取appkey

        // Record upload runs on its own thread so that file reads and the start of OpenLogTask
        // stay off the calling thread.
        new Thread(syncRunnable).start();

        // Reads appContext, so it has to run after appContext is assigned above.
        saveFirstUseRecord();

        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE); // 传感器变量
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE); // 振动管理
        sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_UI);
        // With openEndTime at 0, the gap check in startOpenDoorFlow sees a huge delta, so the
        // first attempt is not held back by the 5-second spacing.
        openStartTime = 0L;
        openEndTime = 0L;
        sdkInitialized = true;
    }

    /**
     * sync cached open door records
     */
    private static Runnable syncRunnable = new Runnable() {
        @Override
        public void run() {
            syncOpenDoorRecords();
        }
    };

    /**
     * 设置当前设备是CJ或者BLE设备
     *
     * @param isBle 传入参数为true表示当前设备是BLE设备
     * @deprecated no longer has any effect
     */
    @Deprecated
    public static void myDeviceIsCorH(boolean isBle) {
        // Has no effect apart from logging.
        Log.e("MiaodouKeyAgent", "Deprecated!");
    }

    /**
     * Sets whether the GATT connection should not be re-created
     *
     * @param bReCreate
     */
    public static void setNotReCreateGatt(boolean bReCreate) {
        // onOpenDoorError reads this value to decide whether an error closes the UART, and
        // disconnected reads it to choose between closeUart and disconnectUart.
        BluetoothConfig.setNotReCreateGatt(bReCreate);
    }

    /**
     * Catches Error, which includes UnsatisfiedLinkError, so a missing library does not crash
     * init; the stack trace is printed and libLoaded stays false.
     */
    private static void loadNativeLibrary() {
        if (libLoaded) {
            return;
        }
        try {
            System.loadLibrary("miaodou_key_1");
            libLoaded = true;
        } catch (Error ignore) {
            ignore.printStackTrace();
        }
    }

    /**
     * Disable the debug messages
     */
    public static void disableToast() {
        SdkConfig.debugEnabled = false;
    }

    /**
     * Enable the debug messages
     */
    public static void enableToast() {
        SdkConfig.debugEnabled = true;
    }

    /**
     * Register bluetooth listener in activity onCreate
     *
     * @param activity app's activity
     */
    public static void registerBluetooth(Activity activity) {
        // Needs init to have created bluetoothManager and otherwise returns silently. When the
        // adapter is off it asks the user to turn it on with request code 1028, but it does not
        // wait for the answer before registering. It then initialises the manager, registers the
        // state receiver, attaches bluetoothListener so that connection events reach this class,
        // and closes any leftover connection.
        MDLog.info("MiaodouKeyAgent", "Reg bt begin");
        if (bluetoothManager == null) {
            return;
        }

        if (bluetoothRegistered) {
            return;
        }

        // 判断设备是否支持蓝牙功能
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            // 判断蓝牙是否打开,没打开就打开
            if (!bluetoothAdapter.isEnabled()) {
                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                activity.startActivityForResult(intent, 1028);
            }
        }

        bluetoothManager.initBluetooth();
        // 注册蓝牙广播
        bluetoothManager.registerStateReceiver();
        bluetoothManager.setListener(bluetoothListener);
        bluetoothManager.closeConnection();
        bluetoothRegistered = true;
    }

    private static long lastScanTime = 0;

    /**
     * True once more than 10000 ms have passed since lastScanTime. Because lastScanTime starts at
     * 0, it stays true until a pre-scan discovery sets the time.
     */
    private static boolean isPreScanExpired() {
        // 10 seconds
        return System.currentTimeMillis() - lastScanTime > 10 * 1000;
    }

    private static void showBusyToast() {
        MDLog.error("MiaodouKeyAgent", "当前正在开门,请稍候...");
    }

    /**
     * Looks up a key without opening a door. A pending pre-scan is used up and only reported as
     * scanning, an open in progress blocks the call, and a pre-scan key younger than 10 s is
     * returned at once. Otherwise a new scan starts unless one is already running. The key found
     * arrives in bluetoothListener.discovery, which sees findKeyPending and passes it to
     * findAvaliableKey.
     */
    public static void scanDevices() {
        MDLog.info("MiaodouKeyAgent", "Scan Device");
        if (keyList == null) {
            MDLog.error("MiaodouKeyAgent", "key list is null");
            return;
        }

        if (preScanPending) {
            preScanPending = false;

            if (actionListener != null) {
                actionListener.scaningDevices();
            }

            return;
        }

        if (doorOpening) {
            showBusyToast();
            return;
        }

        if (null != mPreScanKey && !isPreScanExpired()) {
            MDLog.info("MiaodouKeyAgent", "Already got a key!");
            if (actionListener != null) {
                actionListener.findAvaliableKey(mPreScanKey);
            }
        } else {
            if (!scanning) {
                scanning = true;
                findKeyPending = true;
                // Cleared so that a stale pre-scan key cannot be handed out by another call while
                // this scan runs.
                mPreScanKey = null;
                MDLog.info("MiaodouKeyAgent", "Scan device begin");
                bluetoothManager.scanDevices();

                if (actionListener != null) {
                    actionListener.scaningDevices();
                }
            }
        }
    }

    /**
     * Exceptions are swallowed; before init bluetoothManager is null, the first call throws, and
     * bluetoothRegistered is left unchanged.
     */
    private static void resetBluetooth() {
        try {
            // 切断蓝牙连接
            bluetoothManager.closeConnection();
            bluetoothManager.unbindServices();
            bluetoothRegistered = false;
        } catch (Exception ignored) {
        }
    }

    /**
     * Set the listener for sdk's core actions,must set
     *
     * @param listener
     */
    public static void setMDActionListener(MDActionListener listener) {
        // Every callback of a flow goes to this one listener, and errors are reported and recorded
        // only while it is set.
        actionListener = listener;
    }

    /**
     * Set if use shake shake,if boolean needSensor is true,use shake shake or appliation use openDoor method to open the door
     *
     * @param needSensor user set
     */
    public static void setNeedSensor(Boolean needSensor) {
        sensorEnabled = needSensor;
    }

    /**
     * Unregister the agent
     */
    public static synchronized void unregisterMiaodouAgent() {
        // Drops the listener, disables shakes, closes the connection and unbinds services, which
        // clears bluetoothRegistered, then removes the sensor listener and the state receiver.
        // sdkInitialized stays true, so a later init only re-registers the sensor.
        actionListener = null;

        sensorEnabled = false;

        resetBluetooth();

        if (null != sensorManager) {
            sensorManager.unregisterListener(sensorListener,
                    sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
        }

        if (null != bluetoothManager) {
            bluetoothManager.unregisterStateReceiver();
        }
    }

    /**
     * Present a VirtualKey
     *
     * @param context
     * @param mUser_id
     * @param mKey_name
     * @param mCmm_id
     * @param param
     * @return
     */
    public static synchronized MDVirtualKey makeVirtualKey(Context context, String mUser_id, String mKey_name, String mCmm_id, String param) {
        // param is split on "&#" and needs at least seven fields: 0 id, 1 expiry day as digits, 2
        // server_ssid, 3 and 4 encrypted values, 5 address, 6 pid. With an empty param the key is
        // returned bare. If an exception is thrown, the fields filled before it remain and invalid
        // is not set.
        MDVirtualKey mdVirtualKey = new MDVirtualKey();

        if (CommonUtils.isNotEmpty(param)) {
            String[] values = param.split("&#");
            mdVirtualKey.userId = mUser_id;
            mdVirtualKey.name = mKey_name;
            mdVirtualKey.community = mCmm_id;
            // With fewer than seven fields no key material is parsed, and the caller gets a key
            // with only user, name and community filled in.
            if (values.length < 7) { // for bad password
            } else {
                try {
                    mdVirtualKey.id = values[0];
                    mdVirtualKey.address = values[5];
                    mdVirtualKey.server_ssid = values[2];
                    // Both values are decrypted with a key derived from the id, so the id has to
                    // be assigned first.
                    mdVirtualKey.server_id = NativeCryptUtil.decryptToText(MDVirtualKey.getDBKey(mdVirtualKey.id), values[3]);
                    mdVirtualKey.dataPassword = NativeCryptUtil.decryptToText(MDVirtualKey.getDBKey(mdVirtualKey.id), values[4]);
                    Log.e("TAG", "key.id: " + mdVirtualKey.id);
                    mdVirtualKey.time = values[1];
                    mdVirtualKey.id2 = mdVirtualKey.getID2();
                    mdVirtualKey.appKey = appKey;
                    mdVirtualKey.appPackage = context.getPackageName();

                    mdVirtualKey.pid = values[6];

                    classifyKeyType(mdVirtualKey);

                    MDLog.debug("MiaodouKeyAgent", "key id: " + mdVirtualKey.pid + " type: " + mdVirtualKey.type);
                    // Builds year times 10000, plus month times 100, plus day, which is a
                    // fixed-width digit number that compares in calendar order with the expiry
                    // field.
                    int currentTime = Calendar.getInstance().get(Calendar.YEAR) * 10000
                            + (Calendar.getInstance().get(Calendar.MONTH) + 1) * 100
                            + Calendar.getInstance().get(Calendar.DATE);
                    if (null != mdVirtualKey.time) {
                        // The key is marked invalid only when today is later than the expiry, so
                        // the expiry day itself still opens. A non-numeric time throws
                        // NumberFormatException, which the catch below handles, and the key is not
                        // marked.
                        if (currentTime > Integer.valueOf(mdVirtualKey.time)) { // invalid key
                            mdVirtualKey.invalid = true;
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return mdVirtualKey;
    }

    private static void classifyKeyType(MDVirtualKey key) {
        // Sets the key type from the trimmed, upper-cased pid. Null or empty gives 3. With BLZX
        // the type is 4 only for BLZXC or BLZXH, otherwise 3. With MD the type is 3 for MDA,
        // otherwise 4. With neither tag the type is 3. For example "blzxh01" gives 4, "MDA2" gives
        // 3 and "MDB" gives 4. Types 0, 5 and 6 are never produced here, although the switches
        // elsewhere handle them.
        if (key.pid == null || key.pid.length() == 0) {
            key.type = 3;
        } else if (!key.pid.trim().toUpperCase().contains(blzxTag) && !key.pid.trim().toUpperCase().contains(mdTag)) {
            key.type = 3;
        } else {
            // BLZX is tested before MD, so a pid that contains both follows the BLZX rule.
            if (key.pid.trim().toUpperCase().contains(blzxTag)) {
                if (key.pid.trim().toUpperCase().contains("BLZXC")
                        || key.pid.trim().toUpperCase().contains("BLZXH")) {
                    key.type = 4;
                } else {
                    key.type = 3;
                }
            } else if (key.pid.trim().toUpperCase().contains(mdTag)) {
                if (key.pid.trim().toUpperCase().contains("MDA")) {
                    key.type = 3;
                } else {
                    key.type = 4;
                }
            } else {
                key.type = 3;
            }

        }
    }

    /**
     * Open the door without the knowledge of MDVirtualKey
     *
     * @param context
     * @param mUser_id  the user id
     * @param mKey_name the key name
     * @param mCmm_id   the community id
     * @param param     the key cipher text
     */
    public static synchronized void openDoor(Context context, String mUser_id, String mKey_name, String mCmm_id, String param) {

        // Builds the key from the cipher text and then opens it. A key marked invalid by its
        // expiry date is reported as -2018 without contacting any device.
        if (!sdkInitialized) {
            Log.e("MiaodouKeyAgent", "ERROR:Is sdk initialized?");
            return;
        }

        if (doorOpening) {
            showBusyToast();
            return;
        }

        MDVirtualKey mVirtualKey = makeVirtualKey(context, mUser_id, mKey_name, mCmm_id, param);

        MDLog.info("MiaodouKeyAgent", " synchronized open door begin");
        if (!mVirtualKey.invalid) {
            openDoor(mVirtualKey);
        } else {
            onOpenDoorError(MDAction.ACTION_OPEN_DOOR, -2018, mVirtualKey);
        }
    }

    /**
     * Open the door with a MDVirtualKey
     *
     * @param key
     * @param bNeedPromotion Request promotion or not
     */
    public static void openDoor(MDVirtualKey key, boolean bNeedPromotion) {
        // needSurprise is assigned after openDoor(key) returns, so it changes even when that call
        // rejected the key with an error.
        if (!sdkInitialized) {
            Log.e("MiaodouKeyAgent", "ERROR:Is sdk initialized?");
            return;
        }

        if (doorOpening) {
            showBusyToast();
            return;
        }

        openDoor(key);
        needSurprise = bNeedPromotion;
    }

    /**
     * Set if need to request surprisement
     *
     * @param bNeed true or false
     */
    public static void setNeedSurprise(boolean bNeed) {
        // Only getSurprise reads this flag.
        needSurprise = bNeed;
    }

    /**
     * Open the door with a MDVirtualKey
     *
     * @param key
     */
    public static void openDoor(MDVirtualKey key) {

        // Checks run in this order: null key gives -3005, an uninitialised SDK only logs, a busy
        // SDK shows the busy message, an empty app key gives -1000, an expired key gives -2018, no
        // adapter gives -2019, Bluetooth off gives -2002, and an empty address gives -2001. Only a
        // key with an address resets the retry flag, arms the 8 s timeout and starts the spaced
        // flow.
        if (null == key) {
            onOpenDoorError(MDAction.ACTION_OPEN_DOOR, -3005, null);
            return;
        }

        if (!sdkInitialized) {
            Log.e("MiaodouKeyAgent", "ERROR:Is sdk initialized?");
            return;
        }

        if (doorOpening) {
            showBusyToast();
            return;
        }

        MDLog.info("MiaodouKeyAgent", "Open door");
        // Cleared so that errors from this flow are not swallowed by onOpenDoorError.
        preScanPending = false;

        // The type is derived from pid before the key is stored, overriding any type the caller
        // set, so the runnable's switch and the logs see the derived value.
        classifyKeyType(key);

        mKey = key;

        MDLog.debug("MiaodouKeyAgent", "Opendoor begin,key id: " + mKey.pid + " type: " + mKey.type);

        if (TextUtils.isEmpty(appKey)) {
            MDLog.error("MiaodouKeyAgent", "APP_KEY can not be empty");
            onOpenDoorError(MDAction.ACTION_OPEN_DOOR, -1000, key);
            return;
        }

        if (MDNativeKeyUtil.isKeyExpired(key)) {
            onOpenDoorError(MDAction.ACTION_OPEN_DOOR, -2018, key);
            return;
        }

        if (!checkBluetoothExist()) {
            onOpenDoorError(MDAction.ACTION_OPEN_DOOR, -2019, null);
            return;
        }

        if (checkBluetoothEnable()) {
            if (!TextUtils.isEmpty(key.address)) {
                // Reset so that this attempt gets its one reconnect in not_connected.
                connectRetried = false;
                scheduleOpenDoorTimeout();
                startOpenDoorFlow(key, true);
            } else { // 必须传值mac地址,(禁用搜索附近的设备去找到指定的key) mac addr must give value
                MDLog.error("MiaodouKeyAgent", "target device's mac address is empty");
                onOpenDoorError(MDAction.ACTION_OPEN_DOOR, -2001, key);
            }
        } else {
            MDLog.error("MiaodouKeyAgent", "device's bluetooth not open");
            onOpenDoorError(MDAction.ACTION_OPEN_DOOR, -2002, key);
        }
    }

    /**
     * Removing the earlier callback leaves a single deadline. 8000 ms later timeoutRunnable
     * reports -2022, unless handleParsedResult or onOpenDoorError removed it first.
     */
    private static void scheduleOpenDoorTimeout() {
        timeoutHandler.removeCallbacks(timeoutRunnable);
        timeoutHandler.postDelayed(timeoutRunnable, openDoorTimeoutMs);
    }

    private static Runnable openDoorRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs on openDoorHandler and dispatches on mKey.type. Types 0 and 3 connect through
            // connectDevice, types 4 and 6 start the network-time fetch before connectNrf, and
            // type 5 uses connectCsr. With an empty address the key goes to bindKey instead. With
            // Bluetooth off nothing happens, and the timeout later ends the attempt. An unknown
            // type only resets openStartTime.
            MDLog.info("MiaodouKeyAgent", "openDoorRunnable");
            switch (mKey.type) {
                case 0:
                case 3:
                    if (bluetoothManager.isBluetoothEnabled()) {
                        if (CommonUtils.isNotEmpty(mKey.address)) {
                            MDLog.info("MiaodouKeyAgent", "Connect cj begin");
                            MDKeyProtocol.getInstance().buildOpenRequest(mKey, overTimeStatus, currentTime);
                            openStartTime = System.currentTimeMillis();
                            connectLegacyDevice();
                        } else {
                            bluetoothManager.bindKey(mKey);
                        }
                    }
                    break;
                case 4:
                case 6:
                    if (bluetoothManager.isBluetoothEnabled()) {
                        if (CommonUtils.isNotEmpty(mKey.address)) {
                            // Starts the 500 ms timer together with the network-time fetch. The
                            // fetch has that long before TimeoutTask marks it as finished with
                            // status "000000", and writeDataWithResponse later reads the resulting
                            // time and status.
                            reScheduleTimer();

                            getCurrentTime();
                            MDLog.info("MiaodouKeyAgent", "Connect nrf begin");
                            openStartTime = System.currentTimeMillis();
                            connectBleDevice();
                        } else {
                            bluetoothManager.bindKey(mKey);
                        }
                    }
                    break;
                case 5:
                    if (bluetoothManager.isBluetoothEnabled()) {
                        if (CommonUtils.isNotEmpty(mKey.address)) {
                            MDLog.info("MiaodouKeyAgent", "Connect csr begin");
                            openStartTime = System.currentTimeMillis();
                            connectCsrDevice();
                        } else {
                            bluetoothManager.bindKey(mKey);
                        }
                    }
                    break;
                default:
                    openStartTime = 0L;
                    break;
            }
        }
    };

    /**
     * Created without a Looper argument, so it binds to the looper of the thread that loads this
     * class, and that thread must have one. The other static Handlers here follow the same rule.
     */
    private static Handler openDoorHandler = new Handler();

    private static void startOpenDoorFlow(MDVirtualKey key, boolean delayForInterval) {
        // Sets doorOpening and cancels any pending runnable so that only one runs. With spacing,
        // an attempt starts at least 5000 ms after openEndTime; for example, if the last attempt
        // ended 1200 ms ago the wait is 3800 ms. Without spacing, as in the retry after -2004, the
        // runnable runs after 100 ms.
        MDLog.info("MiaodouKeyAgent", "OpenDoorFlowBegin begin");
        doorOpening = true;
        classifyKeyType(key);
        mKey = key;

        if (null != openDoorRunnable) {
            openDoorHandler.removeCallbacks(openDoorRunnable);
        }

        if (delayForInterval) {
            long deltaTime = System.currentTimeMillis() - openEndTime;
            if (deltaTime < 5000) {
                openDoorHandler.postDelayed(openDoorRunnable, 5000 - deltaTime);
            } else {
                openDoorHandler.post(openDoorRunnable);
            }
        } else {
            openDoorHandler.postDelayed(openDoorRunnable, 100);
        }
    }

    private static void connectLegacyDevice() {
        // The formatted address is null when the stored address has colons or fewer than 12
        // characters, and it is passed on as it is. An IOException is only logged, and the timeout
        // then ends the attempt.
        String macAddr = formatMacAddress(mKey.address);

        try {
            MDLog.info("MiaodouKeyAgent", "connect cj + " + macAddr);
            bluetoothManager.connectDevice(macAddr, mKey);
        } catch (IOException e) {
            MDLog.debug("MiaodouKeyAgent", e.toString());
        }
    }

    private static void connectBleDevice() {
        // Reports -2024 whenever mBLE_Supported is false, even if the MAC is also empty; -2001 is
        // reported only when BLE is supported but the MAC cannot be formatted.
        String bleMac = formatMacAddress(mKey.address);
        if (CommonUtils.isNotEmpty(bleMac) && mBLE_Supported) {
            bluetoothManager.connectNrf(bleMac);
        } else {
            // 开锁失败
            if (mBLE_Supported) {
                onOpenDoorError(MDAction.ACTION_OPEN_DOOR, -2001, mKey);
            } else {
                onOpenDoorError(MDAction.ACTION_OPEN_DOOR, -2024, mKey);
            }
        }
    }

    private static void connectCsrDevice() {
        // Same rules as connectBleDevice, but the listener gets a null key; saveOpenRecord still
        // reads mKey.
        String csrMac = formatMacAddress(mKey.address);

        if (CommonUtils.isNotEmpty(csrMac) && mBLE_Supported) {
            bluetoothManager.connectCsr(csrMac);
        } else {
            // 开锁失败
            if (mBLE_Supported) {
                onOpenDoorError(MDAction.ACTION_OPEN_DOOR, -2001, null);
            } else {
                onOpenDoorError(MDAction.ACTION_OPEN_DOOR, -2024, null);
            }
        }
    }

    private static String formatMacAddress(String src) {
        // Accepts only input of 12 or more characters with no colon, and groups the first 12
        // characters in pairs, so "A1B2C3D4E5F6" becomes "A1:B2:C3:D4:E5:F6". Characters past the
        // twelfth are dropped, and input that is already colon-separated returns null.
        StringBuilder sb = new StringBuilder();

        if (CommonUtils.isNotEmpty(src)
                && src.length() >= 12 && src.indexOf(":") == -1) {
            sb.append(src.substring(0, 2)).append(":")
                    .append(src.substring(2, 4)).append(":")
                    .append(src.substring(4, 6)).append(":")
                    .append(src.substring(6, 8)).append(":")
                    .append(src.substring(8, 10)).append(":")
                    .append(src.substring(10, 12));
        } else {
            return null;
        }

        return sb.toString();
    }

    protected void playTips() {
        // An instance method that needs init to have set appContext; it plays the default
        // notification sound.
        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone r = RingtoneManager.getRingtone(appContext.getApplicationContext(), notificationSound);
        r.play();
    }

    /**
     * Check if phone have ble
     *
     * @return True if phone support ble
     */
    public static boolean checkBluetoothExist() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter != null;
    }

    /**
     * Check is ble is on
     *
     * @return True if ble in on
     */
    public static boolean checkBluetoothEnable() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // True only when an adapter exists and is switched on.
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    private static synchronized void syncOpenDoorRecords() {
        // For each stored record id whose cache file exists, the file contents are wrapped in " [
        // ... ] " and uploaded with OpenLogTask under that id. Ids without a file are removed from
        // the store.
        RecordStore recordStore = new RecordStore(appContext);
        String ids = recordStore.joinRecordKeys();
        MDLog.info("MiaodouKeyAgent", "ids: " + ids);
        int num = 0;
        for (String id : recordStore.getRecordKeys()) {
            MDLog.info("MiaodouKeyAgent", "id is " + id);
            FileStore fileStore = new FileStore(appContext, id);

            if (fileStore.fileExists()) {
                MDLog.info("MiaodouKeyAgent", "sync open door info, file exist: " + fileStore.fileExists());
                String info = " [ " + fileStore.read() + " ] ";
                // The counter is incremented before the test, so at most 99 files are uploaded per
                // pass; the rest stay cached until the next sync.
                if (++num < 100) { // fewer than 100 uploads per sync
                    new OpenLogTask(appContext, null).start(new String[]{info, id});
                }
            } else {
                recordStore.removeRecord(id);
                MDLog.info("MiaodouKeyAgent", "File " + id + "not exist");
            }
        }
    }

    private static void saveFirstUseRecord() {
        // The "USED" flag in private preferences ensures the first-use record is sent only once
        // per install. The flag is committed right after the task starts, whatever the upload
        // does.
        SharedPreferences sharedPreferences = appContext.getSharedPreferences("USED", Context.MODE_PRIVATE); // 文件名是USED

        if (!sharedPreferences.getBoolean("USED", false)) { // 判断USED对应的是否有值,没有则插入第一条记录
            String currentTime = String.valueOf(System.currentTimeMillis());
            String json = JsonHelper.toJson(FirstUse.createFirstRecord(appContext, readAppKey(appContext)));
            MDLog.info("MiaodouKeyAgent", json);
            new SdkServiceTask(appContext, null).start(new String[]{json, currentTime});

            SharedPreferences.Editor editor = sharedPreferences.edit(); // 获取编辑器
            editor.putBoolean("USED", true);
            editor.commit(); // 提交修改
        }
    }

    /**
     * Get app key from the manifest meta-data
     *
     * @param context
     * @return
     */
    private static String readAppKey(Context context) {
        // Returns null when the manifest entry is missing; openDoor and the shake path then report
        // -1000.
        return readMetaData(context, "MIAODOU_APP_KEY");
    }

    /**
     * 通过key 获取AndroidManifest.xml 中metadata中的值
     *
     * @param context
     * @param metaKey
     * @return
     */
    private static String readMetaData(Context context, String metaKey) {
        // Bundle.getString returns null both for a missing key and for a value that is not a
        // string, such as a manifest value read as a number. A NameNotFoundException reports -2008
        // and returns null.
        String metaData = null;
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo;
        try {
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (null != applicationInfo) {
                if (applicationInfo.metaData == null) {
                    return null;
                }
                metaData = applicationInfo.metaData.getString(metaKey);
            }
        } catch (PackageManager.NameNotFoundException e) {
            onOpenDoorError(MDAction.ACTION_OPEN_DOOR, -2008, null);
            e.printStackTrace();
        }
        return metaData;
    }

    private static void sendKeyData() {
        // Runs after connection, either directly from connected for legacy and CSR keys or from
        // write_desdone for BLE keys. Types 0 and 3 send one framed write, 4 and 6 send block
        // writes, and 5 sends slow CSR writes; other types send nothing.
        if (mKey != null) {
            MDLog.debug("MiaodouKeyAgent", "！！！send begin " + (System.currentTimeMillis() - openStartTime));
            switch (mKey.type) {
                case 0:
                case 3:
                    sendLegacyData();
                    break;
                case 4:
                case 6:
                    if (bBleResponseNeeded) {
                        writeDataWithResponse();
                    } else {
                        writeDataWithoutResponse();
                    }
                    break;
                case 5:
                    sendDataSlow();
                    break;
            }
        } else {
            MDLog.debug("MiaodouKeyAgent", "Key error");
        }
    }

    private static void sendLegacyData() {
        // The whole request goes out in one framed write. A null request sends nothing, and the
        // timeout ends the attempt.
        byte[] request = MDKeyProtocol.getInstance().buildOpenRequest(mKey, overTimeStatus, currentTime);

        if (request != null) {
            try {
                bluetoothManager.writeMessage(CommandPacket.wrapFrame(request));
            } catch (IOException e) {
                MDLog.debug("MiaodouKeyAgent", e.toString());
            }
        }
    }

    private static void writeDataWithResponse() {
        // Uses the time and status from the network fetch. The request is taken in whole 16-byte
        // blocks, so a 48-byte request becomes blocks 0 to 2. clearPending first keeps leftovers
        // of an earlier attempt from being sent, and sendPending then starts transmission.
        byte[] request = MDKeyProtocol.getInstance().buildOpenRequest(mKey, get_isOverTime(), get_CurrentTime());
        MDLog.info("MiaodouKeyAgent", "get_isOverTime(): " + get_isOverTime());
        MDLog.info("MiaodouKeyAgent", "request: " + MDKeyProtocol.toHexString(request));

        int size = request.length / 16;
        MDLog.info("MiaodouKeyAgent", "write data list size " + size);

        bluetoothManager.clearPending();
        for (int i = 0; i < size; i++) {
            bluetoothManager.queueData(CommandPacket.getBlock(request, i));
        }

        bluetoothManager.sendPending();
    }

    private static void writeDataWithoutResponse() {
        // Writes each block at once and sleeps the configured delay after it on the calling
        // thread; with 3 blocks and a 20 ms delay that thread is held about 60 ms.
        byte[] request = MDKeyProtocol.getInstance().buildOpenRequest(mKey, overTimeStatus, currentTime);
        Log.e("MiaodouKeyAgent", Arrays.toString(request));
        int size = request.length / 16;
        MDLog.info("MiaodouKeyAgent", "write data without response, list size " + size);

        bluetoothManager.clearPending();
        for (int i = 0; i < size; i++) {
            bluetoothManager.writeNrf(CommandPacket.getBlock(request, i));
            SystemClock.sleep(BluetoothConfig.getWriteDelay());
        }
        MDLog.info("MiaodouKeyAgent", "write data done");
    }

    private static void sendDataSlow() {
        // CSR writes pause 10 ms between blocks, and there is no pending queue to clear.
        byte[] request = MDKeyProtocol.getInstance().buildOpenRequest(mKey, overTimeStatus, currentTime);
        int size = request.length / 16;
        for (int i = 0; i < size; i++) {
            bluetoothManager.writeCsr(CommandPacket.getBlock(request, i));
            CommonUtils.sleep(10L);
        }
    }

    private static AdvertisementTask.Callback surpriseCallback = new AdvertisementTask.Callback() {
        @Override
        public void onResult(Object object) {
            MDLog.info("MiaodouKeyAgent", "on task done");
            // The result is cast to List and forwarded only while a listener is set.
            List result = (List) object;
            if (actionListener != null) {
                actionListener.onOpendoorGetSurpirsed(result);
            }
        }
    };


    private static void onOpenDoorComplete(boolean valid) {
        // Latency is openEndTime minus openStartTime. A value over 4000 ms is only logged, and a
        // value over 99999 ms is recorded as the fixed 666666 instead. For example, if
        // openStartTime was still 0, the difference is the whole epoch time, so the fixed value is
        // stored.
        Log.i("MiaodouKeyAgent", "on complete");
        MDLog.info("MiaodouKeyAgent", "open door done, time spend: " + (openEndTime - openStartTime));

        if (openEndTime - openStartTime > 4000) {
            MDLog.info("MiaodouKeyAgent", "Take too much time");
        }

        if (openEndTime - openStartTime > 99999) {
            MDLog.info("MiaodouKeyAgent", "Time error, done at " + openEndTime + " begin at " + openStartTime);
            saveOpenRecord(1, 666666, 0);
        } else {
            saveOpenRecord(1, openEndTime - openStartTime, 0);
        }

        // Cleared before the callback so the listener can start another open from onComplete.
        doorOpening = false;

        // The UART close is posted 500 ms later on shakeHandler rather than done inline.
        shakeHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                bluetoothManager.closeUart();
            }
        }, 500);

        actionListener.onComplete(MDAction.ACTION_OPEN_DOOR, mKey);
    }

    /**
     * Open door error callback
     *
     * @param step 要报告错误的类型
     * @param code 要报告的错误代码
     * @param key  相关的钥匙,可以为null
     */
    private static void onOpenDoorError(int step, int code, MDVirtualKey key) {

        // While preScanPending is set, the whole call is skipped. -2006 is only logged and leaves
        // the flow running. Any other code stamps openEndTime for the 5-second spacing and, except
        // for -2028, clears doorOpening and cancels the timeout. The listener gets both onError
        // overloads, and the record is saved only when a listener is set.
        Log.e("MiaodouKeyAgent", "onErrorAdapter " + code);
        if (preScanPending) {
            return;
        }

        if (code == -2006) {
            MDLog.info("MiaodouKeyAgent", "DEVICE_DISCONNECT");
            return;
        }

        openEndTime = System.currentTimeMillis();

        if (code != -2028) {
            doorOpening = false;
            timeoutHandler.removeCallbacks(timeoutRunnable);
        }
        // 执行失败回调函数,把错误信息反馈给使用sdk的客户
        if (actionListener != null) {
            actionListener.onError(step, code);
            actionListener.onError(step, code,key);
            saveOpenRecord(0, 0, code);
        }

        // The UART is closed on error unless the GATT is configured to be kept.
        if (!BluetoothConfig.isNotReCreateGatt() && bluetoothManager != null) {
            bluetoothManager.closeUart();
        }
    }

    private static Handler timeoutHandler = new Handler();

    private static Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Fires 8 s after scheduling. It pauses the UART and closes the connection, clears
            // scanning, then reports -2022, which also clears doorOpening.
            MDLog.info("MiaodouKeyAgent", "sdk open door time out");
            bluetoothManager.pauseUart();
            bluetoothManager.closeConnection();
            scanning = false;
            onOpenDoorError(MDAction.ACTION_OPEN_DOOR, -2022, mKey);
        }
    };

    public static void setDebugMode(int iMode) {
        MDLog.updateDebugByDate(iMode);
    }

    private static BluetoothListener bluetoothListener = new BluetoothListener() {
        @Override
        public void discovery(Object obj) {
            // Handling is by priority: a pending pre-scan stores the key, a pending lookup reports
            // it, a shake opens only an unexpired openNoPassword key, and anything else opens
            // directly. The direct branch neither checks expiry nor arms the timeout.
            if (obj instanceof MDVirtualKey) {

                MDVirtualKey device = (MDVirtualKey) obj;
                if (preScanPending) {
                    mPreScanKey = device;
                    scanning = false;
                    preScanPending = false;
                    lastScanTime = System.currentTimeMillis();
                    return;
                }

                if (findKeyPending) {
                    if (actionListener != null) {
                        actionListener.findAvaliableKey(device);
                    }
                    findKeyPending = false;
                    return;
                }

                if (shakeTriggered) {
                    if (DataUtils.isKeyExpired(device)) {
                        scanning = false;
                        onOpenDoorError(MDAction.ACTION_OPEN_DOOR, -3002, device);
                    } else if (device.openNoPassword) {
                        MDLog.info("MiaodouKeyAgent", "Shake shake discoveryed");
                        connectRetried = false;
                        scheduleOpenDoorTimeout();
                        startOpenDoorFlow(device, true);
                    } else {
                        scanning = false;
                        onOpenDoorError(MDAction.ACTION_OPEN_DOOR, -3002, device);
                    }
                } else {
                    MDLog.info("MiaodouKeyAgent", "on discovery and connect item");
                    connectRetried = false;
                    startOpenDoorFlow(device, true);
                }
            } else {

                // A result that is not a key reports -2009 only when a listener is set, and it
                // always clears scanning and the pending lookup.
                MDLog.error("MiaodouKeyAgent", "Discovery is not a instance of MDVirtualKey");
                if (actionListener != null) {
                    onOpenDoorError(MDAction.ACTION_OPEN_DOOR, -2009, null);
                }

                scanning = false;
                findKeyPending = false;
            }
        }

        @Override
        public void not_discovery() {

            // With a pending lookup the scan error -2009 is reported. With a listener and no
            // pre-scan, -2009 is reported while scanning and -2003 otherwise. The connection is
            // always closed and the scan flags are cleared.
            if (findKeyPending) {
                onOpenDoorError(MDAction.ACTION_SCAN_DEVICES, -2009, null);
                findKeyPending = false;
            } else if (actionListener != null && !preScanPending) {  //此处为开门失败

                if (scanning) {
                    onOpenDoorError(MDAction.ACTION_SCAN_DEVICES, -2009, null);
                } else {
                    onOpenDoorError(MDAction.ACTION_OPEN_DOOR, -2003, null);
                }
            } else if (!preScanPending) {
                Log.e("MiaodouKeyAgent", "Error: Is listener inited?");
            }

            bluetoothManager.closeConnection();
            scanning = false;
            preScanPending = false;
        }

        @Override
        public void connected() {

            // For types 4 and 6, TX notifications are enabled and sending waits for write_desdone.
            // Other types sleep the write delay on this callback thread and send at once.
            preScanPending = false;

            if (mKey != null && (mKey.type == 4 || mKey.type == 6)) {
                bluetoothManager.enableNrfTxNotification();
                MDLog.info("MiaodouKeyAgent", "Device connected and write begin");
            } else {
                CommonUtils.sleep(BluetoothConfig.getWriteDelay());
                MDLog.info("MiaodouKeyAgent", "Device connected and write begin");
                sendKeyData();
            }
        }

        @Override
        public void write_desdone() {
            // Second step of the BLE handshake: the key data is sent only once notifications are
            // enabled.
            Log.i("MiaodouKeyAgent", "BLE write des done");
            sendKeyData();
        }

        @Override
        public void write_message(byte[] bs) {
        }

        @Override
        public void read_message(byte[] data, int size) {
            // The hex log is cut to 160 characters, which is 80 bytes. openEndTime is stamped on
            // each fragment, so the latency runs up to the last fragment before parsing.
            if (null == data) {
                MDLog.error("MiaodouKeyAgent", "Data read error");
                return;
            }

            String result = CommonUtils.toHexString(data);
            if (result.length() > 160) {
                result = result.substring(0, 160);
            }
            MDLog.info("MiaodouKeyAgent", "Read message back" + result);
            openEndTime = System.currentTimeMillis();
            handleReadData(data, size);
        }

        @Override
        public void not_connected(int errcode) {
            // -2004 and -2015 get one retry. Flags and doorOpening are cleared and openEndTime is
            // stamped. -2004 retries after 100 ms, while -2015 uses spacing, so it waits the full
            // 5000 ms because openEndTime was just set. Any other code, or a second failure, is
            // reported unless a pre-scan is pending, the connection is closed and the scan flags
            // are cleared.
            MDLog.error("MiaodouKeyAgent", "Connect or write error,code:" + errcode + " had retry " + connectRetried);
            if (!connectRetried && (errcode == -2004
                    || errcode == -2015)) {
                connectRetried = true;
                scanning = false;
                preScanPending = false;
                doorOpening = false;
                openEndTime = System.currentTimeMillis();

                MDLog.info("MiaodouKeyAgent", "Retry connect!");
                if (errcode == -2004) {
                    startOpenDoorFlow(mKey, false);
                } else {
                    startOpenDoorFlow(mKey, true);
                }
                return;
            }

            if (!preScanPending) {
                onOpenDoorError(MDAction.ACTION_OPEN_DOOR, errcode, mKey);
            }

            // 切断蓝牙连接
            bluetoothManager.closeConnection();

            scanning = false;
            preScanPending = false;
        }

        @Override
        public void disconnected() {
            // A partial response is dropped so that the next connection starts parsing from empty;
            // doorOpening is left as it is.
            receivedBytes = null;

            if (BluetoothConfig.isNotReCreateGatt()) {
                bluetoothManager.closeUart();
            } else {
                bluetoothManager.disconnectUart();
            }

            scanning = false;
            if (null != actionListener) {
                actionListener.onDisconnect();
            }
        }
    };

    /**
     * Get promotion data for the current key
     *
     * @param userId
     * @param community
     * @param timeStamp
     */
    public static void getSurprise(String userId, String community, String timeStamp) {
        // Runs only while needSurprise is set, and results reach the listener through
        // surpriseCallback.
        if (needSurprise) {
            new AdvertisementTask(appContext, null, surpriseCallback).start(new String[]{userId, community, timeStamp});
        } else {
            MDLog.info("MiaodouKeyAgent", "Promotion not needed");
        }
    }

    private static void handleReadData(byte[] data, int datasize) {

        if (mKey != null) {
            switch (mKey.type) {
                case 0:
                case 3:
                    byte[] bs1 = DataUtils.subBytes(data, 0, datasize);
                    if (bs1 != null) {
                        receivedBytes = DataUtils.concat(receivedBytes, bs1);
                    }
                    if (receivedBytes != null && receivedBytes.length > 8) {
                        String header = new String(DataUtils.subBytes(receivedBytes, receivedBytes.length - 4, 4));
                        if (CommonUtils.isNotEmpty(header) && header.equals("95B4")) {
                            receivedBytes = DataUtils.subBytes(receivedBytes, 4, receivedBytes.length - 8);
                            handleParsedResult();
                        }
                    }
                    break;
                case 4:
                case 5:
                case 6:
                    // For types 4 to 6 the fragments are merged, but the result code is taken from
                    // the current fragment alone; "FF", "03" and "00" lead to parsing, and
                    // anything else reports -2007.
                    receivedBytes = CommandPacket.mergeResponse(receivedBytes, data);
                    MDLog.info("MiaodouKeyAgent", "Final parsing resbytes " + CommonUtils.toHexString(receivedBytes));
                    if (receivedBytes != null) {
                        String parsedResString = CommandPacket.extractResultCode(data);

                        MDLog.info("MiaodouKeyAgent", "Parsed tair" + parsedResString);
                        if (CommonUtils.isNotEmpty(parsedResString)
                                && (parsedResString.equals("FF")
                                || parsedResString.equals("03")
                                || parsedResString.equals("00"))) {
                            handleParsedResult();
                        } else {
                            MDLog.info("MiaodouKeyAgent", "Parsing failed");
                            onOpenDoorError(MDAction.ACTION_OPEN_DOOR, -2007, mKey);
                        }
                    } else {
                        onOpenDoorError(MDAction.ACTION_OPEN_DOOR, -2007, mKey);
                    }
                    break;
            }
        }
    }


    private static void saveOpenRecord(int type, long latency, int errorCode) {
        // 每条记录一个文件
        RecordStore recordStore = new RecordStore(appContext);
        String id = String.valueOf(System.currentTimeMillis());

        if (!recordStore.addRecord(id)) {

            MDLog.info("MiaodouKeyAgent", "Add Open door saved failed");
            return;
        }

        OpenDoorInfo info = OpenDoorInfo.createOpenDetailRecord(mKey, type, latency, errorCode);

        if (CommonUtils.isNetworkAvailable(appContext)) {
            MDLog.info("MiaodouKeyAgent", "Open door saved");
            String infoLog = " [ " + JsonHelper.toJson(info) + " ] ";
            new OpenLogTask(appContext, null).start(new String[]{infoLog, id});
        } else { // 无网络时先缓存到文件
            FileStore fileStore = new FileStore(appContext, id);
            fileStore.write(JsonHelper.toJson(info));
        }
    }

    private static void handleParsedResult() {
        // The timeout is cancelled first. Result "0" completes the open (only with a listener),
        // "2" reports -2003, "1" and unknown values report 0, an empty result reports -2007 and a
        // null key reports -3005. The buffer is cleared after parsing and scanning is cleared on
        // every path.
        timeoutHandler.removeCallbacks(timeoutRunnable);
        if (mKey != null) {
            String parseResult = MDKeyProtocol.getInstance().parseKeyResponse(receivedBytes, mKey);
            MDLog.info("MiaodouKeyAgent", "parsing status: " + parseResult);
            receivedBytes = null;
            if (CommonUtils.isNotEmpty(parseResult)) {
                if (parseResult.equals("0")) {
                    if (actionListener != null) {
                        onOpenDoorComplete(MDKeyProtocol.getInstance().isValid());
                    } else {
                        MDLog.error("MiaodouKeyAgent", "Error! is listener inited?");
                    }
                } else if (parseResult.equals("1")) {
                    onOpenDoorError(MDAction.ACTION_OPEN_DOOR, 0, mKey);
                } else if (parseResult.equals("2")) {
                    onOpenDoorError(MDAction.ACTION_OPEN_DOOR, -2003, mKey);
                } else { // maybe other errors unknown
                    onOpenDoorError(MDAction.ACTION_OPEN_DOOR, 0, mKey);
                }
            } else {
                // Report parsing error
                onOpenDoorError(MDAction.ACTION_OPEN_DOOR, -2007, mKey);
            }
        } else {
            Log.e("MiaodouKeyAgent", "Null key error");
            onOpenDoorError(MDAction.ACTION_OPEN_DOOR, -3005, mKey);
        }
        scanning = false;
    }

    private static SensorEventListener sensorListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            int sensorType = event.sensor.getType();
            float values[] = event.values;

            if (sensorType == Sensor.TYPE_ACCELEROMETER) {
                if ((Math.abs(values[0]) > shakeThreshold) || (Math.abs(values[1]) > shakeThreshold) || (Math.abs(values[2])) > shakeThreshold) {
                    if (doorOpening) {
                        showBusyToast();
                    } else {
                        if (TextUtils.isEmpty(appKey)) {
                            MDLog.error("MiaodouKeyAgent", "APP_KEY can not be empty");
                            onOpenDoorError(MDAction.ACTION_OPEN_DOOR, -1000, mKey);
                            return;
                        }

                        shakeHandler.sendEmptyMessage(1);
                    }
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int arg1) {
        }
    };

    /**
     * Set threshold of shake shake event across the values
     *
     * @param threshold 3 axises has a default threshold
     */
    public static void setSensorThreshold(int threshold) {
        // The comparison is against whole numbers, and a lower value makes shakes easier to
        // trigger.
        shakeThreshold = threshold;
    }

    private static Handler shakeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 1 needs keyList and cancels a pending pre-scan. It scans only when no scan
            // is running, the list is not empty, Bluetooth is on and shakes are enabled; it then
            // vibrates for 500 ms, and discovery takes the shake branch. Otherwise, with no scan
            // running and shakes enabled, it reports -2013; shakes during a scan are ignored
            // silently.
            super.handleMessage(msg);

            if (msg.what == 1) {

                if (keyList == null) {
                    MDLog.error("MiaodouKeyAgent", "key list is null");
                    return;
                }

                if (preScanPending) {
                    preScanPending = false;
                }

                MDLog.info("MiaodouKeyAgent", "shake shake in");
                if (!scanning && keyList != null && keyList.size() > 0 && bluetoothManager.isBluetoothEnabled()
                        && sensorEnabled) {
                    scanning = true;
                    shakeTriggered = true;
                    vibrator.vibrate(500);
                    bluetoothManager.scanDevices();
                    if (actionListener != null) {
                        actionListener.scaningDevices();
                    }
                } else {

                    MDLog.info("MiaodouKeyAgent", "shake shake ingroned isScaning ? " + scanning + " ");
                    if (!scanning && sensorEnabled) { // 未开始扫描蓝牙设备或者已经完成开门操作，回调接口
                        onOpenDoorError(MDAction.ACTION_OPEN_DOOR, -2013, null);
                    }
                }
            }
        }
    };

    /**
     * Marks that the network-time window has ended, either by the fetch finishing or by
     * TimeoutTask.
     */
    private static boolean timeFetched = false;
    /**
     * Becomes "001000" only after a server Date header is read, and "000000" otherwise.
     */
    private static String overTimeStatus  = "000000";   // 网络时间状态 001000 表示已取得网络时间
    /**
     * Starts as the local clock in getCurrentTime and is replaced by the server date when the
     * fetch succeeds.
     */
    private static long currentTime = 0L;

    /**
     * 获取当前用户时间
     *
     * @return 毫秒,需要转换
     */
    public static long get_CurrentTime() {
        // Milliseconds since the epoch; it is the local clock until a fetch succeeds.
        return currentTime;
    }

    /**
     * 返回用户时间状态
     *
     * @return 状态字符串 001000 表示已取得网络时间,否则为000000
     */
    public static String get_isOverTime() {
        return overTimeStatus;

    }

    /**
     * 获取当前用户时间
     */
    public static  void  getCurrentTime(){
        // Resets the time and status, then starts the fetch thread and returns at once, so the
        // values can change while the connection is being made.
        timeFetched = false;
        overTimeStatus = "000000";
        currentTime = System.currentTimeMillis();
        new NetworkTimeThread().start();
    }

    private static class NetworkTimeThread extends Thread {
        @Override
        public void run() {
            super.run();
            fetchNetworkTime();
        }
    }

    private static void fetchNetworkTime() {
        // Sends a GET with a 300 ms connect timeout and no read timeout set. On 200, getDate,
        // which is 0 when the header is absent, becomes currentTime and the status becomes
        // "001000". Any exception sets "000000", and every path disconnects and marks the fetch as
        // done.
        HttpURLConnection conn = null;
        try {

            // The page is used only for the Date header of its response; the body is never read.
            URL url = new URL("https://www.baidu.com/index.html");
            MDLog.info("MiaodouKeyAgent", "openConnection: ");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(300);
            conn.connect();

            if (HttpURLConnection.HTTP_OK == conn.getResponseCode()) {
                MDLog.info("MiaodouKeyAgent", "200 == conn.getResponseCode: ");
                currentTime = conn.getDate();
                overTimeStatus = "001000";
            }

        } catch (Exception e) {

            MDLog.info("MiaodouKeyAgent", "Exception: ");
            overTimeStatus  = "000000";
            timeFetched = true;
            return;

        } finally {

            if (null != conn) {
                conn.disconnect();
            }

            if (timeFetched) {
                return;
            } else {
                timeFetched = true;
                return;
            }

        }

    }

    /**
     * 定时任务
     */
    private static Timer timeoutTimer = null;
    private static TimeoutTask timeoutTask = null;

    /**
     * 定时任务超时后执行
     */
    static class TimeoutTask extends TimerTask {
        @Override
        public void run() {

            // If the fetch has not finished when the timer fires, the status is forced to "000000"
            // and the window is marked as ended; the fetch thread itself keeps running.
            if (timeFetched) {
                return;
            } else {
                overTimeStatus  = "000000";
                timeFetched = true;
            }

        }
    }

    /**
     * 重设定时任务
     */
    public static void reScheduleTimer() {

        // The previous task and timer are cancelled and purged so an earlier attempt's task cannot
        // end the new fetch window. A new daemon Timer, which does not keep the process alive,
        // then fires once after 500 ms.
        if (null != timeoutTask) {
            timeoutTask.cancel();
            timeoutTask = null;
        }
        if (null != timeoutTimer) {
            timeoutTimer.cancel();
            timeoutTimer.purge();
            timeoutTimer = null;
        }

        final Timer timer = new Timer("GETCURRENTTIME", true);
        final TimeoutTask task = new TimeoutTask();
        timer.schedule(task, 500L);
        timeoutTask = task;
        timeoutTimer = timer;
    }

}
