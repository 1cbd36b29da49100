/*
 * Maps a platform name, through PlatformUtils, or a numeric code to the matching task. Codes 1, 5,
 * 11, 16 and 19 share CommonSymbolTask, which receives the code; any unlisted code yields null,
 * which callers must check.
 */
package com.tencent.bugly.symtabtool.proguard;

public class SymbolTaskFactory {

    public static BaseSymbolTask createTaskByName(String platform) throws SymbolTaskException {
        return createTask(PlatformUtils.toPlatformCode(platform));
    }

    public static BaseSymbolTask createTask(int platform) {
        BaseSymbolTask task = null;
        if (platform == 1 || platform == 11
                || platform == 5 || platform == 16 || platform == 19) {
            task = new CommonSymbolTask(platform);
        } else if (platform == 2) {
            task = new ProguardSymbolTask();
        } else if (platform == 4) {
            task = new DwarfSymbolTask();
        }else if(platform == 10){
            task = new WindowsSymbolTask();
        }else if(platform == 12){
            task = new ElfSymbolTask(platform);
        }
        return task;
    }

}
