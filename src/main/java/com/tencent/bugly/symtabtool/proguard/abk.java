/*
 * Reads a whole file as UTF-8 text. A failed read is logged as a warning instead of being thrown.
 */
package com.tencent.bugly.symtabtool.proguard;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class abk {
    private static final Logger logger = LoggerFactory.getLogger(abk.class);

    /**
     * The file's text, or "" when it can't be read.
     */
    public static String a(File file) {
        try {
            return org.apache.commons.io.FileUtils.readFileToString(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            logger.warn("can not read {}: {}", file, e.toString());
            // A caller can't tell a failed read from an empty file, since both give "".
            return "";
        }
    }
}
