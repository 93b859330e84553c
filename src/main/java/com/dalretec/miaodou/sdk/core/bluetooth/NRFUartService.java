/*
 * Bound service that owns one GATT connection to a device with a UART-style service, broadcasting
 * each step under the SDK prefix. A client binds, calls initialize() then connect(address);
 * callbacks move through connected, service discovery with a timed retry, and services discovered.
 * The client then enables TX notifications and gives byte chunks to sendData, which writes one
 * chunk per successful write callback. Device data returns as ACTION_DATA_AVAILABLE with the bytes
 * in an extra. Once-flags reset by connect() stop repeated callbacks from broadcasting twice, and
 * the first disconnect closes the gatt and reports failure, service error or disconnect.
 */
package com.dalretec.miaodou.sdk.core.bluetooth;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.dalretec.miaodou.sdk.MiaodouKeyAgent;
import com.dalretec.miaodou.sdk.common.util.CommonUtils;
import com.dalretec.miaodou.sdk.common.util.MDLog;
import com.dalretec.miaodou.sdk.common.util.SdkConfig;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Lint's API-level check is silenced for the whole class, so calls above the minimum SDK are not
 * flagged here.
 */
@SuppressLint("NewApi")
public class NRFUartService extends Service {

  private final static String TAG = NRFUartService.class.getSimpleName();

  private BluetoothManager bluetoothManager;
  private BluetoothAdapter bluetoothAdapter;
  private String deviceAddress;
  private BluetoothGatt bluetoothGatt;
  private BluetoothDevice bluetoothDevice;
  /**
   * A successful connect() sets this to CONNECTING, the connected callback to CONNECTED, and any
   * disconnect callback to DISCONNECTED.
   */
  private int connectionState = STATE_DISCONNECTED;
  private static final int STATE_DISCONNECTED = 0;
  private static final int STATE_CONNECTING = 1;
  private static final int STATE_CONNECTED = 2;

  /**
   * These are standard Bluetooth SIG 16-bit UUIDs in base-UUID form: the Tx Power service and
   * level, the Client Characteristic Configuration descriptor, Firmware Revision String and Device
   * Information. Of these, only CLIENT_CONFIG_UUID is used in this class.
   */
  public final static UUID TX_POWER_SERVICE_UUID = UUID.fromString("00001804-0000-1000-8000-00805f9b34fb");
  public final static UUID TX_POWER_LEVEL_UUID = UUID.fromString("00002a07-0000-1000-8000-00805f9b34fb");
  public final static UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
  public final static UUID FIRMWARE_REVISION_UUID = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
  public final static UUID DEVICE_INFO_SERVICE_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
  /**
   * The UART service. TX is the characteristic whose notifications bring device data in; RX is the
   * one writeRxCharacteristic writes.
   */
  public final static UUID UART_SERVICE_UUID = UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455");
  public final static UUID UART_TX_UUID = UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616");
  public final static UUID UART_RX_UUID = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3");

  /**
   * This is static, so every instance of the service shares it. It is cleared before each
   * discovery request and set by the first onServicesDiscovered. The disconnect path reads it to
   * choose between DISCONNECTED and GATT_SERVICE_ERROR.
   */
  private static boolean servicesDiscovered = false;
  /**
   * Once-flags for the current attempt, reset by connect(). connected drops repeated connected
   * callbacks, changeHandled lets only the first notification through, and disconnectHandled lets
   * only the first disconnect through.
   */
  private boolean connected = false;
  private boolean changeHandled = false;
  private boolean readHandled = false;
  private boolean disconnectHandled = false;

  private static int writeDelay = 80;

  /**
   * Milliseconds to wait for onServicesDiscovered before discoverRunnable asks again. For example,
   * a link connected at time t gets its retry at t plus 2000 ms.
   */
  private static int discoverDelay = 2000;
  private static int retryDelay = 600;
  private static int settleDelay = 600;

  /**
   * The Handler is created on the thread that builds the service and bound to its looper, so
   * discoverRunnable runs there. GATT callbacks arrive on binder threads and only post or remove
   * it.
   */
  Handler handler = new Handler();



  // retries service discovery if no discovery callback arrived in time
  Runnable discoverRunnable = new Runnable() {

    @Override
    public void run() {
      MDLog.info(TAG, "DiscoverServices Again!");
      discoverServices();
    }
  };


  /**
   * Discovery is asynchronous: a true return only means the request was accepted, and the outcome
   * arrives in onServicesDiscovered.
   */
  private void discoverServices() {
    if (null != bluetoothGatt) {
      // Attempts to discover services after successful connection.
      MDLog.info(TAG, "DiscoverServices begin");
      if (!bluetoothGatt.discoverServices()) {
        MDLog.info(TAG, "discoverServices return false");
        // A refused request while the device is bonding is only logged. Otherwise GATT_BINDING is
        // broadcast for listeners to act on.
        if (bluetoothGatt.getDevice().getBondState() != BluetoothDevice.BOND_BONDING) {
          MDLog.error(TAG, "BluetoothDevice.BOND_BONDING");
          broadcastAction(".md.NRF.ACTION_GATT_BINDING");
        }
      } else {
        MDLog.info(TAG, "DiscoverServices return true");
      }
    } else {
      MDLog.error(TAG, "disCoverServiceRunable，Gatt is null!");
    }
  }


  /**
   * Each handler is guarded by a once-flag that connect() resets for every new attempt.
   */
  private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
      MDLog.info(TAG, "onConnectionStateChange: " + status + " to " + newState);

      if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
        // avoid multiple state change
        if (connected) {
          return;
        }
        connected = true;
        connectionState = STATE_CONNECTED;
        // This is broadcast before discovery is requested, so listeners hear CONNECTED before
        // SERVICES_DISCOVERED for the same attempt.
        broadcastAction(".md.NRF.ACTION_GATT_CONNECTED");
        MDLog.info(TAG, "Connected");

        // bluetoothGatt is only assigned from connectGatt's return value, so the connected
        // callback can arrive before the field is set; the else branch waits 20 ms once and gives
        // up if it is still null.
        if (null != bluetoothGatt) {
          // Cleared so this attempt's discovery result is not taken as a duplicate of an earlier
          // one.
          servicesDiscovered = false;
          discoverServices();

          if (null != handler) {
            // Removing first keeps at most one retry pending; onServicesDiscovered cancels it, and
            // the runnable does not repost itself.
            handler.removeCallbacks(discoverRunnable);
            handler.postDelayed(discoverRunnable, discoverDelay);
          }

        }
        else {
          Log.e(TAG, "On connect but gatt still null,waiting...");
          // The sleep blocks the callback thread. If the field is still null afterwards, the link
          // stays connected with no discovery and no retry.
          SystemClock.sleep(20);
          if (null != bluetoothGatt) {
            servicesDiscovered = false;
            discoverServices();

            if (null != handler) {
              handler.removeCallbacks(discoverRunnable);
              handler.postDelayed(discoverRunnable, discoverDelay);
            }
          }
        }
      } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
        // The state is updated before the once-check, so repeated disconnect callbacks still leave
        // it disconnected.
        connectionState = STATE_DISCONNECTED;
        // remove redundant call back
        if (disconnectHandled) {
          return;
        }
        disconnectHandled = true;
        Log.i(TAG, "STATE_DISCONNECTED");
        MDLog.info(TAG, "Disconnected from GATT server." + connected + servicesDiscovered);

        // With quick reconnect enabled the gatt is kept open so connect() can reuse it for the
        // same address.
        if (!BluetoothConfig.isQuickReconnectEnabled()) {
          if (null != bluetoothGatt) {
            // close() sets bluetoothGatt to null, so the next connect() must create a new gatt.
            // Because BluetoothConfig.isQuickReconnectEnabled() returns false, this runs on every
            // first disconnect.
            close();
            MDLog.warn(TAG, "Gatt close!");
          } else {
            MDLog.warn(TAG, "UnQuickReconnectDevice get Null gatt!");
          }
        }

        // Never connected maps to CONNECTED_FAILED, connected without services to
        // GATT_SERVICE_ERROR, otherwise DISCONNECTED.
        if (!connected) {
          broadcastAction(".md.NRF.ACTION_GATT_CONNECTED_FAILED");
        } else {
          // connected before; without discovered services it is a service error
          if (servicesDiscovered) {
            broadcastAction(".md.NRF.ACTION_GATT_DISCONNECTED");
          } else {
            // For example, a link that connected but dropped before any onServicesDiscovered ends
            // up here.
            broadcastAction(".md.NRF.GATT_SERVICE_ERROR");
          }
        }
      } else {
        MDLog.info(TAG, "onConnectionStateChange code" + newState);
      }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
      MDLog.info(TAG, "onCharacteristicWrite, status: " + status);

      // On any other status no further chunk is written. The remaining chunks stay in dataQueue
      // until the next sendData replaces the list.
      if (status == BluetoothGatt.GATT_SUCCESS) {
        // An empty or unset queue means this write was not part of a sendData run.
        if (null == dataQueue || dataQueue.size() == 0) {
          return;
        }

        // Writes with response chain the next chunk after the write interval, others at once.
        if (MiaodouKeyAgent.bBleResponseNeeded) {
          if (MDLog.isDebugEnabled()) {
            // In debug builds 80 marks writeDelay as unchanged: any other value overrides the
            // configured interval, so writeDelay 150 sleeps 150 ms between chunks, while 80 falls
            // back to BluetoothConfig.getWriteInterval().
            if (writeDelay != 80) {
              SystemClock.sleep(writeDelay);
            } else {
              SystemClock.sleep(BluetoothConfig.getWriteInterval());
            }
          } else {
            // Release builds always wait the configured interval, 80 ms, before the next chunk.
            SystemClock.sleep(BluetoothConfig.getWriteInterval());
          }
          writeNextData();
          MDLog.info(TAG, "GATT_WRITE_SUCCESS,move to next");
        } else {
          // Without response writes, the next chunk follows at once, paced only by the arrival of
          // this callback.
          MDLog.info(TAG, "GATT_WRITE_SUCCESS!");
          writeNextData();
        }
      } else if (status == BluetoothGatt.GATT_WRITE_NOT_PERMITTED) {
        MDLog.info(TAG, "GATT_WRITE_NOT_PERMITTED");
      } else {
        MDLog.info(TAG, "Write failed , Status is " + status);
      }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
      // Cancelled before the duplicate check so a late retry never fires after any discovery
      // result.
      handler.removeCallbacks(discoverRunnable);


      // to avoid multiple service discovered call back
      if (servicesDiscovered) {
        return;
      }
      // Set before the status check, so a failed discovery also blocks later callbacks, and a
      // following disconnect reports DISCONNECTED instead of GATT_SERVICE_ERROR.
      servicesDiscovered = true;

      // A failed discovery sends no broadcast; only a later disconnect reports anything for it.
      if (status == BluetoothGatt.GATT_SUCCESS) {
        MDLog.warn(TAG, "mNRFBluetoothGatt service get");
        broadcastAction(".md.NRF.ACTION_GATT_SERVICES_DISCOVERED");
      } else {
        MDLog.warn(TAG, "onServicesDiscovered received: " + status);
      }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
      MDLog.info(TAG, "onDescriptorWrite: " + status);
      // Broadcast regardless of status, so receivers cannot tell success from failure here.
      broadcastAction(".md.NRF.ACTION_WRITE_DES_DONE");
    }

    /** 读取数据回调 */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
        int status) {
      if (readHandled) {
        return;
      }

      if (status == BluetoothGatt.GATT_SUCCESS) {
        // This uses the same action as notifications, so listeners cannot tell a read result from
        // a notified value.
        broadcastData(".md.NRF.ACTION_DATA_AVAILABLE", characteristic);
        MDLog.info(TAG, "onCharacteristic read GATT success");
      } else {
        MDLog.info(TAG, "onCharacteristic read GATT failed");
      }
    }

    /** 特征值变化时会收到此回调, 当远程BLE发送通知时，会回调到这里 */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
      MDLog.info(TAG, "onCharacteristic changed");

      // Only the first notification per connection is broadcast; later ones are logged and dropped
      // until connect() resets changeHandled.
      if (changeHandled) {
        return;
      }
      changeHandled = true;
      broadcastData(".md.NRF.ACTION_DATA_AVAILABLE", characteristic);
    }
  };

  private void broadcastAction(String action) {
    // Every action is namespaced by the SDK prefix, so receivers must register the prefixed name.
    action = SdkConfig.getPrefix() + action;
    MDLog.info(TAG, "Broadcat: " + action);
    sendBroadcast(new Intent(action));
  }

  private void broadcastData(String action, final BluetoothGattCharacteristic characteristic) {
    action = SdkConfig.getPrefix() + action;
    MDLog.info(TAG, "Broadcat: " + action);
    final Intent intent = new Intent(action);


    // Only TX notifications carry the payload extra; other characteristics broadcast the action
    // without data.
    if (UART_TX_UUID.equals(characteristic.getUuid())) {
      MDLog.debug(TAG, "Received TX: " + CommonUtils.toHexString(characteristic.getValue()));
      // Unlike the action, the extra name gets no prefix, so receivers read it under this literal
      // key.
      intent.putExtra("com.md.NRF.EXTRA_DATA", characteristic.getValue());
    }
    sendBroadcast(intent);
  }

  /**
   * Lets an in-process client that binds get the service object and call its methods directly.
   */
  public class LocalBinder extends Binder {
    public NRFUartService getService() {
      return NRFUartService.this;
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // after using a given mNRFBluetoothGatt instance, the app must call close()
    // to ensure resources are released properly.
    close();
    return super.onUnbind(intent);
  }

  private final IBinder binder = new LocalBinder();

  /**
   * Must succeed before connect(), which returns false while the adapter is null.
   */
  public boolean initialize() {
    // For API level 18 and above, get a reference to BluetoothAdapter through
    // BluetoothManager.
    if (bluetoothManager == null) {
      bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
      if (bluetoothManager == null) {
        Log.e(TAG, "Unable to initialize BluetoothManager.");
        return false;
      }
    }

    // A manager from an earlier call is reused, but the adapter is fetched again on every call.
    bluetoothAdapter = bluetoothManager.getAdapter();
    if (bluetoothAdapter == null) {
      Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
      return false;
    }

    return true;
  }

  /**
   * A leftover gatt is closed and the call waits 1 s before connecting again.
   */
  public boolean connectGatt(BluetoothDevice device, Context context, BluetoothGattCallback callback) {
    // When connect() calls this, the 1 s sleep happens while the service lock is held, so other
    // connect() calls wait too.
    if (null != bluetoothGatt) {
      MDLog.error(TAG, "Gatt not null, seems close got error!");
      try {
        bluetoothGatt.close();
        bluetoothGatt = null;

      } catch (Exception ex) {
        Log.e(TAG, ex.toString());
      }
      SystemClock.sleep(1000);
    }


    // try the hidden connectGatt overload with an explicit transport first
    try {

      // The last argument passed to this overload is the transport.
      Method connect =
      device.getClass().getMethod("connectGatt", Context.class, Boolean.TYPE,
          BluetoothGattCallback.class, Integer.TYPE);
      // getMethod finds only public methods, so a platform without this four-argument overload
      // throws NoSuchMethodException and bluetoothGatt stays null. TRANSPORT_LE asks for a
      // low-energy link even on dual-mode devices.
      try {
        MDLog.info(TAG, "connectGattMethod");
        connect.setAccessible(true);
        // If the invocation throws, it is logged and bluetoothGatt stays null, which leads to the
        // public overload below.
        bluetoothGatt =
        (BluetoothGatt) connect.invoke(device, context, false, callback, BluetoothDevice.TRANSPORT_LE);
      } catch (Exception ex) {
        MDLog.infoWithThrowable(TAG, "connectGatt by LE faied", ex);
      }
    } catch (NoSuchMethodException e) {
      MDLog.error(TAG, "Can not find the hidden api... ");
    }

    // Falls back to the public overload when the method is absent, invocation throws, or it
    // returns null.
    if (bluetoothGatt == null) {
      MDLog.info(TAG, "connectGatt");
      // The three-argument public overload leaves the choice of transport to the stack.
      bluetoothGatt = device.connectGatt(context, false, callback);
    }

    // A true result only means a gatt object exists. Whether the link comes up is reported later
    // through onConnectionStateChange.
    if (null != bluetoothGatt) {
      MDLog.info(TAG, "Wait for call back");
      return true;
    } else {
      Log.e(TAG, "Bluetooth gatt fetch error");
      return false;
    }
  }

  /**
   * Synchronized so concurrent calls do not interleave flag resets and gatt creation.
   */
  public synchronized boolean connect(final String address) {
    MDLog.info(TAG, "NRF Connect begin");

    if (bluetoothAdapter == null || address == null) {
      MDLog.info(TAG, "BluetoothAdapter not initialized or unspecified address.");
      return false;
    }

    if (bluetoothGatt == null) {
      MDLog.info(TAG, "Null gatt");
    }

    if (deviceAddress != null) {
      MDLog.info(TAG, "add " + deviceAddress + " in:" + address);
    }

    // Previously connected device. Try to reconnect.
    if (BluetoothConfig.isQuickReconnectEnabled() && deviceAddress != null && address.equals(deviceAddress) && bluetoothGatt != null) {
      Log.i(TAG, "Trying to use an existing mNRFBluetoothGatt for connection.");
      // servicesDiscovered is not cleared here because the connected callback clears it before it
      // asks for discovery.
      connected = false;
      disconnectHandled = false;
      changeHandled = false;
      readHandled = false;
      if (bluetoothGatt.connect()) {
        connectionState = STATE_CONNECTING;
        return true;
      } else {
        MDLog.info(TAG, "gatt connect failed");
        // Closing here makes the next connect() build a new gatt instead of retrying the reuse
        // path.
        close();
        return false;
      }
    }

    try {
      // The bond state is only logged; no case changes what happens next.
      if (null != bluetoothGatt) {
        switch (bluetoothGatt.getDevice().getBondState()) {
          case BluetoothDevice.BOND_NONE:
            MDLog.error(TAG, "Gatt bond none!");
            break;
          case BluetoothDevice.BOND_BONDING:
            MDLog.error(TAG, "Gatt bond BOND_BONDING!");
            break;
          case BluetoothDevice.BOND_BONDED:
            MDLog.error(TAG, "Gatt bond BOND_BONDING!");
            break;
          default:
            break;
        }
      }
    } catch (Exception ex) {
      MDLog.info(TAG, "gatt status get failed");
    }

    // getRemoteDevice throws IllegalArgumentException for a malformed address rather than
    // returning null.
    final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
    if (device == null) {
      MDLog.info(TAG, "Device not found.  Unable to connect.");
      return false;
    }
    bluetoothDevice = device; // remember the device
    Log.d(TAG, "Create a new connection begin.");

    // We want to directly connect to the device, so we are setting the auto
    // connect parameter to false
    connected = false;
    disconnectHandled = false;
    changeHandled = false;
    readHandled = false;
    if (connectGatt(device, this, gattCallback)) {
      servicesDiscovered = false;
      // The address is recorded only when a gatt was created, so a failed attempt keeps the
      // previous address.
      deviceAddress = address;
      connectionState = STATE_CONNECTING;
      return true;
    } else {
      return false;
    }
  }

  /**
   * Any exception, including a null gatt, is swallowed; closing is left to the disconnect callback
   * or close().
   */
  public void disconnect() {
    bluetoothDevice = null; // forget device

    MDLog.info(TAG, "Disconnect executed");
    // The gatt is not closed here, so the disconnected callback can still close it and broadcast
    // the outcome.
    try {
      bluetoothGatt.disconnect();
    } catch (Exception ex) {
    }

  }

  /**
   * Safe to call repeatedly; a second call finds bluetoothGatt null and returns.
   */
  public void close() {
    if (bluetoothGatt == null) {
      return;
    }
    MDLog.info(TAG, "mNRFBluetoothGatt close");
    bluetoothGatt.close();
    bluetoothGatt = null;
  }

  /**
   * Clearing deviceAddress stops the next connect() from taking the reuse path; the gatt object
   * itself is not closed here.
   */
  public void reset() {
    // Without a gatt this returns early, leaving deviceAddress and bluetoothDevice as they were.
    if (bluetoothGatt == null) {
      return;
    }

    try {
      MDLog.info(TAG, "Reset , disconnect executed!");
      bluetoothGatt.disconnect();
      if (null != handler) {
        // Cancels any pending discovery retry so it cannot fire against a link that is being torn
        // down.
        handler.removeCallbacks(discoverRunnable);
      }
      // Waits 500 ms after disconnect before the address is cleared.
      CommonUtils.sleep(500L);
    } catch (Exception ex) {
      MDLog.error(TAG, "Gatt already been disconnected");
    }
    deviceAddress = null;
    bluetoothDevice = null; // forget device
  }

  /**
   * Enable TXNotification
   */
  public void enableTxNotification() {
    // Call this after SERVICES_DISCOVERED. Before discovery, getService returns null and
    // DEVICE_DOES_NOT_SUPPORT_UART is broadcast even for a device that has the service.
    if (null == bluetoothGatt) {
      MDLog.error(TAG, "Gatt not inited!");
      return;
    }
    /**
     * 先得到那个相应的Service
     */
    BluetoothGattService RxService = bluetoothGatt.getService(UART_SERVICE_UUID);
    if (RxService == null) {
      // showMessage only logs; the broadcast below is what listeners see.
      showMessage("Rx service not found!");
      broadcastAction(".md.NRF.DEVICE_DOES_NOT_SUPPORT_UART");
      return;
    }
    /** 得到这个服务下特定的Characteristic */
    BluetoothGattCharacteristic TxChar = RxService.getCharacteristic(UART_TX_UUID);
    if (TxChar == null) {
      showMessage("Tx charateristic not found!");
      broadcastAction(".md.NRF.DEVICE_DOES_NOT_SUPPORT_UART");
      return;
    }

    // This only enables local delivery; the CCCD write below is what tells the peripheral to send
    // notifications.
    bluetoothGatt.setCharacteristicNotification(TxChar, true);

    /**
     * Characteristic 需要设置一下Descriptor
     */
    BluetoothGattDescriptor descriptor =
    TxChar.getDescriptor(CLIENT_CONFIG_UUID);
    if (null != descriptor) {
      descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
      // The outcome arrives in onDescriptorWrite as WRITE_DES_DONE; nothing is broadcast if the
      // descriptor is missing.
      if (bluetoothGatt.writeDescriptor(descriptor)) {
        MDLog.info(TAG, "writeDescriptor done");
      } else {
        MDLog.info(TAG, "writeDescriptor failed");
      }
    }
  }

  /**
   * RX write
   *
   * @param value
   * @return
   */
  public boolean writeRxCharacteristic(byte[] value) {
    MDLog.error(TAG, Arrays.toString(value));

    // A null gatt returns false without a broadcast, so a sendData run ends in writeNextData with
    // WRITE_DATA_FAILED.
    if (bluetoothGatt == null) {
      MDLog.info(TAG, "Gatt is null");
      return false;
    }
    /** 先得到那个相应的Service */
    BluetoothGattService RxService = bluetoothGatt.getService(UART_SERVICE_UUID);
    if (RxService == null) {
      showMessage("Rx service not found!");
      broadcastAction(".md.NRF.DEVICE_DOES_NOT_SUPPORT_UART");
      return false;
    }

    /** 得到这个服务下特定的Characteristic */
    BluetoothGattCharacteristic RxChar = RxService.getCharacteristic(UART_RX_UUID);
    if (RxChar == null) {
      showMessage("Rx charateristic not found!");
      broadcastAction(".md.NRF.DEVICE_DOES_NOT_SUPPORT_UART");
      return false;
    }

    RxChar.setValue(value);
    // With responses needed, the characteristic keeps whatever write type it already had.
    if (!MiaodouKeyAgent.bBleResponseNeeded) {
      RxChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
    }

    // writeCharacteristic returns false when the request cannot be queued, for example while
    // another GATT operation is still pending. writeNextData then abandons the run.
    if (!bluetoothGatt.writeCharacteristic(RxChar)) {
      MDLog.error(TAG, "Write data failed!");
      return false;
    }
    return true;
  }


  private void showMessage(String message) {
    Log.e(TAG, message);
  }

  /**
   * sendData sets this and writeNextData consumes it. Each sendData replaces it whole, so a new
   * call drops whatever an earlier run left.
   */
  private List<byte[]> dataQueue = null;

  /**
   * The list is kept, not copied, and consumed from the front, so the caller's list ends up
   * emptied and must support remove(0).
   */
  public void sendData(List<byte[]> data) {
    // Null or empty input is ignored and leaves any earlier queue in place.
    if (null == data || data.size() == 0) {
      return;
    }
    MDLog.info(TAG, "Data list size" + data.size());
    dataQueue = data;
    writeNextData();
  }

  /**
   * Sends one chunk per call; onCharacteristicWrite drives the next call, after the write interval
   * when response writes are enabled.
   */
  private void writeNextData() {
    if (dataQueue.size() == 0) {
      MDLog.info(TAG, "Data list size is 0, finished");
      dataQueue.clear();
      return;
    }

    // Trace for three chunks a, b and c: sendData writes a and removes it. The write callback for
    // a sends b, and the one for b sends c. The one for c finds the list empty and stops at its
    // own check.
    if (writeRxCharacteristic(dataQueue.get(0))) {
      dataQueue.remove(0);
    } else {
      MDLog.info(TAG, "WriteRXCharacteristicItem failed!");
      // WRITE_DATA_FAILED is broadcast once for the failed run, and then the queue is emptied.
      broadcastAction(".md.NRF.ACTION_WRITE_DATA_FAILED");
      dataQueue.clear();	// 写错了就不用再写了。。这个数据可能是不完整的
    }
  }


}
