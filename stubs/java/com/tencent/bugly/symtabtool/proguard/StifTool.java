/*
 * -i and -o each take the next argument, and any other argument becomes a flag. Files shorter than
 * four bytes, or whose first big-endian int matches no magic, are skipped. When none match, no zip
 * is written at all.
 */
package com.tencent.bugly.symtabtool.proguard;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Stand-in for the STIF converters that AndroidStifTool and IosStifTool share. A real converter
 * turns debug info into symbol tables; this one only finds the binaries by their magic number and
 * writes, for each, an entry "name.stif" with its uuid (the binary's MD5), its path and the flags.
 */
class StifTool {

    static void run(String[] args, String binaryFolder, int... magics) throws IOException {
        String source = null;
        String dest = null;
        List<String> flags = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if ("-i".equals(args[i]) && i + 1 < args.length) {
                source = args[++i];
            } else if ("-o".equals(args[i]) && i + 1 < args.length) {
                dest = args[++i];
            } else {
                flags.add(args[i]);
            }
        }
        if (source == null || dest == null) {
            throw new IllegalArgumentException("usage: -i <source> -o <dest zip> [flags]");
        }
        List<File> binaries = new ArrayList<>();
        File[] files = new File(source, binaryFolder).listFiles(File::isFile);
        if (files != null) {
            for (File file : files) {
                if (startsWithMagic(file, magics)) {
                    binaries.add(file);
                }
            }
        }
        if (binaries.isEmpty()) {
            return;
        }
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(dest))) {
            for (File binary : binaries) {
                String stif;
                try (FileInputStream input = new FileInputStream(binary)) {
                    stif = "uuid:" + DigestUtils.md5Hex(input) + "\nfile:" + binary.getCanonicalPath()
                            + "\nflags:" + String.join(" ", flags) + "\n";
                }
                zos.putNextEntry(new ZipEntry(binary.getName() + ".stif"));
                zos.write(stif.getBytes(StandardCharsets.UTF_8));
                zos.closeEntry();
            }
        }
    }

    private static boolean startsWithMagic(File file, int[] magics) throws IOException {
        try (DataInputStream input = new DataInputStream(new FileInputStream(file))) {
            int head = input.readInt();
            for (int magic : magics) {
                if (head == magic) {
                    return true;
                }
            }
            return false;
        } catch (EOFException e) {
            return false;
        }
    }
}
