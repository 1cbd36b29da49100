package com.qcloud.cos.model;

/**
 * Stand-in for the COS SDK's class of this name (see COSClient).
 */
public class PutObjectResult {
    private final String eTag;

    public PutObjectResult(String eTag) {
        this.eTag = eTag;
    }

    public String getETag() {
        return eTag;
    }
}
