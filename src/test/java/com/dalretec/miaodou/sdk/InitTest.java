/*
 * Checks that init posts exactly one first-use record to the sdkService endpoint and that a second
 * init posts none. The record's JSON body must carry the app key, the host package and
 * JAR_VERSION, and the request's own sdkVersion must match too.
 */
package com.dalretec.miaodou.sdk;

import static com.dalretec.miaodou.stubs.HostApp.app;
import static com.dalretec.miaodou.stubs.HostApp.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalretec.miaodou.stubs.HostApp;
import com.dalretec.miaodou.stubs.ServerStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InitTest {
    private ServerStandIn server;

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void firstInitSendsOneFirstUseRecord() throws Exception {
        server = new ServerStandIn(0);
        HostApp.useServer(server);
        HostApp.setAppKey(HostApp.APP_KEY);

        MiaodouKeyAgent.init(app());
        assertTrue(runUntil(() -> server.records("sdkService").size() == 1));
        ServerStandIn.Record record = server.records("sdkService").get(0);
        JSONObject firstUse = new JSONObject(record.json);
        assertEquals(HostApp.APP_KEY, firstUse.getString("appKey"));
        assertEquals(app().getPackageName(), firstUse.getString("appPackage"));
        assertEquals(MiaodouKeyAgent.JAR_VERSION, firstUse.getString("sdkVersion"));
        assertEquals(MiaodouKeyAgent.JAR_VERSION, record.sdkVersion);

        MiaodouKeyAgent.init(app());
        // No event signals that nothing was sent, so the test sleeps, calls runUntil with a
        // condition that is already true, and only then checks that the count is still 1.
        Thread.sleep(300);
        runUntil(() -> true);
        assertEquals(1, server.records("sdkService").size());
    }
}
