/*
 * Plain mutable bean that adds to the inherited version and bundle id a list of the architectures
 * an APK supports.
 */
package com.tencent.bk.devops.atom.task.pojo;

import java.util.List;

public class ApkInfo extends AppBaseInfo {
    List<String> apkArchList;

    public List<String> getApkArchList() {
        return apkArchList;
    }

    public void setApkArchList(List<String> apkArchList) {
        this.apkArchList = apkArchList;
    }
}
