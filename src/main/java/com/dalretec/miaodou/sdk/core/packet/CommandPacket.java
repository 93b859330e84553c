/*
 * Builds command packets to send and parses the blocks that come back. buildEncrypted AES-encrypts
 * the command data with a key made from the time, then buildPacket lays out ASCII header fields,
 * that ciphertext and an ASCII tail, optionally encrypting the whole packet again with the
 * constructor's key. getBlock cuts bytes into 20-byte blocks, wrapFrame puts data between fixed
 * ASCII markers, and extractPayload, extractResultCode and mergeResponse read replies in the same
 * block layout. buildPacket relies on versionCode and sessionKey, which buildEncrypted sets, so
 * call buildEncrypted first.
 */
package com.dalretec.miaodou.sdk.core.packet;

import android.annotation.SuppressLint;

import com.dalretec.miaodou.sdk.common.util.AesCrypt;
import com.dalretec.miaodou.sdk.common.util.CommonUtils;
import com.dalretec.miaodou.sdk.common.util.DataUtils;

import java.sql.Date;
import java.text.SimpleDateFormat;

/**
 * 命令包
 *
 */
@SuppressLint("SimpleDateFormat")
public class CommandPacket {
    /**
     * 包头
     */
    private String header = "B8C1";// 包头
    /**
     * 命令码
     */
    private String cmdCode = "24";
    /**
     * 替换命令码
     */
    private String alternateCmdCode = "24";// 替换命令码
    /**
     * 默认命令码
     */
    private String defaultCmdCode = "22";//默认命令码
    /**
     * 设备ID
     */
    private String deviceId;//设备ID
    /**
     * 版本
     */
    private String versionCode;// 版本
    /**
     * 时间戳
     */
    private String timestamp;// 时间戳
    /**
     * 序列
     */
    private String sequence = "000000"; // 序列
    /**
     * 长度
     */
    private String lengthHex;
    /**
     * 加密后的数据
     */
    private byte[] sessionKey;
    /**
     * 填充的0
     */
    private String paddingZeros = "00000000";
    /**
     * 保留位
     */
    private String reserved;// 保留
    /**
     * 包尾
     */
    private String trailer = "76B7";//包尾
    /**
     * 加密key
     */
    private String encryptionKey = null;

    /**
     * 构造函数
     *
     * @param deviceId
     * @param encryptionKey
     * @param alternateCmd
     */
    public CommandPacket(String deviceId, String encryptionKey,
                         boolean alternateCmd) {
        super();
        this.deviceId = deviceId;
        this.encryptionKey = encryptionKey;
        // The field cmdCode chosen here goes into the plain header; buildEncrypted's cmdCode
        // parameter is a separate value that only enters the encrypted data.
        if (alternateCmd) {
            cmdCode = alternateCmdCode;
        } else {
            cmdCode = defaultCmdCode;
        }
    }

    /**
     * 构建数据包
     *
     * @param cmdCode
     * @param serialHex
     * @param key
     * @param reserved
     * @param sequence
     * @param currentTime
     * @return
     */
    public byte[] buildEncrypted(String cmdCode, String serialHex,
                                 String key, String reserved, String sequence, long currentTime) {
        this.versionCode = "0C";
        // 对加密Key进行格式化
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMddHHmm");
        // The AES key is the eight digits MMddHHmm of currentTime followed by the reserved
        // argument, so the same time and reserved value always give the same key.
        String enKey = simpleDateFormat.format(new Date(currentTime));
        enKey = enKey + reserved;

        String dataForAes = cmdCode + serialHex + key;
        // The length is taken before padding and written in lowercase hex without zero-padding,
        // e.g. 40 characters gives 28 and 10 gives a, so this header field varies in width.
        this.lengthHex = Integer.toHexString(dataForAes.length());

        // Any exception from padding, encryption or buildPacket is printed and turns the result
        // into null.
        try {
            // 进行AES加密
            dataForAes = padToBlock(dataForAes);
            // The ciphertext is kept in sessionKey, which buildPacket places between the header
            // and the tail.
            this.sessionKey = AesCrypt.encrypt(enKey,
                    dataForAes.getBytes());

            return buildPacket(dataForAes, sequence, currentTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * 构建数据包
     *
     * @param dataForAes
     * @param sequence
     * @param currentTime
     * @return
     */
    public byte[] buildPacket(String dataForAes, String sequence,
                              long currentTime) {
        // 对序列进行格式化
        String sequenceForAes = sequence.substring(0, 4) + "10";
        // Only the first four characters of sequence are kept and 10 is appended, e.g. 123456
        // becomes 123410; a shorter sequence throws StringIndexOutOfBoundsException.
        this.sequence = sequenceForAes;

        // 对时间戳进行格式化
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
        this.timestamp = sdf.format(new Date(currentTime));

        byte[] ret = null;

        // This field always becomes 0000 in the tail, independent of the reserved argument that
        // buildEncrypted mixes into the AES key.
        this.reserved = "0000";

        // Layout: header, cmdCode, deviceId, versionCode, 12-digit timestamp, sequence and
        // lengthHex as ASCII, then the ciphertext if present, then paddingZeros, reserved and
        // trailer as ASCII.
        if (null == this.sessionKey) {
            ret = DataUtils
                    .concatAll((this.header + this.cmdCode + this.deviceId
                                    + this.versionCode + this.timestamp + this.sequence + this.lengthHex)
                                    .getBytes(),
                            (this.paddingZeros + this.reserved + this.trailer)
                                    .getBytes());
        } else {
            ret = DataUtils.concatAll(
                    (this.header + this.cmdCode + this.deviceId
                            + this.versionCode + this.timestamp + this.sequence + this.lengthHex)
                            .getBytes(),
                    this.sessionKey,
                    (this.paddingZeros + this.reserved + this.trailer)
                            .getBytes());
        }

        // 使用encryptionKey再次加密
        if (null != this.encryptionKey) {
            // If this outer encryption throws, the stack trace is printed and the packet is
            // returned without it.
            try {
                ret = AesCrypt.encrypt(this.encryptionKey, ret);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * 补0到16字节的整数倍
     *
     * @param dataForAes
     * @return
     */
    private String padToBlock(String dataForAes) {
        // Pads with ASCII '0' characters, not zero bytes, up to the next multiple of 16 bytes: 40
        // bytes gain eight, and an exact multiple such as 32 gains none.
        int bytesCount = dataForAes.getBytes().length;
        int dwCount = 0;
        if (bytesCount % 16 == 0) {
            dwCount = dataForAes.getBytes().length;
        } else {
            dwCount = dataForAes.getBytes().length / 16;
            dwCount = (dwCount + 1) * 16;
        }

        String zeros = new String(
                "00000000000000000000000000000000000000000000000000000000");
        zeros = zeros.substring(0, dwCount - dataForAes.getBytes().length);
        dataForAes += zeros;

        return dataForAes;
    }

    /**
     * 获取第N块数据
     *
     * @param recordBytes
     * @param index
     * @return
     */
    public static byte[] getBlock(byte[] recordBytes, int index) {
        // Only whole 16-byte blocks count, so bytes past the last multiple of 16 are never
        // returned, and an index beyond the last block gives null.
        int count = recordBytes.length / 16;
        if (index > (count - 1)) {
            return null;
        }

        byte[] ret = null;
        byte[] tmp = null;
        String indexStr;
        // Each block is DA, 16 data bytes and a two-character index, 20 bytes in all. For 48 bytes
        // count is 3, and indexes 0, 1 and 2 are labelled 00, 01 and FF; toHexString is lowercase,
        // so index 10 gets 0a.
        if (index == (count - 1)) {// 最后一块
            tmp = DataUtils.subBytes(recordBytes, index * 16, 16);
            indexStr = "FF";
            ret = DataUtils.concatAll("DA".getBytes(), tmp, indexStr.getBytes());
        } else {
            tmp = DataUtils.subBytes(recordBytes, index * 16, 16);
            indexStr = Integer.toHexString(index);
            if (indexStr.length() <= 1) {
                indexStr = "0" + indexStr;
            }

            ret = DataUtils.concatAll("DA".getBytes(), tmp, indexStr.getBytes());
        }

        return ret;
    }

    /**
     * 包装AES数据
     *
     * @param aesData
     * @return
     */
    public static byte[] wrapFrame(byte[] aesData) {
        String headerString = "A8D3";
        String trailerString = "95B4";

        return DataUtils.concatAll(headerString.getBytes(), aesData,
                trailerString.getBytes());
    }

    /**
     * 在返回结果中获取加密数据块
     *
     * @param responseBuff
     * @return
     */
    public static byte[] extractPayload(byte[] responseBuff) {
        String str = new String(responseBuff);
        // A reply must start with DA and hold at least 20 bytes, the size getBlock produces; the
        // 16 bytes after DA are returned.
        if (!CommonUtils.isNotEmpty(str)
                || (!str.startsWith("DA") || responseBuff.length < 20)) {
            return null;
        }

        return DataUtils.subBytes(responseBuff, 2, 16);
    }

    /**
     * 获取命令结果
     *
     * @param data
     * @return
     */
    public static String extractResultCode(byte[] data) {
        String str = new String(data);
        // Only the DA prefix is checked here; bytes 18 and 19, the two characters after the
        // 16-byte payload, are read as the result.
        if (!CommonUtils.isNotEmpty(str) || !str.startsWith("DA")) {
            return null;
        }

        // 获取命令结果
        byte[] resultCode = DataUtils.subBytes(data, 18, 2);
        return new String(resultCode);
    }

    /**
     * 合拼返回的数据
     *
     * @param buff
     * @param responseBuff
     * @return
     */
    public static byte[] mergeResponse(byte[] buff, byte[] responseBuff) {
        // A null reply leaves buff unchanged, a valid one is appended, and an invalid one discards
        // everything gathered so far by returning null.
        if (null == responseBuff) {
            return buff;
        }

        byte[] tmp = CommandPacket.extractPayload(responseBuff);
        if (null != tmp) {// 应该检测完整性。
            if (null == buff) {
                buff = tmp;
            } else {
                buff = DataUtils.concatAll(buff, tmp);
            }
        } else {
            buff = null;
        }

        return buff;
    }
}
