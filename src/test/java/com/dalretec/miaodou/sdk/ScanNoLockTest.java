/*
 * Checks that scanDevices, with one key and no LockStandIn advertising, ends in a single not-found
 * error once both scan phases time out, and that nothing follows it. The test measures wall-clock
 * time, so it runs for about nine seconds.
 */
package com.dalretec.miaodou.sdk;

import static com.dalretec.miaodou.stubs.HostApp.app;
import static com.dalretec.miaodou.stubs.HostApp.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.dalretec.miaodou.stubs.HostApp;
import com.dalretec.miaodou.stubs.KeyServer;
import com.dalretec.miaodou.stubs.ServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScanNoLockTest {
    @Test
    public void scanWithNoLockAroundEndsInNotFound() throws Exception {
        ServerStandIn server = new ServerStandIn(0);
        RecordingListener listener = RecordingListener.startAgent(server, HostApp.APP_KEY);
        MiaodouKeyAgent.keyList = List.of(MiaodouKeyAgent.makeVirtualKey(app(), "u1", "Gate", "c1",
                KeyServer.issue("K6001", "20991231", "SSID2024A", "SRV77", "PWD12345", "0A0B0C0D0E0F", "MDB0001")));

        MiaodouKeyAgent.scanDevices();
        // classic discovery, then an LE scan, each timed out by the scan thread's one-second ticks
        long start = System.currentTimeMillis();
        assertTrue(runUntil(() -> listener.events.contains("onError 1009 -2009")));
        // Two scans of three one-second ticks take six seconds; the 5500 ms bound leaves half a
        // second of slack.
        assertTrue("each scan has its three ticks", System.currentTimeMillis() - start >= 5500);
        // Keeps the looper running until nine seconds have passed, so any extra late callback
        // would show up in the final check.
        runUntil(() -> System.currentTimeMillis() - start > 9000);
        server.stop();
        assertEquals(List.of("scaningDevices", "onError 1009 -2009"), listener.events);
    }
}
