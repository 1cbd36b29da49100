/*
 * Holds the packed symbol file, its type code and its detail list. A null file or null list makes
 * uploadSymbolFile skip the upload, and the type becomes the upload's file type.
 */
package com.tencent.bugly.symtabtool.proguard;

import com.tencent.bk.devops.atom.task.pojo.SymbolFileDetailBean;

import java.io.File;
import java.util.List;

public class SymbolFileInfo {
    private File symbolFile;
    private int type;
    private List<SymbolFileDetailBean> symbolFileDetailList;

    public File getSymbolFile() {
        return symbolFile;
    }

    public void setSymbolFile(File symbolFile) {
        this.symbolFile = symbolFile;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public List<SymbolFileDetailBean> getSymbolFileDetailList() {
        return symbolFileDetailList;
    }

    public void setSymbolFileDetailList(List<SymbolFileDetailBean> symbolFileDetailList) {
        this.symbolFileDetailList = symbolFileDetailList;
    }
}
