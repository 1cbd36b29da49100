package com.qcloud.cos.region;

/**
 * Stand-in for the COS SDK's class of this name (see COSClient).
 */
public class Region {

    public Region(String region) {
    }
}
