/*
 * Checks that a shake opens the door with a key marked openNoPassword once setNeedSensor has
 * turned the sensor on. With Bluetooth off, the shake reports only an error. With Bluetooth on and
 * a BLE LockStandIn holding the key's SSID2024A, the shake scans, opens through exactly one lock
 * request and vibrates for 500 ms.
 */
package com.dalretec.miaodou.sdk;

import static com.dalretec.miaodou.stubs.HostApp.app;
import static com.dalretec.miaodou.stubs.HostApp.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Vibrator;

import com.dalretec.miaodou.sdk.core.model.MDVirtualKey;
import com.dalretec.miaodou.stubs.HostApp;
import com.dalretec.miaodou.stubs.KeyServer;
import com.dalretec.miaodou.stubs.LockStandIn;
import com.dalretec.miaodou.stubs.ServerStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShakeTest {
    private ServerStandIn server;

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Delivers one accelerometer reading of (0, 17, 9.8) to every listener registered with the
     * SensorManager, through Robolectric's shadow.
     */
    private static void shake() {
        SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[]{0f, 17f, 9.8f}).build());
    }

    @Test
    public void shakeOpensWithANoPasswordKey() throws Exception {
        server = new ServerStandIn(0);
        RecordingListener listener = RecordingListener.startAgent(server, HostApp.APP_KEY);
        MiaodouKeyAgent.setNeedSensor(true);
        MDVirtualKey key = MiaodouKeyAgent.makeVirtualKey(app(), "u1", "Gate", "c1",
                KeyServer.issue("K7001", "20991231", "SSID2024A", "SRV77", "PWD12345", "A1B2C3D4E5F6", "MDB0001"));
        key.openNoPassword = true;
        MiaodouKeyAgent.keyList = List.of(key);

        // Bluetooth is switched off through the adapter's shadow, so this shake must end in an
        // error rather than a scan.
        HostApp.setBluetoothEnabled(false);
        shake();
        runUntil(() -> true);
        assertEquals(List.of("onError 1008 -2013"), listener.events);

        HostApp.setBluetoothEnabled(true);
        LockStandIn lock = LockStandIn.ble("A1:B2:C3:D4:E5:F6", "SSID2024A");
        // Drops the first shake's error so the second shake's events start at index 0, which the
        // scaningDevices check reads.
        listener.events.clear();
        shake();
        assertTrue(runUntil(() -> listener.events.contains("onComplete 1008 A1B2C3D4E5F6")));
        assertEquals("scaningDevices", listener.events.get(0));
        assertEquals(500, shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        // A single request shows that the shake led to exactly one open attempt.
        assertEquals(1, lock.requests);
    }
}
