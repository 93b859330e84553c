/*
 * Bound service that connects to a BLE module over GATT and enables notifications on one serial
 * characteristic. It reports each step as a broadcast with the unprefixed action names above:
 * connected, services discovered, data available and disconnected. A client binds, calls
 * initialize() to get the adapter, then connect(address). write() only works once discovery has
 * found the serial characteristic. No once-flags are kept, so every callback becomes a broadcast,
 * and incoming bytes are forwarded unchanged in EXTRA_DATA.
 */
package com.dalretec.miaodou.sdk.core.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.dalretec.miaodou.sdk.common.util.MDLog;

import java.util.UUID;

/**
 * CSR BLE串口模块的服务, 与NRFUartService并列, 广播BluetoothStateReceiver处理的com.hm.csrUART.*动作
 */
public class CSRUartService extends Service {
    private static final String TAG = "CSRUartService";

    public static final String ACTION_GATT_CONNECTED = "com.hm.csrUART.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.hm.csrUART.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.hm.csrUART.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = "com.hm.csrUART.ACTION_DATA_AVAILABLE";
    public static final String EXTRA_DATA = "com.hm.csrUART.EXTRA_DATA";

    /**
     * One serial characteristic under this service carries both the writes and the notifications.
     */
    public static final UUID SERIAL_SERVICE_UUID = UUID.fromString("0000FFE0-0000-1000-8000-00805F9B34FB");
    public static final UUID SERIAL_CHAR_UUID = UUID.fromString("0000FFE1-0000-1000-8000-00805F9B34FB");

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt bluetoothGatt;

    public class LocalBinder extends Binder {
        public CSRUartService getService() {
            return CSRUartService.this;
        }
    }

    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Discovery starts only after a successful connect. A connected state with a failing
            // status matches neither branch, so nothing is broadcast for it.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                sendBroadcast(new Intent(ACTION_GATT_CONNECTED));
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The disconnect is broadcast whatever the status. The gatt stays open here until
                // close() or the next connect() releases it.
                sendBroadcast(new Intent(ACTION_GATT_DISCONNECTED));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // The lookup uses the bluetoothGatt field, not the gatt parameter, so after close() it
            // finds nothing and only logs an error.
            BluetoothGattCharacteristic serial = getSerialCharacteristic();
            if (status == BluetoothGatt.GATT_SUCCESS && serial != null) {
                // Notifications are enabled before SERVICES_DISCOVERED is sent, so a listener can
                // write as soon as it hears that broadcast.
                gatt.setCharacteristicNotification(serial, true);
                sendBroadcast(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
            } else {
                MDLog.error(TAG, "Serial service not found: " + status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Intent intent = new Intent(ACTION_DATA_AVAILABLE);
            // The notified bytes pass through as they are, with no framing or splitting.
            intent.putExtra(EXTRA_DATA, characteristic.getValue());
            sendBroadcast(intent);
        }
    };

    public boolean initialize() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // A null manager gives a null adapter, and initialize() returns false; connect() then
        // refuses every address.
        bluetoothAdapter = manager == null ? null : manager.getAdapter();
        return bluetoothAdapter != null;
    }

    public boolean connect(String address) {
        if (bluetoothAdapter == null || address == null) {
            return false;
        }
        // Any previous gatt is closed first, so at most one is open. Each attempt connects
        // directly, with autoConnect false.
        close();
        bluetoothGatt = bluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, gattCallback);
        return bluetoothGatt != null;
    }

    private BluetoothGattCharacteristic getSerialCharacteristic() {
        if (bluetoothGatt == null) {
            return null;
        }
        BluetoothGattService service = bluetoothGatt.getService(SERIAL_SERVICE_UUID);
        return service == null ? null : service.getCharacteristic(SERIAL_CHAR_UUID);
    }

    public void write(byte[] data) {
        BluetoothGattCharacteristic serial = getSerialCharacteristic();
        // Without the characteristic, for example before discovery has finished, the data is
        // dropped and only logged.
        if (serial == null) {
            MDLog.error(TAG, "Write without serial characteristic");
            return;
        }
        serial.setValue(data);
        bluetoothGatt.writeCharacteristic(serial);
    }

    /**
     * This keeps the gatt object, and the disconnect callback does not close it, so close() or the
     * next connect() must release it.
     */
    public void disconnect() {
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
        }
    }

    /**
     * 关闭GATT, 下一次connect重新开始
     */
    public void close() {
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
    }
}
