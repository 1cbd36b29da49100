/*
 * Turns each given native library directory into a STIF zip beside it by passing arguments to
 * AndroidStifTool, gathers the symbol details for each zip that was produced, and bundles those
 * zips into one archive. buildAndroidSymbolFiles is the shared path for the default and the
 * electron mode. extractAndroidStif builds the tool's argument list from the mode and two
 * environment variables, and runAndroidStifTool runs the tool, reporting its failures instead of
 * throwing. A zip that is missing after extraction, including one deleted after an exception, adds
 * neither details nor a path to the bundle.
 */
package com.tencent.bugly.symtabtool.proguard;

import com.tencent.bk.devops.atom.task.pojo.SymbolFileDetailBean;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AndroidSymbolTask extends SymbolFileCollector {

    private static final Logger logger = LoggerFactory.getLogger(AndroidSymbolTask.class);

    private List<SymbolFileDetailBean> buildAndroidSymbolFiles(List<File> soDirs, File zipFile, boolean isElectron)
            throws RuntimeException, IOException, SymbolTaskException {
        final List<SymbolFileDetailBean> ret = new ArrayList<>();
        final List<String> paths = new ArrayList<>();

        for (File soDir : soDirs) {
            // The STIF output sits next to its input: a directory /out/libs/arm64 yields
            // /out/libs/arm64.zip.
            File stifZip = new File(soDir.getCanonicalPath() + ".zip");
            List<SymbolFileDetailBean> stifDetails = isElectron
                    ? extractStifWithFlag(soDir, stifZip, true) : extractStifDefault(soDir, stifZip);
            // Existence is the success test, because extraction swallows its own errors and
            // returns an empty list on failure.
            if (stifZip.exists()) {
                ret.addAll(stifDetails);
                paths.add(stifZip.getCanonicalPath());
            }
        }

        // With no details at all, zipFile is never written and the empty list is returned after
        // the report.
        if (ret.isEmpty()) {
            ErrorReporter.report("SO\u5236\u4f5cSTIF\u65e0\u76ee\u6807\u6587\u4ef6\u8f93\u51fa" + ret, ErrorCategory.PLUGIN.getNum(), 3022);
            return ret;
        }

        final String zipPath = zipFile.getCanonicalPath();
        logger.info("zip stif to {}", zipPath);
        ZipUtils.zipFiles(zipPath, paths.toArray(new String[0]));
        return ret;
    }
    
    @Override
    public List<SymbolFileDetailBean> packSymbolFiles(List<File> soDirs, File zipFile)
            throws RuntimeException, IOException, SymbolTaskException {
        return buildAndroidSymbolFiles(soDirs, zipFile, false);
    }
    
    // Packs symbol files, optionally in electron mode
    public List<SymbolFileDetailBean> packSymbolFilesByMode(List<File> soDirs, File zipFile, boolean isElectron)
            throws RuntimeException, IOException, SymbolTaskException {
        return buildAndroidSymbolFiles(soDirs, zipFile, isElectron);
    }

    /**
     * Appends -pretty_function or -llvm only when PRETTY_FUNCTION or USE_LLVM is exactly "true",
     * so "TRUE" or "1" leave them out. With USE_LLVM=true in electron mode the arguments are -i
     * <source> -o <dest> -llvm -electron.
     */
    private List<SymbolFileDetailBean> extractAndroidStif(File originFile, File destFile, boolean isElectron) {
        List<SymbolFileDetailBean> detailList = new ArrayList<>();
        try {
            String source = originFile.getCanonicalPath();
            String dest = destFile.getCanonicalPath();
            logger.debug("extractStif source file:{} dest file:{}", source, dest);
            // A zip left from an earlier run is removed first, so the existence check after the
            // tool run reflects only this run.
            if (destFile.exists()) {
                destFile.delete();
            }

            List<String> cmdParams = new ArrayList<>();
            cmdParams.add("-i");
            cmdParams.add(source);
            cmdParams.add("-o");
            cmdParams.add(dest);

            String prettyFunction = System.getenv("PRETTY_FUNCTION");
            if (prettyFunction != null && prettyFunction.equals("true")) {
                cmdParams.add("-pretty_function");
            }
            String useLlvm = System.getenv("USE_LLVM");
            if (useLlvm != null && useLlvm.equals("true")) {
                cmdParams.add("-llvm");
            }

            if (isElectron) {
                cmdParams.add("-electron");
            }
                
            runAndroidStifTool(cmdParams);

            if (!destFile.exists()) {
                logger.info("extract stif failed from:{} to:{}", source, dest);
            } else {
                logger.debug("extract stif success from:{} to:{}", source, dest);
            }
            // Details are collected even when the tool produced no file; the caller still drops
            // them because the zip is absent.
            detailList = collectSymbolFileDetails(source, destFile, "Android");
        } catch (Exception e) {
            e.printStackTrace();
            // Without its details the zip is not bundled either: the caller checks that it exists.
            destFile.delete();
        }
        return detailList;
    }

    private List<SymbolFileDetailBean> extractStifDefault(File originFile, File destFile) {
        return extractAndroidStif(originFile, destFile, false);
    }

    private List<SymbolFileDetailBean> extractStifWithFlag(File originFile, File destFile, boolean isElectron) {
        return extractAndroidStif(originFile, destFile, isElectron);
    }

    /**
     * Exceptions from the tool are reported with code 3006 and not rethrown, so extraction goes on
     * to its existence check.
     */
    private void runAndroidStifTool(List<String> params) throws SymbolTaskException {
        try {
            logger.warn("bugly tools android params: " + StringUtils.join(params, " "));
            String[] argv = new String[params.size()];
            for (int i = 0; i < params.size(); i++) {
                argv[i] = params.get(i);
            }
            AndroidStifTool.run(argv);
        } catch (Exception e) {
            ErrorReporter.report(ErrorReporter.buildMessage(e), ErrorCategory.PLUGIN.getNum(), 3006);
        }
    }
}
