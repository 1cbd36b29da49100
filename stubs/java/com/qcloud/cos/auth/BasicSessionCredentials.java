package com.qcloud.cos.auth;

/**
 * Stand-in for the COS SDK's class of this name (see COSClient).
 */
public class BasicSessionCredentials {

    public BasicSessionCredentials(String secretId, String secretKey, String sessionToken) {
    }
}
