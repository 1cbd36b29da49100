package com.tencent.bugly.symtabtool.proguard;

import com.tencent.bk.devops.atom.task.pojo.SymbolFileDetailBean;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Packs symbol files through a STIF converter and reads back what it wrote.
 */
public abstract class SymbolFileCollector {

    public abstract List<SymbolFileDetailBean> packSymbolFiles(List<File> files, File zipFile)
            throws RuntimeException, IOException, SymbolTaskException;

    /**
     * One detail per entry of the STIF zip, taken from its "uuid:" and "file:" lines. For iOS the
     * path is the source dSYM folder, the whole of which is the original symbol file.
     */
    protected List<SymbolFileDetailBean> collectSymbolFileDetails(String source, File destFile, String platform)
            throws IOException {
        List<SymbolFileDetailBean> details = new ArrayList<>();
        if (!destFile.exists()) {
            return details;
        }
        try (ZipFile zip = new ZipFile(destFile)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                SymbolFileDetailBean detail = new SymbolFileDetailBean();
                detail.setType(101);
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(zip.getInputStream(entries.nextElement()), StandardCharsets.UTF_8));
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.startsWith("uuid:")) {
                        detail.setUuid(line.substring("uuid:".length()));
                    } else if (line.startsWith("file:")) {
                        String filePath = line.substring("file:".length());
                        detail.setName(new File(filePath).getName());
                        detail.setFilePath("IOS".equals(platform) ? source : filePath);
                    }
                }
                details.add(detail);
            }
        }
        return details;
    }
}
