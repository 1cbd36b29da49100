/*
 * The contract for packing a list of mapping files into the zip at zipFile and returning the
 * details sent with the upload.
 */
package com.tencent.bugly.symtabtool.proguard;

import com.tencent.bk.devops.atom.task.pojo.SymbolFileDetailBean;

import java.io.File;
import java.io.IOException;
import java.util.List;

public abstract class MappingFileCollector {

    public abstract List<SymbolFileDetailBean> buildMappingFiles(List<File> files, File zipFile)
            throws RuntimeException, IOException, SymbolTaskException;
}
