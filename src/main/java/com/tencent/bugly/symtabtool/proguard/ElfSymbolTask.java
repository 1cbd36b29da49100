package com.tencent.bugly.symtabtool.proguard;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Linux ELF files (code 12): a folder counts when it holds a file that starts with the ELF magic,
 * since Linux binaries have no fixed suffix.
 */
public class ElfSymbolTask extends CommonSymbolTask {
    private static final int ELF_MAGIC = 0x7F454C46;

    public ElfSymbolTask(int platform) {
        super(platform);
    }

    @Override
    protected boolean isSymbolFile(File file) throws IOException {
        try (DataInputStream input = new DataInputStream(new FileInputStream(file))) {
            return input.readInt() == ELF_MAGIC;
        } catch (EOFException e) {
            return false;
        }
    }
}
