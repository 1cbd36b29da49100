/*
 * Writes a flat zip from a list of paths, streaming each file's bytes into an entry named by its
 * last path component.
 */
package com.tencent.bugly.symtabtool.proguard;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

    /**
     * Writes one zip holding each given file under its own name.
     */
    public static void zipFiles(String zipPath, String[] paths) throws IOException {
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipPath))) {
            for (String path : paths) {
                File file = new File(path);
                // Only the bare name is kept, so two paths that share a file name make
                // putNextEntry throw ZipException on the second one.
                zos.putNextEntry(new ZipEntry(file.getName()));
                Files.copy(file.toPath(), zos);
                zos.closeEntry();
            }
        }
    }
}
