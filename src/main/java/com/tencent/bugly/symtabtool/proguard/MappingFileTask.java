/*
 * Copies each mapping file into the symbol directory under a name built from its base name and
 * MD5, and records a detail of type 102 for it. It then zips the symbol directory into
 * BuglyMappingListZip.zip in the work directory. Any exception is reported with code 3005 and
 * leaves an empty detail list.
 */
package com.tencent.bugly.symtabtool.proguard;

import com.tencent.bk.devops.atom.task.pojo.SymbolFileDetailBean;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MappingFileTask extends MappingFileCollector {
    private static final Logger logger = LoggerFactory.getLogger(MappingFileTask.class);

    private File symbolDir = BuildEnvironment.getSymbolDir();
    private File workDir = BuildEnvironment.getWorkDir();
    private File mappingZip;

    public MappingFileTask() throws IOException {
        mappingZip = new File(workDir.getCanonicalPath() + "/" + "BuglyMappingListZip" + ".zip");
    }

    @Override
    public List<SymbolFileDetailBean> buildMappingFiles(List<File> files, File zipFile)
            throws RuntimeException, IOException, SymbolTaskException {
        List<SymbolFileDetailBean> detailList = new ArrayList<SymbolFileDetailBean>();
        try {
            detailList = copyMappingFiles(files);
        } catch (Exception e) {
            // A failure part-way discards the details of earlier files too, since detailList keeps
            // its empty initial value.
            ErrorReporter.report(ErrorReporter.buildMessage(e), ErrorCategory.PLUGIN.getNum(), 3005);
        }
        return detailList;
    }

    private List<SymbolFileDetailBean> copyMappingFiles(List<File> files) throws IOException {
        final List<SymbolFileDetailBean> fileDetails = new ArrayList<>();
        for (File item : files) {
            File destFile;
            String name = item.getName();
            String md5;
            try (FileInputStream input = new FileInputStream(item)) {
                md5 = DigestUtils.md5Hex(input);
            }
            SymbolFileDetailBean detail = new SymbolFileDetailBean();
            // A name without a dot makes lastIndexOf return -1 and substring throw, ending the
            // loop; "mapping.txt" with digest d gives "mapping&d.zip".
            String namePrefix = name.substring(0, name.lastIndexOf("."));
            destFile = new File(symbolDir.getCanonicalPath() + "/" + namePrefix + "&" + md5 + ".zip");
            FileUtils.instance.copyFile(item, destFile);
            detail.setName(destFile.getName());
            detail.setType(102);
            // filePath points at the original file, not the renamed copy, whose name is stored
            // separately.
            detail.setFilePath(item.getCanonicalPath());
            fileDetails.add(detail);
        }
        FileUtils.instance.zipDirectory(symbolDir, mappingZip);
        return fileDetails;
    }
}
