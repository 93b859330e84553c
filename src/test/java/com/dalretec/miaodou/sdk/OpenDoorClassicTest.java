/*
 * Opens a classic-Bluetooth lock with an MDA-pid key, first through the key-string overload of
 * openDoor and then through a key built by makeVirtualKey, and checks that the lock served both.
 * It then has the lock hang up mid-reply and expects -2022. Finally it checks that a normal
 * opening still completes afterwards.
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

@RunWith(RobolectricTestRunner.class)
public class OpenDoorClassicTest {
    private ServerStandIn server;

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void classicKeyStringOpensTwiceThroughTheQueue() throws Exception {
        server = new ServerStandIn(0);
        RecordingListener listener = RecordingListener.startAgent(server, HostApp.APP_KEY);
        // The classic lock listens at this MAC with SSID2024C, which matches the address and SSID
        // fields of the key string below.
        LockStandIn lock = LockStandIn.classic("0A:1B:2C:3D:4E:5F", "SSID2024C");
        String keyString = KeyServer.issue("K3001", "20991231", "SSID2024C", "SRV78", "PWD54321", "0A1B2C3D4E5F", "MDA0001");

        MiaodouKeyAgent.openDoor(app(), "u1", "Gate", "c1", keyString);
        assertTrue(runUntil(() -> listener.events.contains("onComplete 1008 0A1B2C3D4E5F")));

        MiaodouKeyAgent.openDoor(MiaodouKeyAgent.makeVirtualKey(app(), "u1", "Gate", "c1", keyString));
        assertTrue(runUntil(() -> listener.events.stream().filter(e -> e.startsWith("onComplete")).count() == 2));
        // Exactly two requests, so each opening reached the lock once.
        assertEquals(2, lock.requests);

        // a lock that hangs up halfway through its answer: the opening times out and frees the agent
        lock.hangsUpMidReply = true;
        MiaodouKeyAgent.openDoor(app(), "u1", "Gate", "c1", keyString);
        assertTrue(runUntil(() -> listener.events.contains("onError 1008 -2022")));
        // The flag is reset before the retry; the third onComplete shows that the timed-out
        // attempt no longer holds the agent.
        lock.hangsUpMidReply = false;
        MiaodouKeyAgent.openDoor(app(), "u1", "Gate", "c1", keyString);
        assertTrue(runUntil(() -> listener.events.stream().filter(e -> e.startsWith("onComplete")).count() == 3));
    }
}
