package com.qcloud.cos.exception;

/**
 * Stand-in for the COS SDK's class of this name (see COSClient).
 */
public class CosClientException extends RuntimeException {

    public CosClientException(String message) {
        super(message);
    }
}
