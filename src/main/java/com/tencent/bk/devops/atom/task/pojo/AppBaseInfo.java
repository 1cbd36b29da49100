/*
 * Mutable bean holding a version and a bundle id; the fields are protected, so subclasses such as
 * ApkInfo can read them directly.
 */
package com.tencent.bk.devops.atom.task.pojo;

public class AppBaseInfo {
    protected String version;
    protected String bundleId;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getBundleId() {
        return bundleId;
    }

    public void setBundleId(String bundleId) {
        this.bundleId = bundleId;
    }

}
