/*
 * Holds the task's input settings as strings, with getters, setters, equals and hashCode generated
 * by Lombok. Because callSuper is true, equals and hashCode also compare the state inherited from
 * abd, although the hand-written toString leaves that state out.
 */
package com.tencent.bk.devops.atom.task.pojo;

import com.tencent.bugly.symtabtool.proguard.abd;
import com.tencent.bugly.symtabtool.proguard.abf;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class AtomParam extends abd {
    private String bundleId;
    private String version;
    /**
     * Only toString masks this value and secretInputKey; the generated getters still return the
     * plain text.
     */
    private String secret;
    private String platform;
    private String platformModule;
    private String uploadUrlType;
    private String symbolPath;
    private String appPath;
    private String mappingPath;
    private String secretSource;
    private String secretInputAppId;
    private String secretInputKey;
    private String buildNo;
    private String appChannel;
    /**
     * Starts as the string form of abf.a.APP, so a caller that never sets this field still reads a
     * non-null package type.
     */
    private String buildPackageType = abf.a.APP.toString();
    private String appModuleList;
    private String moduleName;
    /**
     * Starts as the string form of abf.c.RELEASE unless a setter replaces it.
     */
    private String envType = abf.c.RELEASE.toString();

    /**
     * Replaces the Lombok-generated toString, so only this class's own fields are printed and
     * superclass state is left out. The secret and the app key are masked.
     */
    @Override
    public String toString() {
        return "AtomParam{"
                + "bundleId='" + bundleId + '\''
                + ", version='" + version + '\''
                + ", secret='******'"
                + ", platform='" + platform + '\''
                + ", platformModule='" + platformModule + '\''
                + ", uploadUrlType='" + uploadUrlType + '\''
                + ", symbolPath='" + symbolPath + '\''
                + ", appPath='" + appPath + '\''
                + ", mappingPath='" + mappingPath + '\''
                + ", secretSource='" + secretSource + '\''
                + ", secretInputAppId='" + secretInputAppId + '\''
                + ", secretInputKey='******'"
                + ", buildNo='" + buildNo + '\''
                + ", appChannel='" + appChannel + '\''
                + ", buildPackageType='" + buildPackageType + '\''
                + ", appModuleList='" + appModuleList + '\''
                + ", moduleName='" + moduleName + '\''
                + ", envType='" + envType + '\''
                + '}';
    }
}
