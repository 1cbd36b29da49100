package com.tencent.bugly.symtabtool.proguard;

/**
 * One entry of the component-list JSON file.
 */
public class abl {
    private String componentName;
    private String componentBundleId;

    public String getComponentName() {
        return componentName;
    }

    public String getComponentBundleId() {
        return componentBundleId;
    }
}
