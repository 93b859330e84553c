/*
 * Opens an RFCOMM link to a device by address using the Serial Port Profile UUID. Every outcome
 * goes to the handler as a message: state changes, each chunk read, and a final
 * MESSAGE_IO_FINISHED that carries a BluetoothResult. openDoor blocks its thread until the link
 * ends. write() and close() act on the socket that openDoor stored, and readUntilClosed clears
 * that socket when reading stops.
 */
package com.dalretec.miaodou.sdk.core.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

import com.dalretec.miaodou.sdk.common.util.MDLog;
import com.dalretec.miaodou.sdk.core.bluetooth.command.OpenDoorPair;
import com.dalretec.miaodou.sdk.core.bluetooth.command.result.BluetoothResult;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * 经典蓝牙(RFCOMM)连接, 用于type 3的钥匙。
 * openDoor在开门队列的线程上执行: 连接, 读取直到连接结束, 然后通知队列处理下一个。
 */
public class BluetoothConnection {
    private static final String TAG = "BluetoothConnection";
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_IO_FINISHED = 9999999;
    public static final int STATE_CONNECTED = 3;
    public static final int STATE_NOT_CONNECTED = 4;
    public static final int STATE_DISCONNECTED = 5;

    private Handler handler;
    private volatile BluetoothSocket socket;

    public BluetoothConnection(Context context, Handler handler) {
        this.handler = handler;
    }

    public void openDoor(String address, OpenDoorPair pair) {
        // This keeps its initial value unless connect() succeeds, so the final BluetoothResult
        // carries it for any failure.
        int result = -2004;
        BluetoothSocket current = null;
        try {
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
            current = device.createRfcommSocketToServiceRecord(SPP_UUID);
            current.connect();
            // The socket is published only after connect() returns, so write() never sees a socket
            // that has not finished connecting.
            socket = current;
            result = BluetoothResult.CONNECTED;
            // The state goes in arg1; for example, what is MESSAGE_STATE_CHANGE 1 and arg1 is
            // STATE_CONNECTED 3.
            handler.obtainMessage(MESSAGE_STATE_CHANGE, STATE_CONNECTED, -1).sendToTarget();
        } catch (Exception e) {
            MDLog.error(TAG, "Connect failed: " + e);
            closeQuietly(current);
            handler.obtainMessage(MESSAGE_STATE_CHANGE, STATE_NOT_CONNECTED, -1).sendToTarget();
        }

        // On success this blocks until the remote end closes or reading fails, and only then
        // reports DISCONNECTED.
        if (socket != null) {
            readUntilClosed(socket);
            handler.obtainMessage(MESSAGE_STATE_CHANGE, STATE_DISCONNECTED, -1).sendToTarget();
        }
        // This message is always sent last, after DISCONNECTED or NOT_CONNECTED, so the receiver
        // can tell the attempt is over.
        handler.obtainMessage(MESSAGE_IO_FINISHED, new BluetoothResult(pair, result)).sendToTarget();
    }

    private void readUntilClosed(BluetoothSocket connected) {
        byte[] buffer = new byte[1024];
        try {
            InputStream in = connected.getInputStream();
            int count;
            // read returns -1 at end of stream, which ends the loop. Each chunk is copied because
            // the buffer is reused; for example, a 7-byte read sends a new 7-byte array with arg1
            // set to 7.
            while ((count = in.read(buffer)) > 0) {
                byte[] data = new byte[count];
                System.arraycopy(buffer, 0, data, 0, count);
                handler.obtainMessage(MESSAGE_READ, count, -1, data).sendToTarget();
            }
        } catch (IOException e) {
            MDLog.info(TAG, "Connection ended: " + e);
        }
        closeQuietly(connected);
        // The field is cleared only if it still holds this socket, so a newer connection stored in
        // the meantime is kept.
        if (socket == connected) {
            socket = null;
        }
    }

    /**
     * Throws when no link is open, for example before openDoor has connected or after reading has
     * ended.
     */
    public void write(byte[] data) throws IOException {
        BluetoothSocket connected = socket;
        if (connected == null) {
            throw new IOException("Not connected");
        }
        OutputStream out = connected.getOutputStream();
        out.write(data);
        out.flush();
    }

    /**
     * Closing the socket makes a read blocked in readUntilClosed fail, which ends openDoor's loop.
     */
    public void close() {
        closeQuietly(socket);
    }

    private static void closeQuietly(BluetoothSocket s) {
        if (s == null) {
            return;
        }
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }
}
