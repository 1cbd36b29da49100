/*
 * Logs an error with its pipeline type and code, then throws it as SymbolTaskException. report
 * never returns normally, so the code after a call to it never runs.
 */
package com.tencent.bugly.symtabtool.proguard;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ErrorReporter {
    private static final Logger logger = LoggerFactory.getLogger(ErrorReporter.class);

    /**
     * Logs the error and ends the task with it.
     */
    public static void report(String message, int errorType, int errorCode) throws SymbolTaskException {
        logger.error("error type:{} code:{} message:{}", errorType, errorCode, message);
        throw new SymbolTaskException(message, errorType, errorCode);
    }

    public static String buildMessage(Exception e) {
        return e.toString();
    }
}
