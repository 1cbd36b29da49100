package com.tencent.bugly.symtabtool.proguard;

import org.apache.commons.lang3.StringUtils;

public class PlatformUtils {

    /**
     * The pipeline's platform selector hands the code over as decimal text, such as "1" or "12".
     */
    public static int toPlatformCode(String platform) throws SymbolTaskException {
        if (!StringUtils.isBlank(platform)) {
            try {
                return Integer.parseInt(platform);
            } catch (NumberFormatException e) {
                // reported below
            }
        }
        ErrorReporter.report("platform is invalid: " + platform, ErrorCategory.USER.getNum(), 3017);
        return 0;
    }
}
