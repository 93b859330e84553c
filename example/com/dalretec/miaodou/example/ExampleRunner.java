/*
 * Sets up the host environment and two locks, then launches ExampleActivity with key strings
 * issued for those locks. It polls until isDone holds, and the test fails if runUntil gives up
 * first. After the Activity is torn down, the test prints what the server object recorded under
 * sdkService and regOpenLogService, then stops the server.
 */
package com.dalretec.miaodou.example;

import static com.dalretec.miaodou.stubs.HostApp.app;

import android.content.Intent;

import com.dalretec.miaodou.stubs.HostApp;
import com.dalretec.miaodou.stubs.KeyServer;
import com.dalretec.miaodou.stubs.LockStandIn;
import com.dalretec.miaodou.stubs.ServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Hosts ExampleActivity under Robolectric, with the host part, two locks and the server
 * stand-in, and runs the looper until its callbacks have arrived:
 * mvn -q test -Dtest=ExampleRunner
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {
    @Test
    public void run() throws Exception {
        ServerStandIn server = new ServerStandIn(0);
        HostApp.useServer(server);
        HostApp.setUpDevice();
        HostApp.setAppKey(HostApp.APP_KEY);
        // Each issue call below must match its lock. Its third argument repeats the string given
        // to that lock, and its sixth argument is that lock's address with the colons removed.
        LockStandIn.ble("A1:B2:C3:D4:E5:F6", "SSID2024A");
        LockStandIn.classic("0A:1B:2C:3D:4E:5F", "SSID2024C");
        Intent intent = new Intent(app(), ExampleActivity.class)
                .putExtra(ExampleActivity.EXTRA_BLE_KEY, KeyServer.issue("K1001", "20991231", "SSID2024A",
                        "SRV77", "PWD12345", "A1B2C3D4E5F6", "MDB0001"))
                .putExtra(ExampleActivity.EXTRA_CLASSIC_KEY, KeyServer.issue("K1002", "20991231", "SSID2024C",
                        "SRV78", "PWD54321", "0A1B2C3D4E5F", "MDA0001"));

        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class, intent).setup();
        if (!HostApp.runUntil(() -> controller.get().isDone())) {
            throw new AssertionError("the example's callbacks did not all arrive");
        }
        // Destroying the Activity runs its onDestroy, which unregisters the agent before the
        // records are read.
        controller.pause().stop().destroy();
        for (ServerStandIn.Record record : server.records("sdkService")) {
            System.out.println("[example] server stand-in received a first-use record: " + record.json);
        }
        System.out.println("[example] server stand-in received " + server.records("regOpenLogService").size()
                + " open-door records");
        server.stop();
    }
}
