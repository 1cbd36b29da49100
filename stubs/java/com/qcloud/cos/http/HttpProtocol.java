package com.qcloud.cos.http;

/**
 * Stand-in for the COS SDK's class of this name (see COSClient).
 */
public enum HttpProtocol {
    http,
    https
}
