/*
 * Stand-in for a door lock, a device that can't be had here. It lives on Robolectric's Bluetooth
 * shadows: the BLE lock on BluetoothGatt (a GATT connection interceptor, the connection's
 * callbacks, discoverable services), the classic lock on BluetoothSocket (its input feeder and
 * output sink). It holds its key's server_ssid and opens for a request that decrypts, under
 * DataUtils.unscrambleKey(server_ssid), to a packet that starts with B8C1; it answers '0'
 * (opened) or '2' (refused) followed by 15 zero bytes. While the phone scans, it is found: by
 * classic discovery as an ACTION_FOUND broadcast with its BluetoothDevice, by an LE scan through
 * the scan's callback. A lock can be set to hang up halfway through its classic answer, or (BLE)
 * to have its connection's stack refuse each characteristic write, as while another GATT
 * operation is pending.
 */
package com.dalretec.miaodou.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.dalretec.miaodou.sdk.common.util.AesCrypto;
import com.dalretec.miaodou.sdk.common.util.DataUtils;
import com.dalretec.miaodou.sdk.core.bluetooth.NRFUartService;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

public class LockStandIn {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final String serverSsid;
    private final BluetoothDevice device;
    private final Handler main = new Handler(Looper.getMainLooper());
    /** Requests that the lock has checked, opened or not. */
    public volatile int requests;
    /** Classic: the lock sends only the first 10 bytes of its answer, then hangs up. */
    public volatile boolean hangsUpMidReply;
    /** BLE: the stack refuses every characteristic write on the lock's next connection. */
    public volatile boolean refusesWrites;

    private LockStandIn(String mac, String serverSsid) {
        this.serverSsid = serverSsid;
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        main.post(this::advertise);
    }

    private boolean foundInDiscovery;

    // Every 200 ms of the looper's clock, as a lock advertises.
    private void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter.isDiscovering() && !foundInDiscovery) {
            // This broadcast carries only EXTRA_DEVICE, unlike the system's ACTION_FOUND, which
            // always also carries EXTRA_CLASS.
            HostApp.app().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }
        foundInDiscovery = adapter.isDiscovering();
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
            // Every LE scan callback gets a fixed RSSI of -60 and an empty scan record, unlike a
            // real scan, whose record holds the device's advertisement bytes.
            callback.onLeScan(device, -60, new byte[0]);
        }
        main.postDelayed(this::advertise, 200);
    }

    /** A BLE lock (type 4 keys) at mac, "AA:BB:CC:DD:EE:FF". */
    public static LockStandIn ble(String mac, String serverSsid) {
        LockStandIn lock = new LockStandIn(mac, serverSsid);
        shadowOf(lock.device).setGattConnectionInterceptor(lock::acceptGatt);
        return lock;
    }

    /** A classic lock (type 3 keys) at mac, served on its own thread. */
    public static LockStandIn classic(String mac, String serverSsid) {
        LockStandIn lock = new LockStandIn(mac, serverSsid);
        Thread thread = new Thread(lock::serveRfcomm, "LockStandIn " + mac);
        thread.setDaemon(true);
        thread.start();
        return lock;
    }

    /** The 16-byte status block: '0' if the packet is for this lock, else '2'. */
    byte[] answer(byte[] request) {
        requests++;
        boolean opens = false;
        try {
            byte[] plain = AesCrypto.decrypt(DataUtils.unscrambleKey(serverSsid), request);
            opens = new String(plain, "ISO-8859-1").startsWith("B8C1");
        } catch (Exception e) {
            opens = false;
        }
        byte[] status = new byte[16];
        status[0] = (byte) (opens ? '0' : '2');
        return status;
    }

    // BLE: the UART service that NRFUartService names; chunks "DA" + 16 bytes + index, "FF" last.
    private void acceptGatt(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        BluetoothGattService uart = new BluetoothGattService(NRFUartService.UART_SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(NRFUartService.UART_TX_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        tx.addDescriptor(new BluetoothGattDescriptor(NRFUartService.CLIENT_CONFIG_UUID,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(NRFUartService.UART_RX_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        uart.addCharacteristic(tx);
        uart.addCharacteristic(rx);
        shadow.addDiscoverableService(uart);
        shadow.allowCharacteristicNotification(tx);
        if (refusesWrites) {
            shadow.setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        }

        BluetoothGattCallback sdk = shadow.getGattCallback();
        ByteArrayOutputStream blocks = new ByteArrayOutputStream();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                sdk.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                sdk.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                sdk.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] chunk = c.getValue();
                blocks.write(chunk, 2, 16);
                if (new String(chunk, 18, 2).equals("FF")) {
                    byte[] reply = DataUtils.concatAll("DA".getBytes(), answer(blocks.toByteArray()), "FF".getBytes());
                    blocks.reset();
                    main.post(() -> {
                        tx.setValue(reply);
                        sdk.onCharacteristicChanged(g, tx);
                    });
                }
                // as a device does, the acknowledgement comes after the write call has returned
                main.post(() -> sdk.onCharacteristicWrite(g, c, status));
            }
        });
        // connectGatt has not returned yet: the lock answers the connection once it has.
        main.post(() -> shadow.notifyConnection(device.getAddress()));
    }

    // Classic: frame A8D3 + request + 95B4 in, A8D3 + status block + 95B4 out, then it hangs up.
    private void serveRfcomm() {
        try {
            while (true) {
                BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                ShadowBluetoothSocket shadow = Shadow.extract(socket);
                InputStream in = shadow.getOutputStreamSink();
                ByteArrayOutputStream frame = new ByteArrayOutputStream();
                while (!frame.toString("ISO-8859-1").endsWith("95B4")) {
                    int b = in.read();
                    if (b < 0) {
                        throw new IOException("closed");
                    }
                    frame.write(b);
                }
                byte[] bytes = frame.toByteArray();
                byte[] status = answer(Arrays.copyOfRange(bytes, 4, bytes.length - 4));
                OutputStream out = shadow.getInputStreamFeeder();
                byte[] reply = DataUtils.concatAll("A8D3".getBytes(), status, "95B4".getBytes());
                out.write(hangsUpMidReply ? Arrays.copyOf(reply, 10) : reply);
                out.close();
                ShadowBluetoothDevice.reset();
            }
        } catch (IOException e) {
            // the lock is gone
        }
    }
}
