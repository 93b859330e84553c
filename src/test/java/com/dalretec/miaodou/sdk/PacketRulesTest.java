/*
 * Unit-checks the packet and key rules beneath door opening, and the promotion parser, without a
 * lock or a server. It covers how an open request is encrypted and cut into framed blocks, how
 * frames are wrapped and answers unpacked and merged, and how an SSID is turned into an AES key.
 * It also covers when a key counts as expired and how promotion replies parse or throw.
 */
package com.dalretec.miaodou.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalretec.miaodou.sdk.common.util.AesCrypto;
import com.dalretec.miaodou.sdk.common.util.BlzxException;
import com.dalretec.miaodou.sdk.common.util.DataUtils;
import com.dalretec.miaodou.sdk.core.model.BigSurprise;
import com.dalretec.miaodou.sdk.core.model.MDVirtualKey;
import com.dalretec.miaodou.sdk.core.packet.CommandPacket;
import com.dalretec.miaodou.sdk.core.protocol.MDKeyProtocol;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** The packet, key and promotion rules that the open-door and promotion jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class PacketRulesTest {

    /**
     * A hand-built key with id2 derived from id exactly as getID2 does and type set to 4, so each
     * test varies only the expiry.
     */
    static MDVirtualKey key(String time) {
        MDVirtualKey key = new MDVirtualKey();
        key.id = "K1001";
        key.id2 = key.getID2();
        key.server_ssid = "SSID2024A";
        key.server_id = "SRV77";
        key.dataPassword = "PWD12345";
        key.time = time;
        key.type = 4;
        return key;
    }

    @Test
    public void openRequestIsWholeBlocksThatDecryptToAPacket() throws Exception {
        byte[] request = MDKeyProtocol.getInstance().buildOpenRequest(key("20991231"), "000000", System.currentTimeMillis());
        // The request holds whole 16-byte blocks only, so getBlock can slice it with no remainder.
        assertEquals(0, request.length % 16);
        // The request decrypts with the key unscrambled from the SSID, giving text that starts
        // with B8C124 and ends with twelve zeros and 76B7.
        byte[] plain = AesCrypto.decrypt(DataUtils.unscrambleKey("SSID2024A"), request);
        assertTrue(new String(plain).startsWith("B8C124"));
        assertTrue(new String(plain).endsWith("000000000000" + "76B7"));

        // Block i holds "DA", then its 16 encrypted bytes, then a two-character tag: "00" for the
        // first block, "01" for the second and "FF" for the last. Since index 1 is "01" and the
        // last is "FF", the request has at least three blocks.
        int last = request.length / 16 - 1;
        byte[] first = CommandPacket.getBlock(request, 0);
        assertEquals("DA", new String(first, 0, 2));
        assertArrayEquals(Arrays.copyOfRange(request, 0, 16), Arrays.copyOfRange(first, 2, 18));
        assertEquals("00", new String(first, 18, 2));
        assertEquals("01", new String(CommandPacket.getBlock(request, 1), 18, 2));
        assertEquals("FF", new String(CommandPacket.getBlock(request, last), 18, 2));
        // Past the last block, getBlock gives null rather than throwing.
        assertNull(CommandPacket.getBlock(request, last + 1));
    }

    @Test
    public void framesAndResponses() {
        assertEquals("A8D3xy95B4", new String(CommandPacket.wrapFrame("xy".getBytes())));

        byte[] answer = ("DA" + "0123456789abcdef" + "FF").getBytes();
        assertEquals("0123456789abcdef", new String(CommandPacket.extractPayload(answer)));
        assertEquals("FF", CommandPacket.extractResultCode(answer));
        // An answer too short for a 16-byte payload, or one not starting with DA, gives a null
        // payload and a null result code.
        assertNull(CommandPacket.extractPayload("DA0123".getBytes()));
        assertNull(CommandPacket.extractPayload(("XX" + "0123456789abcdef" + "FF").getBytes()));
        assertNull(CommandPacket.extractResultCode("XX01".getBytes()));

        // Merging starts from null and appends each answer's payload, so two answers give 32
        // bytes.
        byte[] merged = CommandPacket.mergeResponse(null, answer);
        merged = CommandPacket.mergeResponse(merged, answer);
        assertEquals("0123456789abcdef0123456789abcdef", new String(merged));
        // assertEquals on arrays compares references, so a null answer must return the very same
        // merged array. A malformed answer discards everything gathered and returns null.
        assertEquals(merged, CommandPacket.mergeResponse(merged, null));
        assertNull(CommandPacket.mergeResponse(merged, "DA01".getBytes()));
    }

    @Test
    public void unscrambledKeyAndExpiry() {
        // Eight characters give sixteen hex digits; seven characters or null give null.
        assertEquals("4446454843414247", DataUtils.unscrambleKey("ABCDEFGH"));
        assertNull(DataUtils.unscrambleKey("ABCDEFG"));
        assertNull(DataUtils.unscrambleKey(null));

        // Both the date-only and the date-and-time forms of time are read, and an empty time never
        // expires.
        assertTrue(DataUtils.isKeyExpired(key("20000101")));
        assertTrue(DataUtils.isKeyExpired(key("20000101235959")));
        assertFalse(DataUtils.isKeyExpired(key("20991231235959")));
        assertFalse(DataUtils.isKeyExpired(key("")));
    }

    @Test
    public void promotionsParseOrThrow() throws Exception {
        List<BigSurprise> list = BigSurprise.parseList(new JSONObject(
                "{\"code\":0,\"data\":[{\"title\":\"t1\",\"content\":\"c1\",\"url\":\"u1\"},{\"title\":\"t2\"}]}"));
        assertEquals(2, list.size());
        assertEquals("t1", list.get(0).title);
        assertEquals("c1", list.get(0).content);
        assertEquals("u1", list.get(0).url);
        assertEquals("t2", list.get(1).title);
        // Code 0 with no data is an empty list, not an error. A failing code becomes the
        // exception's status, and msg becomes its message.
        assertTrue(BigSurprise.parseList(new JSONObject("{\"code\":0}")).isEmpty());

        try {
            BigSurprise.parseList(new JSONObject("{\"code\":5,\"msg\":\"no community\"}"));
            fail();
        } catch (BlzxException e) {
            assertEquals(5, e.getStatusCode());
            assertEquals("no community", e.getMessage());
        }
        try {
            BigSurprise.parseList(null);
            fail();
        } catch (BlzxException expected) {
        }
    }
}
