/*
 * The host part, which the Android system and a host app would do on a device; the tests and
 * the example share it. Robolectric is the host: this gives the phone an accelerometer, grants
 * the Bluetooth permissions, turns the adapter on, reports the BLE feature, binds the SDK's own
 * services when MDBluetoothManager binds them (Robolectric's bindService creates none), puts
 * MIAODOU_APP_KEY into the app's meta-data and points the system's HTTP proxy setting at the
 * server stand-in on 127.0.0.1. The SDK's own classes do all the rest.
 */
package com.dalretec.miaodou.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;

import com.dalretec.miaodou.sdk.core.bluetooth.CSRUartService;
import com.dalretec.miaodou.sdk.core.bluetooth.NRFUartService;

import org.robolectric.Robolectric;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

public final class HostApp {
    public static final String APP_KEY = "app-key-0001";

    private HostApp() {
    }

    /** What the system, the phone and the host app's manifest give an app that uses the SDK. */
    public static void setUpDevice() {
        Application app = app();
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // Grants BLUETOOTH_SCAN, BLUETOOTH_CONNECT and ACCESS_FINE_LOCATION outright, unlike
        // Android, where these are runtime permissions that the user must grant when the app asks.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.VIBRATE);
        setBluetoothEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        bindOnRequest(Robolectric.setupService(NRFUartService.class));
        bindOnRequest(Robolectric.setupService(CSRUartService.class));
    }

    private static void bindOnRequest(Service service) {
        Intent intent = new Intent(app(), service.getClass());
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app(), service.getClass()), service.onBind(intent));
    }

    public static void setBluetoothEnabled(boolean enabled) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(enabled);
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The host app's manifest meta-data MIAODOU_APP_KEY; null leaves it out. */
    public static void setAppKey(String appKey) {
        Bundle metaData = new Bundle();
        if (appKey != null) {
            metaData.putString("MIAODOU_APP_KEY", appKey);
        }
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName())
                .applicationInfo.metaData = metaData;
    }

    /** The system's proxy setting, which HttpRequester follows, pointed at the stand-in. */
    public static void useServer(ServerStandIn server) {
        for (String scheme : new String[]{"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", String.valueOf(server.getPort()));
        }
    }

    /**
     * Runs the main looper, its clock 50 ms on at each step, until the condition holds or 20 s
     * have passed; true if it holds.
     */
    public static boolean runUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        ShadowLooper.idleMainLooper();
        return true;
    }
}
