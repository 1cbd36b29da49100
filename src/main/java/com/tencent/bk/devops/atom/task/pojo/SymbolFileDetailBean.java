package com.tencent.bk.devops.atom.task.pojo;

/**
 * One packed file, sent in the request's fileInfoList. type 101 is a symbol file, 102 a mapping
 * file.
 */
public class SymbolFileDetailBean {
    private String name;
    private String uuid;
    private String filePath;
    private int type;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
