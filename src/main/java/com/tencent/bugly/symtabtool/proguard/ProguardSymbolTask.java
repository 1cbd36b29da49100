/*
 * Gathers ProGuard mapping files from the task's mapping path and packs them through
 * MappingFileTask into a fixed-name zip in the work dir. Unlike the native tasks, it fills the
 * inherited symbolFileInfo itself, with type 200, instead of calling fillStifSymbolFileInfo.
 */
package com.tencent.bugly.symtabtool.proguard;

import com.tencent.bk.devops.atom.task.pojo.SymbolFileDetailBean;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * ProGuard mapping files (code 2): mappingPath itself, or every .txt file under it.
 */
public class ProguardSymbolTask extends BaseSymbolTask {

    @Override
    public SymbolFileInfo packSymbolFile() throws IOException, SymbolTaskException, TaskException, ParserConfigurationException, SAXException, ParseException {
        super.packSymbolFile();
        File mappingPath = new File(task.getMappingPath());
        List<File> files = new ArrayList<>();
        // A path that is neither a file nor an existing folder falls through to the walk, whose
        // null listing leaves the list empty.
        if (mappingPath.isFile()) {
            files.add(mappingPath);
        } else {
            collectMappingFiles(mappingPath, files);
        }
        File zipFile = new File(BuildEnvironment.getWorkDir(), "BuglyMappingListZip.zip");
        List<SymbolFileDetailBean> details = new MappingFileTask().buildMappingFiles(files, zipFile);
        symbolFileInfo.setSymbolFile(zipFile);
        symbolFileInfo.setType(200);
        symbolFileInfo.setSymbolFileDetailList(details);
        return symbolFileInfo;
    }

    private void collectMappingFiles(File dir, List<File> files) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collectMappingFiles(child, files);
            } else if (child.getName().endsWith(".txt")) {
                files.add(child);
            }
        }
    }
}
