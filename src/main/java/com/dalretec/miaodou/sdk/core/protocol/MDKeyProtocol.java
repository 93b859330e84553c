/*
 * Builds encrypted open-door requests for a virtual key and turns the lock's reply into a
 * one-character status. buildOpenRequest hashes server_id plus id2, unscrambles server_ssid and
 * passes both to a CommandPacket. parseKeyResponse sends the reply through parseOpenData, which
 * tries the native decoder first and otherwise matches fixed hex patterns. One lazily created
 * instance holds the valid flag, and only that fallback path writes it.
 */
package com.dalretec.miaodou.sdk.core.protocol;

import android.util.Log;

import com.dalretec.miaodou.sdk.common.util.CommonUtils;
import com.dalretec.miaodou.sdk.common.util.DataUtils;
import com.dalretec.miaodou.sdk.common.util.HashUtils;
import com.dalretec.miaodou.sdk.common.util.MDLog;
import com.dalretec.miaodou.sdk.core.model.MDVirtualKey;
import com.dalretec.miaodou.sdk.core.packet.CommandPacket;

/**
 * 钥匙开门协议
 */ 
public class MDKeyProtocol {
    
    /**
     * Written only when native parsing fails: true when the reply's second hex byte is "00" and
     * its hex text is 34 characters long. A successful native parse leaves the previous value
     * unchanged.
     */
    private boolean valid=false;
    
    public boolean isValid(){
        return valid;
    }
    
    private static MDKeyProtocol instance;
    
    private MDKeyProtocol() {
    }
    
    /**
     * Creates the shared instance on the first call and returns that same object on every later
     * call.
     */
    public static MDKeyProtocol getInstance() {
        if (instance == null) {
            instance = new MDKeyProtocol();
        }
        return instance;
    }
    
    // open door request
    public byte[] buildOpenRequest(MDVirtualKey key, String sessionCode,
            long baseTimestamp) {
        MDLog.info("KeyProtocol", "key.server_id: " + key.server_id
                + " key.id2: " + key.id2);
        String mac = HashUtils.hash(key.server_id + key.id2);
        CommandPacket cp;
        MDLog.info("KeyProtocol", "server_ssid: " + key.server_ssid);
        String rKey=DataUtils.unscrambleKey(key.server_ssid);

        // Key types 3 and 0 build the packet with the final flag false; every other type passes
        // true.
        if (key.type == 3 || key.type == 0)
            cp = new CommandPacket(DataUtils.randomHexCode(), rKey, false);
        else
            cp = new CommandPacket(DataUtils.randomHexCode(), rKey, true);
        
        return cp.buildEncrypted(mac, key.id2, key.time, key.dataPassword,
                sessionCode, baseTimestamp);
    }
    
    public String parseKeyResponse(byte[] response,
            MDVirtualKey key) {
        // Zeroes bytes 1 and 2 of the caller's array in place before parsing, so the caller's
        // array is changed too.
        response[1] = 0;
        response[2] = 0;
        String parsed = parseOpenData(response,
                key.server_ssid, "1C",
                key.dataPassword);
        String status;
        if (CommonUtils.isNotEmpty(parsed)) {
            // Only the first character of the decoded text is returned as the status; empty or
            // null results give null.
            status = parsed.substring(0, 1);
        } else {
            Log.e("KeyProtocol", "string err");
            return null;
        }

        return status;
    }
    
    private String zeroResultPattern = "30000000000000000000000000000000";
    private String sevenResultPattern = "37000000000000000000000000000000";
    private String twoResultPattern = "32000000000000000000000000000000";

    public String parseOpenData(byte[] data, String server_ssid,
            String commandCode, String dataPwd) {

        /* 目标设备无响应 */
        if (data == null) {
            MDLog.error("KeyProtocol", "target device response null");
            return null;
        }
        MDLog.info("KeyProtocol", "Parse data: " + CommonUtils.toHexString(data));

        // Decoded native bytes become a String in the platform default charset.
        byte[] parsedData = parseNativeOpenData(data, data.length, server_ssid,
                commandCode, dataPwd);
        if (parsedData != null) {
            String parsedStr = new String(parsedData);
            MDLog.debug("KeyProtocol", "NativeParseOpenData = |" + parsedStr
                    + "|");

            return parsedStr;
        }
        MDLog.info("KeyProtocol", "parseNativeOpenData got null response");

        // native parsing failed: match the raw hex response instead
        String dataStr = CommonUtils.toHexString(data);
        String op = dataStr.substring(2, 4);
        String opPattern = "00";
        if (opPattern.equals(op) && dataStr.length() == 34) {
            valid = true;
        } else {
            valid = false;
        }

        // Checked in the order seven, zero, two, so a reply holding more than one pattern returns
        // the first match; no match returns null.
        if (dataStr.contains(sevenResultPattern))
            return "7";
        if (dataStr.contains(zeroResultPattern))
            return "0";
        if (dataStr.contains(twoResultPattern))
            return "2";

        return null;
    }

    private native byte[] parseNativeOpenData(byte[] data, int len,
            String server_ssid, String commandCode, String dataPwd);

    
    // Lowercase hex form of the bytes; null for null or empty input
    public static String toHexString(byte[] bData) {
        StringBuilder sb = new StringBuilder("");
        if (bData != null && bData.length > 0) {
            for (int i = 0; i < bData.length; ++i) {
                // Masking with 0xff keeps negative bytes to two digits, e.g. -1 gives "ff". Values
                // below 16 get a leading zero, e.g. 10 gives "0a".
                String curString = Integer
                        .toHexString((bData[i] & 0xff));
                if (curString.length() < 2)
                    sb.append(0);
                sb.append(curString);
            }
        } else {
            return null;
        }
        return sb.toString();
    }
    
}
