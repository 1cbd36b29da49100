package com.qcloud.cos;

import com.qcloud.cos.auth.BasicSessionCredentials;
import com.qcloud.cos.exception.CosClientException;
import com.qcloud.cos.model.PutObjectRequest;
import com.qcloud.cos.model.PutObjectResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Stand-in for the COS (object storage) client: it stores each object as a file
 * "root/bucket/key", root being the system property cos.stub.dir or "java.io.tmpdir/cos-stub",
 * and answers the stored file's MD5 as its ETag.
 */
public class COSClient {

    public COSClient(BasicSessionCredentials credentials, ClientConfig clientConfig) {
    }

    public PutObjectResult putObject(PutObjectRequest request) {
        String root = System.getProperty("cos.stub.dir",
                new File(System.getProperty("java.io.tmpdir"), "cos-stub").getPath());
        File stored = new File(new File(root, request.getBucketName()), request.getKey());
        try {
            Files.createDirectories(stored.getParentFile().toPath());
            Files.copy(request.getFile().toPath(), stored.toPath(), StandardCopyOption.REPLACE_EXISTING);
            try (FileInputStream input = new FileInputStream(stored)) {
                return new PutObjectResult(DigestUtils.md5Hex(input));
            }
        } catch (IOException e) {
            throw new CosClientException("can not store " + request.getKey() + ": " + e);
        }
    }

    public void shutdown() {
    }
}
