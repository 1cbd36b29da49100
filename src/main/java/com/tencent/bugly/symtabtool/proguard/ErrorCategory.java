package com.tencent.bugly.symtabtool.proguard;

/**
 * The pipeline's error types: 1 user, 2 third party, 3 plug-in.
 */
public enum ErrorCategory {
    USER(1),
    PLUGIN(3);

    private final int num;

    ErrorCategory(int num) {
        this.num = num;
    }

    public int getNum() {
        return num;
    }
}
