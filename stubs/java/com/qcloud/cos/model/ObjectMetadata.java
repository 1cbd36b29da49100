package com.qcloud.cos.model;

/**
 * Stand-in for the COS SDK's class of this name (see COSClient).
 */
public class ObjectMetadata {

    public void setSecurityToken(String securityToken) {
    }
}
