package com.tencent.bk.devops.atom.task;

import com.google.gson.Gson;
import com.tencent.bk.devops.atom.task.pojo.AtomParam;
import com.tencent.bugly.symtabtool.proguard.BaseSymbolTask;
import com.tencent.bugly.symtabtool.proguard.ErrorCategory;
import com.tencent.bugly.symtabtool.proguard.ErrorReporter;
import com.tencent.bugly.symtabtool.proguard.SymbolTaskException;
import com.tencent.bugly.symtabtool.proguard.SymbolTaskFactory;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.lang3.StringUtils;

/**
 * The plug-in's start: the pipeline agent runs it as "java -jar" in the build's workspace, with the
 * task's input in $bk_data_dir/$bk_data_input.
 */
public class SymbolUploadAtom {

    public static void main(String[] args) {
        String dataDir = StringUtils.defaultIfBlank(System.getenv("bk_data_dir"), ".");
        String inputFile = StringUtils.defaultIfBlank(System.getenv("bk_data_input"), "input.json");
        try {
            String input = new String(Files.readAllBytes(Paths.get(dataDir, inputFile)), StandardCharsets.UTF_8);
            run(new Gson().fromJson(input, AtomParam.class));
        } catch (SymbolTaskException e) {
            System.err.println("symbol upload failed, error type " + e.getErrorType() + ", error code "
                    + e.getErrorCode() + ": " + e.getMessage());
            System.exit(1);
        } catch (Exception e) {
            System.err.println("symbol upload failed: " + e);
            System.exit(1);
        }
        System.exit(0);
    }

    /**
     * Packs and uploads the symbols of one task. The param is never printed: it holds the app key.
     */
    public static void run(AtomParam param) throws Exception {
        BaseSymbolTask task = SymbolTaskFactory.createTaskByName(param.getPlatform());
        if (task == null) {
            ErrorReporter.report("platform is not supported: " + param.getPlatform(), ErrorCategory.USER.getNum(), 3017);
        }
        task.runTask(param);
    }
}
