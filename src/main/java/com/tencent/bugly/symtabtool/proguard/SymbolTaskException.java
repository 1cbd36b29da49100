package com.tencent.bugly.symtabtool.proguard;

/**
 * A failed step of a symbol task, with the pipeline's error type (see ErrorCategory) and the
 * plug-in's error code.
 */
public class SymbolTaskException extends Exception {
    private final int errorType;
    private final int errorCode;

    public SymbolTaskException(String message, int errorType, int errorCode) {
        super(message);
        this.errorType = errorType;
        this.errorCode = errorCode;
    }

    public int getErrorType() {
        return errorType;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
