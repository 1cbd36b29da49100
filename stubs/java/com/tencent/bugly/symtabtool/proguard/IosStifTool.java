package com.tencent.bugly.symtabtool.proguard;

import java.io.IOException;

/**
 * Stand-in for the iOS STIF converter (see StifTool): the Mach-O files in the dSYM's DWARF folder.
 */
public class IosStifTool {

    public static void run(String[] args) throws IOException {
        StifTool.run(args, "Contents/Resources/DWARF",
                0xFEEDFACE, 0xCEFAEDFE, 0xFEEDFACF, 0xCFFAEDFE, 0xCAFEBABE, 0xBEBAFECA);
    }
}
