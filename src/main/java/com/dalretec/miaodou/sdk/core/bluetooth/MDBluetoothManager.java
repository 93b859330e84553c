/*
 * Process-wide entry point for the SDK's Bluetooth work: it binds NRFUartService and
 * CSRUartService, registers a BluetoothStateReceiver, and funnels every event through one
 * BluetoothHandler to a static BluetoothListener. initBluetooth must run first, because it creates
 * the handler, scan helper and connection that later calls use; registerStateReceiver before it
 * would give the receiver a null handler. Open-door requests enter OpenDoorQueue through
 * connectDevice. When the handler gets MESSAGE_IO_FINISHED, it stamps the pair's last record and
 * broadcasts IO_FINISHED_MSG, which the receiver turns back into a queue acknowledge. Service
 * references exist only while bound; writeNrf, writeCsr and sendPending assume the matching
 * service is already bound.
 */
package com.dalretec.miaodou.sdk.core.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.dalretec.miaodou.sdk.MiaodouKeyAgent;
import com.dalretec.miaodou.sdk.common.util.CommonUtils;
import com.dalretec.miaodou.sdk.common.util.MDLog;
import com.dalretec.miaodou.sdk.common.util.SdkConfig;
import com.dalretec.miaodou.sdk.core.bluetooth.command.OpenDoorPair;
import com.dalretec.miaodou.sdk.core.bluetooth.command.OpenDoorQueue;
import com.dalretec.miaodou.sdk.core.bluetooth.command.OpenDoorRecord;
import com.dalretec.miaodou.sdk.core.bluetooth.command.result.BluetoothResult;
import com.dalretec.miaodou.sdk.core.model.MDVirtualKey;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MDBluetoothManager {
    private static final String TAG = "MDBluetoothManager";

    /**
     * Created lazily without synchronisation; the context passed on the first getInstance call is
     * kept, and contexts passed later are ignored.
     */
    private static MDBluetoothManager instance;
    private BluetoothScan bluetoothScan;
    private BluetoothConnection connection;
    private BluetoothStateReceiver stateReceiver;

    /**
     * Used for binding the services, registering the receiver and sending the IO_FINISHED_MSG
     * broadcast.
     */
    private Context context;

    private MDBluetoothManager(Context context) {
        this.context = context;
    }

    /**
     * Returns null until initBluetooth has run.
     */
    public BluetoothConnection getConnection() {
        return connection;
    }

    public static MDBluetoothManager getInstance(Context context) {
        if (instance == null) {
            instance = new MDBluetoothManager(context);
        }
        return instance;
    }

    /**
     * Static so the static BluetoothHandler can reach it; setting a new listener redirects all
     * later events, and with none set events are dropped (some of them with a log line).
     */
    private static BluetoothListener listener;
    public void setListener(BluetoothListener listener) {
        MDBluetoothManager.listener = listener;
    }
    /**
     * One handler is shared by the scan helper, the BluetoothConnection and the state receiver, so
     * all their results arrive in a single switch.
     */
    private BluetoothHandler handler;

    /**
     * Sets mBLE_Supported only to true, never back to false. The services are bound only when the
     * feature is present, which unbindServices mirrors.
     */
    public void initBluetooth() {
        MDLog.info(TAG, "initBluetooth");

        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            MiaodouKeyAgent.mBLE_Supported = true;
        }

        bluetoothScan = BluetoothScan.getInstance(context);

        // The no-argument Handler constructor attaches to the calling thread's Looper, so
        // initBluetooth has to run on a thread that has one.
        handler = new BluetoothHandler(this);
        connection = new BluetoothConnection(context, handler);

        MDLog.info(TAG, "Is ble supported "+ MiaodouKeyAgent.mBLE_Supported);
        if (MiaodouKeyAgent.mBLE_Supported) {

            MDLog.info(TAG, "mBLE_enable init begin");
            // Binding is asynchronous: nrfService and csrService stay null until
            // onServiceConnected, and connect calls made before then report -2023.
            bindNrfService();
            bindCsrService();
        }
    }

    public boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A null adapter means the device has no Bluetooth at all; both cases read as disabled.
        if (adapter == null || !adapter.isEnabled()) {
            return false;
        }
        return true;
    }



    private void bindNrfService() {

        MDLog.info(TAG, "NRF init begin");

        Intent intent = new Intent(context, NRFUartService.class);
        // BIND_AUTO_CREATE starts the service if it is not already running.
        context.bindService(intent, nrfConnection, Context.BIND_AUTO_CREATE);
    }

    private void bindCsrService() {

        Intent intent = new Intent(context, CSRUartService.class);
        context.bindService(intent, csrConnection, Context.BIND_AUTO_CREATE);
    }


    /**
     * Each call registers a fresh receiver and replaces the field, so only the most recent
     * receiver is removed by unregisterStateReceiver.
     */
    public void registerStateReceiver() {
        stateReceiver = new BluetoothStateReceiver(handler);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 the receiver is registered as not exported, so only this app's own
            // broadcasts and system broadcasts reach it.
            context.registerReceiver(stateReceiver, buildIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(stateReceiver, buildIntentFilter());
        }
    }

    public void unregisterStateReceiver() {
        // Unregistering a receiver that is not registered throws; the exception is only printed,
        // and the field is not cleared.
        try {
            if (stateReceiver != null) {
                context.unregisterReceiver(stateReceiver);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Every action tested in BluetoothStateReceiver.onReceive must be listed here, or that branch
     * never fires.
     */
    private IntentFilter buildIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(SdkConfig.getPrefix() + ".md.NRF.ACTION_GATT_CONNECTED");
        // Logs the fully prefixed action, which shows the prefix actually in effect.
        MDLog.info(TAG, SdkConfig.getPrefix() + ".md.NRF.ACTION_GATT_CONNECTED");
        intentFilter.addAction(SdkConfig.getPrefix() + ".md.NRF.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction(SdkConfig.getPrefix() + ".md.NRF.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction(SdkConfig.getPrefix() + ".md.NRF.ACTION_GATT_BINDING");
        intentFilter.addAction(SdkConfig.getPrefix() + ".md.NRF.ACTION_DATA_AVAILABLE");
        intentFilter.addAction(SdkConfig.getPrefix() + ".md.NRF.DEVICE_DOES_NOT_SUPPORT_UART");
        intentFilter.addAction(SdkConfig.getPrefix() + ".md.NRF.GATT_SERVICE_ERROR");
        intentFilter.addAction(SdkConfig.getPrefix() + ".md.NRF.ACTION_GATT_CONNECTED_FAILED");
        intentFilter.addAction(SdkConfig.getPrefix() + ".md.NRF.ACTION_WRITE_DATA_FAILED");
        intentFilter.addAction(SdkConfig.getPrefix() + ".md.NRF.ACTION_WRITE_DES_DONE");

        intentFilter.addAction("com.hm.csrUART.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.hm.csrUART.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.hm.csrUART.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.hm.csrUART.ACTION_DATA_AVAILABLE");

        intentFilter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");

        intentFilter.addAction(BluetoothStateReceiver.IO_FINISHED_MSG);
        intentFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");


        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);

        return intentFilter;
    }

    public void closeConnection() {
        if (connection != null) {
            connection.close();
        }
    }

    public void disconnectUart() {
        if (nrfService != null) {
            nrfService.disconnect();
        }
        if (csrService != null) {
            csrService.disconnect();
        }
    }

    public void pauseUart() {
        // NRF is reset while CSR is fully disconnected, so the two services are left in different
        // states.
        if (nrfService != null) {
            nrfService.reset();
        }
        if (csrService != null) {
            csrService.disconnect();
        }
    }
    
    public void unbindServices() {
        // Guarded by the same flag that initBluetooth used to bind, since unbinding a connection
        // that was never bound throws.
        if (MiaodouKeyAgent.mBLE_Supported) {
            context.unbindService(nrfConnection);
            if (nrfService != null) {
                nrfService.stopSelf();
                // Nulling the references after stopSelf turns the null-checked wrappers into
                // no-ops.
                nrfService = null;
            }
            context.unbindService(csrConnection);
            if (csrService != null) {
                csrService.stopSelf();
                csrService = null;
            }
        }
    }
    public void enableNrfTxNotification() {
        if (nrfService != null) {
            nrfService.enableTxNotification();
        }
    }

    public void scanDevices() {
        // Results come back on the handler as TYPE_SCAN_FINISH or TYPE_SCAN_FINISH_NULL, which
        // become listener.discovery or listener.not_discovery.
        bluetoothScan.doDiscovery(handler);
    }

    public void bindKey(MDVirtualKey key) {
        bluetoothScan.doDiscovery(handler, key);
    }

    /**
     * The most recent target handed to connectDevice.
     */
    String deviceAddress = null;
    MDVirtualKey virtualKey = null;

    public void connectDevice(String address, MDVirtualKey key)
        throws IOException {
        this.deviceAddress = address;
        this.virtualKey = key;

        OpenDoorPair pair = new OpenDoorPair(address,
                key);
        // The record is added before the arguments are checked, so it exists even when the pair is
        // not queued. The pair's records are read back through getLastRecord in the
        // MESSAGE_IO_FINISHED case.
        pair.addRecord();
        // For example, a null key or an empty address logs a warning only: nothing is queued and
        // no listener callback fires.
        if (key != null && CommonUtils.isNotEmpty(address)) {
            OpenDoorQueue.getInstance().enqueue(pair);
        } else {
            Log.w(TAG, "No key matched the given device!");
        }
    }
    
    public void connectNrf(String address) {
        MDLog.info(TAG,"NRF connect begin " + address);
        // Outcomes of the connect arrive later as receiver broadcasts; only the immediate refusal
        // is reported here.
        if (nrfService != null && CommonUtils.isNotEmpty(address)) {
            MDLog.info(TAG,"NRF service.connect");
            nrfService.connect(address);
        } else {
            if (listener != null) {
                // The same code covers both an unbound service and an empty address.
                listener.not_connected(-2023);
            }
            MDLog.info(TAG,"Did NRF Service had  being added to manifest? ");
        }
    }

    public void closeUart() {
        if (null != nrfService)
            nrfService.close();
        if(null != csrService)
            csrService.close();
    }

    public void connectCsr(String address) {
        if (csrService != null && CommonUtils.isNotEmpty(address)) {
            MDLog.info(TAG,"connectcsr");
            csrService.connect(address);
        } else {
            if (listener != null) {
                listener.not_connected(-2023);
            }
            Log.e(TAG, "Did csrService had being added to manifest?");
        }
    }

    public void writeMessage(byte[] data) throws IOException {
        // Requires initBluetooth, since connection is null before it.
        connection.write(data);
    }

    /**
     * A buffer of outgoing chunks: queueData appends, sendPending hands the whole list to NRF, and
     * clearPending empties it. The field is never reassigned, so it is never null.
     */
    private List<byte[]> pendingData = new ArrayList<>();
    public void sendPending() {
        // Passes the list object itself, in queue order, and needs nrfService to be bound.
        nrfService.sendData(pendingData);
    }

    public void writeNrf(byte[] data) {
        nrfService.writeRxCharacteristic(data);
    }

    public void clearPending() {
        if (pendingData != null) {
            pendingData.clear();
        }
    }

    public void queueData(byte[] data) {
        pendingData.add(data);
    }

    public void writeCsr(byte[] data) {
        csrService.write(data);
    }
    
    private NRFUartService nrfService;
    private CSRUartService csrService;
    
    /**
     * ServiceConnection callbacks arrive on the main thread.
     */
    protected ServiceConnection nrfConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            MDLog.info(TAG, "NFR connection call back, service init");
            // The LocalBinder cast only works because the service runs in the same process.
            nrfService = ((NRFUartService.LocalBinder) rawBinder).getService();
            if (!nrfService.initialize()) {
                nrfService = null; // connectNrf then reports -2023
            }
        }

        // Called when the bound service is lost unexpectedly, not on unbindService.
        public void onServiceDisconnected(ComponentName classname) {
            nrfService = null;
        }
    };
    
    protected ServiceConnection csrConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            csrService = ((CSRUartService.LocalBinder) binder).getService();

            if (!csrService.initialize()) {
                csrService = null; // connectCsr then reports -2023
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            csrService = null;
        }
    };

    /**
     * Static with an explicit manager reference. It handles two families of codes, from
     * BluetoothConnection/BluetoothScan and from BluetoothLeBroadcastReceiver; the switch only
     * compiles while all of these constants are distinct.
     */
    public static class BluetoothHandler extends Handler {
        MDBluetoothManager mdManager;
        public BluetoothHandler(MDBluetoothManager md) {
            mdManager = md;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case BluetoothConnection.MESSAGE_STATE_CHANGE:
                    // For state changes, arg1 carries the BluetoothConnection state.
                    switch (msg.arg1) {
                        case BluetoothConnection.STATE_NOT_CONNECTED:
                            if(listener != null){
                                MDLog.info(TAG, "STATE_NOT_CONNECTED");
                                // Uses the same code as a failed GATT connect
                                // (WHAT_CONNECT_FAILED).
                                listener.not_connected(-2004);
                            }
                            break;
                        case BluetoothConnection.STATE_CONNECTED:
                            if(listener != null){
                                try {
                                    listener.connected();
                                } catch (IOException e) {
                                    // An IOException thrown by the listener's own connected() is
                                    // reported back to it as not_connected(0).
                                    listener.not_connected(0);
                                }
                            }
                            break;
                        case BluetoothConnection.STATE_DISCONNECTED:
                            if(listener != null){
                                listener.disconnected();
                            }
                            break;
                    }
                    break;
                case BluetoothConnection.MESSAGE_READ:
                    if(listener != null){
                        try {
                            listener.read_message((byte[]) msg.obj, msg.arg1);
                        } catch (IOException e) {
                            // On the BluetoothConnection path a reader failure becomes -2017,
                            // whereas the LE path below reports disconnected() instead.
                            listener.not_connected(-2017);
                        }
                    }
                    break;
                case BluetoothScan.TYPE_SCAN_FINISH:
                    if(listener != null){
                        listener.discovery(msg.obj);
                    }
                    break;
                case BluetoothScan.TYPE_SCAN_FINISH_NULL:
                    if(listener != null){
                        listener.not_discovery();
                    }
                    break;
                case BluetoothLeBroadcastReceiver.WHAT_READMESSAGE:
                    if(listener != null){
                        try {
                            // obj may be null with arg1 0 when the broadcast carried no payload.
                            listener.read_message((byte[]) msg.obj, msg.arg1);
                        } catch (IOException e) {
                            listener.disconnected();
                        }
                    }
                    break;
                case BluetoothLeBroadcastReceiver.WHAT_DISCOVERED:
                    if(listener != null){
                        try {
                            // On the LE path, service discovery is what counts as connected.
                            listener.connected();
                        } catch (IOException e) {
                            listener.not_connected(0);
                        }
                    }
                    break;
                case BluetoothLeBroadcastReceiver.WHAT_DISCONNECTED:
                    if(listener != null){
                        MDLog.info(TAG, "Listener.disconnected");
                        listener.disconnected();
                    } else {
                        MDLog.error(TAG, "No listener");
                    }
                    break;
                case BluetoothLeBroadcastReceiver.WHAT_GATT_NOTFOUND:
                    if(listener != null){
                        MDLog.info(TAG, "Not connected because service not found!");
                        // Sent for the service-error broadcast.
                        listener.not_connected(-2015);
                    } else {
                        MDLog.error(TAG, "No listener");
                    }
                    break;
                case BluetoothLeBroadcastReceiver.WHAT_CONNECT_FAILED:
                    if(listener != null){
                        MDLog.info(TAG, "Connect failed!");
                        listener.not_connected(-2004);
                    } else {
                        MDLog.error(TAG, "No listener");
                    }
                    break;
                case BluetoothLeBroadcastReceiver.WHAT_WRITE_FAILED:
                    if(listener != null){
                        MDLog.info(TAG, "Write failed!");
                        // Reached both for a failed write and for the GATT binding broadcast.
                        listener.not_connected(-2027);
                    } else {
                        MDLog.error(TAG, "No listener");
                    }
                    break;
                case BluetoothLeBroadcastReceiver.WHAT_WRITE_DES_DONE:
                    if(listener != null){
                        listener.write_desdone();
                    }
                    break;
                case BluetoothConnection.MESSAGE_IO_FINISHED:
                    // Completes the current open-door record, then tells the queue to move on
                    BluetoothResult obj = (BluetoothResult) msg.obj;
                    try {
                        // A non-CONNECTED result is only logged; the record is still stamped and
                        // the queue still advanced.
                        if (obj.errCode != BluetoothResult.CONNECTED) {
                            MDLog.info(TAG, "BT error:"+obj .errCode);
                        }
                        try {
                            // If the pair or its last record is null, the exception is caught
                            // below and the record stays unstamped.
                            obj.getPair().getLastRecord().setDevice(obj.getDevice());
                            OpenDoorRecord lastRecord = obj.getPair().getLastRecord();
                            if (lastRecord != null) {
                                // Converts nanoseconds to whole milliseconds, truncating: a start
                                // of 1,000,000,000 ns and a current time of 1,250,999,999 ns give
                                // 250, stored as "250".
                                long duration =
                                        TimeUnit.MILLISECONDS.convert(System.nanoTime() - lastRecord.getStartNanos(), TimeUnit.NANOSECONDS);
                                lastRecord.setExtra(duration + "");

                            }
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    } finally {
                        // Runs in finally so the queue is acknowledged even when stamping fails;
                        // otherwise the next queued pair would never start.
                        mdManager.broadcast(obj.getDevice(), BluetoothStateReceiver.IO_FINISHED_MSG, msg.arg1);
                    }
                    break;
            }
        }
    }

    /**
     * An implicit broadcast. BluetoothStateReceiver matches only its action and reads neither the
     * "MSG" device key nor the "NUM" count.
     */
    private void broadcast(String pDeviceKey, String action, int count) {
        Intent intent = new Intent(action);
        intent.putExtra("MSG", pDeviceKey);
        intent.putExtra("NUM", count);
        context.sendBroadcast(intent);
    }
}
