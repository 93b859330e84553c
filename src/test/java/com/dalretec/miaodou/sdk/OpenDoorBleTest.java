/*
 * Drives BLE door openings end to end against LockStandIn.ble locks and checks the listener's
 * events. Starting the agent must bind two services and register BluetoothStateReceiver. After
 * that, a matching lock opens, a lock with another SSID gives -2003, and a lock that refuses
 * writes gives -2027 and no -2022. lock.requests counts what each lock received.
 */
package com.dalretec.miaodou.sdk;

import static com.dalretec.miaodou.stubs.HostApp.app;
import static com.dalretec.miaodou.stubs.HostApp.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import android.content.Intent;

import com.dalretec.miaodou.sdk.core.bluetooth.BluetoothStateReceiver;
import com.dalretec.miaodou.sdk.core.model.MDVirtualKey;
import com.dalretec.miaodou.stubs.HostApp;
import com.dalretec.miaodou.stubs.KeyServer;
import com.dalretec.miaodou.stubs.LockStandIn;
import com.dalretec.miaodou.stubs.ServerStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpenDoorBleTest {
    private ServerStandIn server;

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Builds a key for one lock address, with SSID2024A and pid MDB0001; the address is the MAC
     * without colons.
     */
    static MDVirtualKey bleKey(String mac) {
        return MiaodouKeyAgent.makeVirtualKey(app(), "u1", "Gate", "c1",
                KeyServer.issue("K2001", "20991231", "SSID2024A", "SRV77", "PWD12345", mac, "MDB0001"));
    }

    @Test
    public void bleKeyOpensItsLockAndNoOther() throws Exception {
        server = new ServerStandIn(0);
        RecordingListener listener = RecordingListener.startAgent(server, HostApp.APP_KEY);
        runUntil(() -> true);
        assertEquals(2, shadowOf(app()).getBoundServiceConnections().size());
        assertTrue(shadowOf(app()).getRegisteredReceivers().stream()
                .anyMatch(r -> r.broadcastReceiver instanceof BluetoothStateReceiver));

        // a CSR module's data broadcast that carries no data is no answer
        app().sendBroadcast(new Intent("com.hm.csrUART.ACTION_DATA_AVAILABLE"));
        runUntil(() -> true);
        assertTrue(listener.events.isEmpty());

        LockStandIn lock = LockStandIn.ble("A1:B2:C3:D4:E5:F6", "SSID2024A");
        MiaodouKeyAgent.openDoor(bleKey("A1B2C3D4E5F6"));
        // The completion event names the key's address, so together with the single request it
        // shows that this lock served the opening.
        assertTrue(runUntil(() -> listener.events.contains("onComplete 1008 A1B2C3D4E5F6")));
        assertEquals(1, lock.requests);

        MDVirtualKey noExpiry = bleKey("A1B2C3D4E5F6");
        noExpiry.time = null; // a key without a time never expires
        MiaodouKeyAgent.openDoor(noExpiry);
        assertTrue(runUntil(() -> listener.events.stream().filter(e -> e.startsWith("onComplete")).count() == 2));
        assertEquals(2, lock.requests);

        // This lock advertises a different SSID, so the key built for SSID2024A fails with -2003
        // and the onComplete count stays at 2.
        LockStandIn.ble("A1:B2:C3:D4:E5:F7", "OTHERSSID9");
        MiaodouKeyAgent.openDoor(bleKey("A1B2C3D4E5F7"));
        assertTrue(runUntil(() -> listener.events.contains("onError 1008 -2003")));
        assertEquals(2, listener.events.stream().filter(e -> e.startsWith("onComplete")).count());

        // the stack refuses the write of the request: reported as a write failure at once
        LockStandIn.ble("A1:B2:C3:D4:E5:F8", "SSID2024A").refusesWrites = true;
        MiaodouKeyAgent.openDoor(bleKey("A1B2C3D4E5F8"));
        assertTrue(runUntil(() -> listener.events.contains("onError 1008 -2027")));
        // -2022 must not appear as well, so the write refusal ends the attempt rather than leaving
        // it to time out.
        assertFalse(listener.events.contains("onError 1008 -2022"));
    }
}
