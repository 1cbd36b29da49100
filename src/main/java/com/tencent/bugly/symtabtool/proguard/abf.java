/*
 * Groups two nested enums, a and c, of two constants each.
 */
package com.tencent.bugly.symtabtool.proguard;

public class abf {

    /**
     * Build package types.
     */
    public enum a {
        APP,
        MODULE
    }

    /**
     * Environments.
     */
    public enum c {
        RELEASE,
        DEV
    }
}
