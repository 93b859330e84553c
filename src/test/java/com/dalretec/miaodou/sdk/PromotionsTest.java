/*
 * Checks that promotions are fetched only after setNeedSurprise(true), are delivered to the
 * listener as a list, and are dropped once the agent is unregistered. An empty community yields a
 * callback with a null list. A reply in a charset other than the phone's must still decode
 * correctly.
 */
package com.dalretec.miaodou.sdk;

import static com.dalretec.miaodou.stubs.HostApp.app;
import static com.dalretec.miaodou.stubs.HostApp.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalretec.miaodou.stubs.HostApp;
import com.dalretec.miaodou.stubs.ServerStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PromotionsTest {
    private ServerStandIn server;

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void promotionsComeOnlyWhenWanted() throws Exception {
        server = new ServerStandIn(0);
        HostApp.useServer(server);
        HostApp.setAppKey(HostApp.APP_KEY);
        MiaodouKeyAgent.init(app());
        // Waiting for the first-use record keeps that request out of the counts taken below.
        assertTrue(runUntil(() -> server.records("sdkService").size() == 1));
        RecordingListener listener = new RecordingListener();
        MiaodouKeyAgent.setMDActionListener(listener);

        int requests = server.requestCount();
        MiaodouKeyAgent.getSurprise("u1", "c1", "20261215");
        // Nothing is expected to happen, so the test can only wait and then confirm that no
        // request reached the server and no event fired.
        Thread.sleep(300);
        runUntil(() -> true);
        assertEquals(requests, server.requestCount());
        assertTrue(listener.events.isEmpty());

        MiaodouKeyAgent.setNeedSurprise(true);
        MiaodouKeyAgent.getSurprise("u1", "c1", "20261215");
        assertTrue(runUntil(() -> listener.events.size() == 1));
        assertEquals(2, listener.surprises.size());
        assertEquals("Spring sale", listener.surprises.get(0).title);
        assertEquals("http://estate.example/parking", listener.surprises.get(1).url);

        MiaodouKeyAgent.getSurprise("u1", "", "20261215");
        assertTrue(runUntil(() -> listener.events.size() == 2));
        assertNull(listener.surprises);
        assertEquals(List.of("onOpendoorGetSurpirsed 2", "onOpendoorGetSurpirsed null"), listener.events);

        // The charset is set on the server before this request, and the title must match the
        // expected text exactly.
        server.charset = "GBK"; // a server that answers in another charset than the phone's
        MiaodouKeyAgent.getSurprise("u1", "c3", "20261215");
        assertTrue(runUntil(() -> listener.events.size() == 3));
        assertEquals("\u95e8\u7981\u5347\u7ea7", listener.surprises.get(0).title);

        int before = server.requestCount();
        MiaodouKeyAgent.getSurprise("u1", "c1", "20261215");
        MiaodouKeyAgent.unregisterMiaodouAgent(); // before the answer comes
        // The request still reaches the server, but after the wait no fourth event may appear.
        assertTrue(runUntil(() -> server.requestCount() == before + 1));
        Thread.sleep(500);
        runUntil(() -> true);
        assertEquals(3, listener.events.size());
    }
}
