/*
 * Creating one only logs the code and message at error level.
 */
package com.dalretec.miaodou.sdk.common.util;

/**
 * 报告错误
 */
public class ErrorNotifier {
    public ErrorNotifier(int code, String message) {
        MDLog.error("ErrorNotifier", "Error " + code + ": " + message);
    }
}
