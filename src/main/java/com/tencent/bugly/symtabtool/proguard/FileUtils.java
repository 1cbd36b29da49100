/*
 * File helpers reached through one shared instance: a copy that overwrites the target, and a flat
 * zip of one folder's own files built through ZipUtils.
 */
package com.tencent.bugly.symtabtool.proguard;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

public class FileUtils {
    public static final FileUtils instance = new FileUtils();

    public void copyFile(File from, File to) throws IOException {
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Zips the files directly in dir, each under its own name.
     */
    public void zipDirectory(File dir, File zip) throws IOException {
        List<String> paths = new ArrayList<>();
        // Only plain files are taken, so subfolders and their contents stay out of the zip; a
        // missing dir gives null and so an empty path list.
        File[] files = dir.listFiles(File::isFile);
        if (files != null) {
            for (File file : files) {
                paths.add(file.getPath());
            }
        }
        ZipUtils.zipFiles(zip.getPath(), paths.toArray(new String[0]));
    }
}
