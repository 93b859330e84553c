/*
 * Exercises the key-string decoding and lock-answer parsing that go through the native library,
 * which init loads; that is why every test starts a server and calls init first. The first test
 * checks each field of a decoded key, how the pid selects the type, how expiry sets invalid, and
 * what a malformed string yields. The second feeds parseOpenData encrypted, plain and unparseable
 * 16-byte answers.
 */
package com.dalretec.miaodou.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dalretec.miaodou.sdk.common.util.AesCrypto;
import com.dalretec.miaodou.sdk.core.model.MDVirtualKey;
import com.dalretec.miaodou.sdk.core.protocol.MDKeyProtocol;
import com.dalretec.miaodou.stubs.HostApp;
import com.dalretec.miaodou.stubs.KeyServer;
import com.dalretec.miaodou.stubs.ServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** makeVirtualKey and the lock's answer, through libmiaodou_key_1. */
@RunWith(RobolectricTestRunner.class)
public class NativeLibraryTest {
    /**
     * Static so that the static make helper can use it; it is set from the Robolectric application
     * before each test.
     */
    private static Context context;
    private ServerStandIn server;

    @Before
    public void initAgent() throws Exception {
        server = new ServerStandIn(0); // init() posts its first-use record
        HostApp.useServer(server);
        context = RuntimeEnvironment.getApplication();
        MiaodouKeyAgent.init(context);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static MDVirtualKey make(String expiry, String pid) {
        return MiaodouKeyAgent.makeVirtualKey(context, "u1", "Gate", "c1",
                KeyServer.issue("K1001", expiry, "SSID2024A", "SRV77", "PWD12345", "A1B2C3D4E5F6", pid));
    }

    @Test
    public void makeVirtualKeyDecryptsTheKeyString() {
        MDVirtualKey key = make("20991231", "MDB0001");
        assertEquals("SRV77", key.server_id);
        assertEquals("PWD12345", key.dataPassword);
        assertEquals("K1001", key.id);
        assertEquals("4B31303031", key.id2);
        assertEquals("A1B2C3D4E5F6", key.address);
        assertEquals("SSID2024A", key.server_ssid);
        assertEquals("u1", key.userId);
        assertEquals(4, key.type);
        assertFalse(key.invalid);

        // A pid beginning with MDB or BLZXC gives type 4, and any other pid gives type 3. An
        // expiry of 20000101 marks the key invalid.
        assertEquals(3, make("20991231", "MDA0001").type);
        assertEquals(4, make("20991231", "BLZXC01").type);
        assertEquals(3, make("20991231", "BLZXA01").type);
        assertEquals(3, make("20991231", "OTHER").type);
        assertTrue(make("20000101", "MDB0001").invalid);

        // A string with only three &#-separated fields still returns a key: the caller's user,
        // name and community are kept, while the decoded fields stay null.
        MDVirtualKey bad = MiaodouKeyAgent.makeVirtualKey(context, "u1", "Gate", "c1", "K1&#20991231&#SSID");
        assertEquals("u1", bad.userId);
        assertEquals("Gate", bad.name);
        assertEquals("c1", bad.community);
        assertNull(bad.id);
        assertNull(bad.server_id);
    }

    @Test
    public void parseOpenDataReadsEncryptedPlainAndGarbage() throws Exception {
        MDKeyProtocol protocol = MDKeyProtocol.getInstance();
        byte[] encrypted = AesCrypto.encrypt("PWD12345", Arrays.copyOf("1C0".getBytes(), 16));
        // Encrypted "1C0" comes back starting with '0', and "1C2" with '2', so the leading "1C" is
        // not part of the result.
        assertEquals('0', protocol.parseOpenData(encrypted, "SSID2024A", "1C", "PWD12345").charAt(0));
        byte[] refused = AesCrypto.encrypt("PWD12345", Arrays.copyOf("1C2".getBytes(), 16));
        assertEquals('2', protocol.parseOpenData(refused, "SSID2024A", "1C", "PWD12345").charAt(0));

        // An unencrypted 16-byte answer that holds just a status digit is returned as that digit
        // alone.
        for (String status : new String[]{"0", "2", "7"}) {
            byte[] plain = Arrays.copyOf(status.getBytes(), 16);
            assertEquals(status, protocol.parseOpenData(plain, "SSID2024A", "1C", "PWD12345"));
        }
        // Sixteen bytes that fit neither form give null.
        assertNull(protocol.parseOpenData("0123456789abcdef".getBytes(), "SSID2024A", "1C", "PWD12345"));
    }
}
