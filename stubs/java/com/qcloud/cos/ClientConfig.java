package com.qcloud.cos;

import com.qcloud.cos.http.HttpProtocol;
import com.qcloud.cos.region.Region;

/**
 * Stand-in for the COS SDK's class of this name (see COSClient).
 */
public class ClientConfig {

    public ClientConfig(Region region) {
    }

    public void setHttpProtocol(HttpProtocol httpProtocol) {
    }
}
