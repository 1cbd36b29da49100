/*
 * Holds bucket, key, file; unlike the COS SDK, drops metadata.
 */
package com.qcloud.cos.model;

import java.io.File;

/**
 * Stand-in for the COS SDK's class of this name (see COSClient).
 */
public class PutObjectRequest {
    private final String bucketName;
    private final String key;
    private final File file;

    public PutObjectRequest(String bucketName, String key, File file) {
        this.bucketName = bucketName;
        this.key = key;
        this.file = file;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getKey() {
        return key;
    }

    public File getFile() {
        return file;
    }

    public void setMetadata(ObjectMetadata metadata) {
    }
}
