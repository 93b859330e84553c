/*
 * Starts the agent with a null app key, then opens the door with an otherwise valid key. The
 * listener must receive exactly one error, carrying -1000, and nothing else.
 */
package com.dalretec.miaodou.sdk;

import static com.dalretec.miaodou.stubs.HostApp.app;
import static com.dalretec.miaodou.stubs.HostApp.runUntil;
import static org.junit.Assert.assertEquals;


import com.dalretec.miaodou.stubs.HostApp;
import com.dalretec.miaodou.stubs.KeyServer;
import com.dalretec.miaodou.stubs.ServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** A host app whose manifest lacks MIAODOU_APP_KEY: init() reads it once per process. */
@RunWith(RobolectricTestRunner.class)
public class NoAppKeyTest {
    @Test
    public void openDoorWithoutAppKeyIsRefused() throws Exception {
        ServerStandIn server = new ServerStandIn(0);
        RecordingListener listener = RecordingListener.startAgent(server, null);
        MiaodouKeyAgent.openDoor(MiaodouKeyAgent.makeVirtualKey(app(), "u1", "Gate", "c1",
                KeyServer.issue("K4001", "20991231", "SSID2024A", "SRV77", "PWD12345", "A1B2C3D4E5F6", "MDB0001")));
        // Calling runUntil with an already-true condition lets queued callbacks run once before
        // the server stops and the events are compared as an exact list.
        runUntil(() -> true);
        server.stop();
        assertEquals(List.of("onError 1008 -1000"), listener.events);
    }
}
