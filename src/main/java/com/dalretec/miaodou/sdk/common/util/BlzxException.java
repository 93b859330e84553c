/*
 * Checked exception for this SDK that carries a message, a cause or both, plus an optional integer
 * status code.
 */
package com.dalretec.miaodou.sdk.common.util;

/**
 * <p>
 * 自定义异常
 * </p>
 *
 */
public class BlzxException extends Exception {

    /**
     * Remains -1 unless a constructor that takes statusCode is used; getStatusCode returns
     * whatever is stored here.
     */
    private int statusCode = -1;

    /** Constructs a BlzxException with the specified detail message. */
    public BlzxException(String msg) {
        super(msg);
    }

    /** Constructs a BlzxException with the specified Exception as a nested cause. */
    public BlzxException(Exception cause) {
        super(cause);
    }

    /** Constructs a BlzxException with the specified detail message and a status code */
    public BlzxException(String msg, int statusCode) {
        super(msg);
        this.statusCode = statusCode;
    }

    /**
     * Constructs a BlzxException with the specified detail message and nested exception
     * */
    public BlzxException(String msg, Exception cause) {
        super(msg, cause);
    }

    public BlzxException(String msg, Exception cause, int statusCode) {
        super(msg, cause);
        this.statusCode = statusCode;
    }

    /** Get the status code */
    public int getStatusCode() {
        return statusCode;
    }

}
