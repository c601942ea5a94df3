package com.calrenor.base.Exception;

/**
 * SDK请求异常
 */
public class SdkException extends Exception {

    public SdkException(String message) {
        super(message);
    }
}
