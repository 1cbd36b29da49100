/*
 * Collects every .dSYM folder under the symbol path, packs them through IosSymbolTask into
 * dsym.zip in the work dir, and wraps the result with type 202. The walk stops at a .dSYM folder,
 * so a .dSYM nested inside another is not collected on its own.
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
 * iOS dSYM folders (code 4), converted and packed into one zip.
 */
public class DwarfSymbolTask extends BaseSymbolTask {

    @Override
    public SymbolFileInfo packSymbolFile() throws IOException, SymbolTaskException, TaskException, ParserConfigurationException, SAXException, ParseException {
        super.packSymbolFile();
        List<File> dSYMs = new ArrayList<>();
        collectDSYMs(new File(task.getSymbolPath()), dSYMs);
        File zipFile = new File(BuildEnvironment.getWorkDir(), "dsym.zip");
        List<SymbolFileDetailBean> details = new IosSymbolTask().packSymbolFiles(dSYMs, zipFile);
        return fillStifSymbolFileInfo(zipFile, 202, details);
    }

    private void collectDSYMs(File dir, List<File> dSYMs) {
        // The name is tested before listing, so a symbol path that itself ends in .dSYM is
        // collected as the only folder.
        if (dir.getName().endsWith(".dSYM")) {
            dSYMs.add(dir);
            return;
        }
        // Only directories are followed, because only folder names are ever tested.
        File[] children = dir.listFiles(File::isDirectory);
        if (children != null) {
            for (File child : children) {
                collectDSYMs(child, dSYMs);
            }
        }
    }
}
