package com.tencent.bugly.symtabtool.proguard;

import java.io.IOException;

/**
 * Stand-in for the Android STIF converter (see StifTool): the ELF files directly in the -i folder.
 */
public class AndroidStifTool {

    public static void run(String[] args) throws IOException {
        StifTool.run(args, "", 0x7F454C46);
    }
}
