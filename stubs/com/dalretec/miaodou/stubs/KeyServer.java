/*
 * Stand-in for the key server, which can't be had here: it issues key strings the way
 * MiaodouKeyAgent.makeVirtualKey reads them,
 * "id&#expiry&#server_ssid&#enc(server_id)&#enc(dataPassword)&#mac&#pid", where enc(x) is the
 * upper-case hex of AES-128-ECB of x zero-padded to 16 bytes, under the first 16 characters of
 * MDVirtualKey.getDBKey(id).
 */
package com.dalretec.miaodou.stubs;

import com.dalretec.miaodou.sdk.common.util.AesCrypto;
import com.dalretec.miaodou.sdk.core.model.MDVirtualKey;

import java.util.Arrays;

public final class KeyServer {
    private KeyServer() {
    }

    public static String issue(String id, String expiry, String serverSsid, String serverId,
                               String dataPassword, String mac, String pid) {
        String dbKey = MDVirtualKey.getDBKey(id).substring(0, 16);
        return String.join("&#", id, expiry, serverSsid, encrypt(dbKey, serverId),
                encrypt(dbKey, dataPassword), mac, pid);
    }

    static String encrypt(String key, String text) {
        try {
            return AesCrypto.toHex(AesCrypto.encrypt(key, Arrays.copyOf(text.getBytes(), 16)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
