package com.tencent.bugly.symtabtool.proguard;

import java.io.File;
import java.io.IOException;

/**
 * The workspace the agent runs the plug-in in, and the plug-in's own folders inside it.
 */
public class BuildEnvironment {
    public static String buildDir = System.getProperty("user.dir");

    public static File getWorkDir() {
        return new File(buildDir, "symbol_upload_work");
    }

    public static File getSymbolDir() {
        return new File(getWorkDir(), "symbols");
    }

    /**
     * Removes what an earlier run left in the work dir, then makes both folders again, empty.
     */
    public static void checkEnvironment() throws IOException {
        org.apache.commons.io.FileUtils.deleteDirectory(getWorkDir());
        if (!getSymbolDir().mkdirs()) {
            throw new IOException("can not create " + getSymbolDir());
        }
    }
}
