/*
 * Finds the native-library folders under the task's symbol path, has AndroidSymbolTask convert and
 * zip them into symbol.zip in the work dir, then wraps that zip and its details with type 201. The
 * recursive walk adds a folder when it meets the folder's first qualifying file. ElfSymbolTask
 * changes only that qualifying test, by overriding isSymbolFile.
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
 * Native libraries (codes 1, 5, 11, 16, 19): every folder that directly holds a .so file is
 * converted and packed into one zip.
 */
public class CommonSymbolTask extends BaseSymbolTask {

    /**
     * The platform code reaches the upload through the task's input.
     */
    public CommonSymbolTask(int platform) {
    }

    @Override
    public SymbolFileInfo packSymbolFile() throws IOException, SymbolTaskException, TaskException, ParserConfigurationException, SAXException, ParseException {
        super.packSymbolFile();
        List<File> folders = new ArrayList<>();
        collectFolders(new File(task.getSymbolPath()), folders);
        File zipFile = new File(BuildEnvironment.getWorkDir(), "symbol.zip");
        AndroidSymbolTask androidSymbolTask = new AndroidSymbolTask();
        // Case is ignored, so "Electron" as set in the jobs test also selects the mode variant
        // with its flag set to true.
        List<SymbolFileDetailBean> details = "electron".equalsIgnoreCase(task.getPlatformModule())
                ? androidSymbolTask.packSymbolFilesByMode(folders, zipFile, true)
                : androidSymbolTask.packSymbolFiles(folders, zipFile);
        return fillStifSymbolFileInfo(zipFile, 201, details);
    }

    protected boolean isSymbolFile(File file) throws IOException {
        return file.getName().endsWith(".so");
    }

    private void collectFolders(File dir, List<File> folders) throws IOException {
        File[] children = dir.listFiles();
        // listFiles gives null for a missing or unreadable path, so such a path adds no folders
        // rather than raising an error.
        if (children == null) {
            return;
        }
        // Keeps a folder holding several .so files from being added more than once; subfolders are
        // still walked after the first match.
        boolean holdsSymbolFile = false;
        for (File child : children) {
            if (child.isDirectory()) {
                collectFolders(child, folders);
            } else if (!holdsSymbolFile && child.isFile() && isSymbolFile(child)) {
                holdsSymbolFile = true;
                folders.add(dir);
            }
        }
    }
}
