/*
 * Checks that unregisterMiaodouAgent removes the SDK's BluetoothStateReceiver and silences the
 * listener. After that, openDoor on a key with expiry 20000101, which in RecordsTest reports an
 * error at once, produces no event.
 */
package com.dalretec.miaodou.sdk;

import static com.dalretec.miaodou.stubs.HostApp.app;
import static com.dalretec.miaodou.stubs.HostApp.runUntil;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import com.dalretec.miaodou.sdk.core.bluetooth.BluetoothStateReceiver;
import com.dalretec.miaodou.stubs.HostApp;
import com.dalretec.miaodou.stubs.KeyServer;
import com.dalretec.miaodou.stubs.ServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnregisterTest {
    @Test
    public void noCallbacksAfterUnregister() throws Exception {
        ServerStandIn server = new ServerStandIn(0);
        RecordingListener listener = RecordingListener.startAgent(server, HostApp.APP_KEY);

        MiaodouKeyAgent.unregisterMiaodouAgent();
        assertFalse(shadowOf(app()).getRegisteredReceivers().stream()
                .anyMatch(r -> r.broadcastReceiver instanceof BluetoothStateReceiver));
        MiaodouKeyAgent.openDoor(MiaodouKeyAgent.makeVirtualKey(app(), "u1", "Gate", "c1",
                KeyServer.issue("K5001", "20000101", "SSID2024A", "SRV77", "PWD12345", "A1B2C3D4E5F6", "MDB0001")));
        // Runs the tasks already due, so any queued callback would land before the check.
        runUntil(() -> true);
        // Stopped by hand before the assertion, since this class has no @After to do it.
        server.stop();
        assertTrue(listener.events.isEmpty());
    }
}
