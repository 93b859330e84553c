/*
 * Checks scanDevices twice. With keyList unset it reports nothing at all. With two keys it reports
 * only the key whose lock a classic LockStandIn advertises. That lock at A1:B2:C3:D4:E5:F6 carries
 * SSID2024B, the server_ssid of the Hall key, and the key's address is reported without colons.
 */
package com.dalretec.miaodou.sdk;

import static com.dalretec.miaodou.stubs.HostApp.app;
import static com.dalretec.miaodou.stubs.HostApp.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.dalretec.miaodou.stubs.HostApp;
import com.dalretec.miaodou.stubs.KeyServer;
import com.dalretec.miaodou.stubs.LockStandIn;
import com.dalretec.miaodou.stubs.ServerStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    private ServerStandIn server;

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void scanFindsTheKeyOfANearbyLock() throws Exception {
        server = new ServerStandIn(0);
        RecordingListener listener = RecordingListener.startAgent(server, HostApp.APP_KEY);

        MiaodouKeyAgent.scanDevices();
        // A condition that already holds makes runUntil run the tasks already due once, which is
        // enough to show that no callback came.
        runUntil(() -> true);
        assertTrue("no key list, no scan", listener.events.isEmpty());

        MiaodouKeyAgent.keyList = List.of(
                MiaodouKeyAgent.makeVirtualKey(app(), "u1", "Gate", "c1",
                        KeyServer.issue("K6001", "20991231", "SSID2024A", "SRV77", "PWD12345", "0A0B0C0D0E0F", "MDA0001")),
                MiaodouKeyAgent.makeVirtualKey(app(), "u1", "Hall", "c1",
                        KeyServer.issue("K6002", "20991231", "SSID2024B", "SRV77", "PWD12345", "A1B2C3D4E5F6", "MDA0001")));
        // No lock advertises for the Gate key's 0A0B0C0D0E0F, so exactly one findAvaliableKey is
        // expected.
        LockStandIn.classic("A1:B2:C3:D4:E5:F6", "SSID2024B");
        MiaodouKeyAgent.scanDevices();
        assertTrue(runUntil(() -> listener.events.size() == 2));
        assertEquals(List.of("scaningDevices", "findAvaliableKey A1B2C3D4E5F6"), listener.events);
    }
}
