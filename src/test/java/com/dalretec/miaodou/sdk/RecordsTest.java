/*
 * Follows open-door records from end to end against a ServerStandIn. It first seeds RecordStore
 * and FileStore with two records, as an earlier offline run would leave them. It then checks that
 * init posts the readable one to regOpenLogService and deletes its file, while the one the server
 * rejects keeps its file. Next, openDoor on an expired key posts a record while online. With the
 * active network set to null, the same call writes the record to a file instead of posting it.
 */
package com.dalretec.miaodou.sdk;

import static com.dalretec.miaodou.stubs.HostApp.app;
import static com.dalretec.miaodou.stubs.HostApp.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.dalretec.miaodou.sdk.core.model.MDVirtualKey;
import com.dalretec.miaodou.sdk.core.storage.FileStore;
import com.dalretec.miaodou.sdk.core.storage.RecordStore;
import com.dalretec.miaodou.stubs.HostApp;
import com.dalretec.miaodou.stubs.KeyServer;
import com.dalretec.miaodou.stubs.ServerStandIn;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Open-door records: posted online, cached offline, and synced by the process's first init(). */
@RunWith(RobolectricTestRunner.class)
public class RecordsTest {
    private ServerStandIn server;

    @After
    public void stopServer() {
        server.stop();
    }

    private List<ServerStandIn.Record> logs() {
        return server.records("regOpenLogService");
    }

    @Test
    public void recordsArePostedOrCachedThenSynced() throws Exception {
        // Port 0 has the system choose a free port; useServer reads the real one through getPort.
        server = new ServerStandIn(0);
        HostApp.useServer(server);
        HostApp.setAppKey(HostApp.APP_KEY);
        // Left by an earlier run of the app without network: one readable record, one that the server refuses.
        for (String[] cached : new String[][]{{"1000", "{\"errorCode\":\"-2002\"}"}, {"1001", "not a record"}}) {
            new RecordStore(app()).addRecord(cached[0]);
            new FileStore(app(), cached[0]).write(cached[1]);
        }

        MiaodouKeyAgent.init(app());
        assertTrue(runUntil(() -> !new FileStore(app(), "1000").fileExists()));
        assertEquals(1, logs().size());
        // The SDK posts the cached object inside a JSON array, so errorCode is read from element
        // 0.
        assertEquals("-2002", new JSONArray(logs().get(0).json).getJSONObject(0).getString("errorCode"));
        // The server kept only one record, so it answered the unreadable body with an error, and
        // the SDK kept this file.
        assertTrue(new FileStore(app(), "1001").fileExists());

        RecordingListener listener = new RecordingListener();
        MiaodouKeyAgent.setMDActionListener(listener);
        MDVirtualKey expired = MiaodouKeyAgent.makeVirtualKey(app(), "u1", "Gate", "c1",
                KeyServer.issue("K1001", "20000101", "SSID2024A", "SRV77", "PWD12345", "A1B2C3D4E5F6", "MDB0001"));
        MiaodouKeyAgent.openDoor(expired);
        assertEquals(List.of("onError 1008 -2018"), listener.events);
        assertTrue(runUntil(() -> logs().size() == 2));
        JSONArray posted = new JSONArray(logs().get(1).json);
        assertEquals("-2018", posted.getJSONObject(0).getString("errorCode"));
        assertEquals("u1", posted.getJSONObject(0).getString("userId"));
        assertEquals(HostApp.APP_KEY, posted.getJSONObject(0).getString("appKey"));

        // A null active network in the ConnectivityManager shadow makes the device look offline to
        // the SDK.
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Thread.sleep(2); // record ids are the time in ms
        MiaodouKeyAgent.openDoor(expired);
        String cachedId = null;
        for (String id : new RecordStore(app()).getRecordKeys()) {
            FileStore file = new FileStore(app(), id);
            if (file.fileExists() && file.read().contains("-2018")) {
                cachedId = id;
            }
        }
        assertFalse(cachedId == null);
        Thread.sleep(300);
        // With a condition that already holds, runUntil skips its loop and only runs the
        // main-looper tasks already due, without moving the clock; an unchanged count of 2 shows
        // the offline record was cached, not posted.
        runUntil(() -> true);
        assertEquals(2, logs().size());
    }
}
