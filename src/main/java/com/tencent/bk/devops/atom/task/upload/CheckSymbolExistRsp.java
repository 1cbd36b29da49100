/*
 * Gson fills these fields from the CheckSymbolExist reply; checkSymbolExist reads only
 * notExistUUIDs, the UUIDs the server lacks.
 */
package com.tencent.bk.devops.atom.task.upload;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CheckSymbolExistRsp {
    @SerializedName("notExistUUIDs")
    public List<String> notExistUUIDs; // uuid list
    @SerializedName("msg")
    public String msg;
    @SerializedName("statusCode")
    public int statusCode;
}
