/*
 * Checks the reasons openDoor reports for refusing or failing an opening. A call before init
 * reports nothing. After init and registerBluetooth, an expired key, an empty address and
 * Bluetooth switched off each give one error, in that order. When no lock answers, a second call
 * made while the first is running adds no event, leaving a single -2022.
 */
package com.dalretec.miaodou.sdk;

import static com.dalretec.miaodou.stubs.HostApp.app;
import static com.dalretec.miaodou.stubs.HostApp.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dalretec.miaodou.sdk.core.model.MDVirtualKey;
import com.dalretec.miaodou.stubs.HostApp;
import com.dalretec.miaodou.stubs.KeyServer;
import com.dalretec.miaodou.stubs.ServerStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class OpenDoorErrorsTest {
    private ServerStandIn server;

    @After
    public void stopServer() {
        server.stop();
    }

    private static MDVirtualKey key(String expiry, String mac) {
        return MiaodouKeyAgent.makeVirtualKey(app(), "u1", "Gate", "c1",
                KeyServer.issue("K4001", expiry, "SSID2024A", "SRV77", "PWD12345", mac, "MDB0001"));
    }

    @Test
    public void openDoorReportsWhyNot() throws Exception {
        server = new ServerStandIn(0);
        HostApp.useServer(server);
        HostApp.setUpDevice();
        HostApp.setAppKey(HostApp.APP_KEY);
        RecordingListener listener = new RecordingListener();
        MiaodouKeyAgent.setMDActionListener(listener);
        // Built by hand with a far expiry, an address and a pid, so an empty event list points at
        // the missing init.
        MDVirtualKey early = new MDVirtualKey(); // the native library is loaded by init()
        early.time = "20991231";
        early.address = "A1B2C3D4E5F6";
        early.pid = "MDB0001";
        MiaodouKeyAgent.openDoor(early);
        runUntil(() -> true);
        assertTrue("nothing before init", listener.events.isEmpty());

        MiaodouKeyAgent.init(app());
        MiaodouKeyAgent.registerBluetooth(Robolectric.buildActivity(Activity.class).setup().get());
        MiaodouKeyAgent.openDoor(key("20000101", "A1B2C3D4E5F6"));
        MiaodouKeyAgent.openDoor(key("20991231", ""));
        HostApp.setBluetoothEnabled(false);
        MiaodouKeyAgent.openDoor(key("20991231", "A1B2C3D4E5F6"));
        HostApp.setBluetoothEnabled(true);
        // Compared right after the calls, with no runUntil between, and as an exact list: -2018,
        // -2001 and -2002 belong to the three calls in order.
        assertEquals(List.of("onError 1008 -2018", "onError 1008 -2001", "onError 1008 -2002"), listener.events);

        listener.events.clear();
        MiaodouKeyAgent.openDoor(key("20991231", "A1B2C3D4E5F6")); // no lock there answers
        MiaodouKeyAgent.openDoor(key("20991231", "A1B2C3D4E5F6")); // busy
        assertTrue(runUntil(() -> !listener.events.isEmpty()));
        // Advancing the main looper ten seconds lets the first attempt time out; the busy call
        // must not add a second event.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(List.of("onError 1008 -2022"), listener.events);
    }
}
