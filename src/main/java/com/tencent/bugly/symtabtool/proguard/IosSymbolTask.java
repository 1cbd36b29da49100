/*
 * Converts each dSYM path into a STIF zip beside it with IosStifTool and zips together every STIF
 * zip that exists afterwards; details come only from those zips. Tool errors are reported rather
 * than thrown, and an exception during extraction deletes the output zip so it is left out.
 */
package com.tencent.bugly.symtabtool.proguard;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.tencent.bk.devops.atom.task.pojo.SymbolFileDetailBean;

public class IosSymbolTask extends SymbolFileCollector {
    private static final Logger logger = LoggerFactory.getLogger(IosSymbolTask.class);

    @Override
    public List<SymbolFileDetailBean> packSymbolFiles(List<File> dSYMs, File zipFile)
            throws RuntimeException, IOException, SymbolTaskException {
        final List<SymbolFileDetailBean> ret = new ArrayList<>();
        LinkedList<String> paths = new LinkedList<>();
        for (File dsymDir : dSYMs) {
            // MyApp.dSYM yields MyApp.dSYM.zip in the same folder; any earlier copy is deleted
            // before the tool runs.
            File stifZip = new File(dsymDir.getCanonicalPath() + ".zip");
            List<SymbolFileDetailBean> stifDetails = extractStif(dsymDir, stifZip);
            if (stifZip.exists()) {
                ret.addAll(stifDetails);
                paths.add(stifZip.getCanonicalPath());
            }
        }

        // Reports code 3023 and returns the empty list without writing zipFile when no dSYM
        // produced output.
        if (ret.isEmpty()) {
            ErrorReporter.report("dSYM\u5236\u4f5cSTIF\u65e0\u76ee\u6807\u6587\u4ef6\u8f93\u51fa" + ret, ErrorCategory.PLUGIN.getNum(), 3023);
            return ret;
        }

        final String zipPath = zipFile.getCanonicalPath();
        logger.info("zip stif to {}", zipPath);
        ZipUtils.zipFiles(zipPath, paths.toArray(new String[0]));
        return ret;
    }

    private List<SymbolFileDetailBean> extractStif(File originFile, File destFile) {
        List<SymbolFileDetailBean> detailList = new ArrayList<SymbolFileDetailBean>();
        try {
            String source = originFile.getCanonicalPath();
            String dest = destFile.getCanonicalPath();
            logger.debug("extractStif source file:{} dest file:{}", source, dest);
            if (destFile.exists()) {
                destFile.delete();
            }

            List<String> cmdParams = new ArrayList<String>();
            cmdParams.add("-i");
            cmdParams.add(source);
            cmdParams.add("-o");
            cmdParams.add(dest);
            // Passed unconditionally, with no environment switch and no electron option.
            cmdParams.add("-llvm");
            runIosStifTool(cmdParams);

            if(!destFile.exists()){
                logger.info("extract stif failed from:{} to:{}", source, dest);
            }else{
                logger.debug("extract stif success from:{} to:{}", source, dest);
            }
            // Runs whether or not the zip exists; packSymbolFiles discards the result when the
            // file is absent.
            detailList = collectSymbolFileDetails(source, destFile, "IOS");
        } catch (Exception e) {
            e.printStackTrace();
            // Without its details the zip is not bundled either: the caller checks that it exists.
            destFile.delete();
        }
        return detailList;
    }

    /**
     * Failures are reported with code 3007 and swallowed, so the caller relies on the output
     * file's existence.
     */
    private void runIosStifTool(List<String> params) throws SymbolTaskException {
        try {
            logger.warn("bugly tools ios params: " + StringUtils.join(params, " "));
            String[] argv = new String[params.size()];
            for (int i = 0; i < params.size(); i++) {
                argv[i] = params.get(i);
            }
            IosStifTool.run(argv);
        } catch (Exception e) {
            ErrorReporter.report(ErrorReporter.buildMessage(e), ErrorCategory.PLUGIN.getNum(), 3007);
        }
    }
}
