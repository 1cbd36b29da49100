/*
 * Holds the parameters of one symbol or mapping upload as a mutable bean, and derives a JSON
 * description of which git repositories the listed files belong to. getRepoAndSymbolMap reads
 * symbolFileDetailList, gitRepoUrl, gitRepoPath, version and buildNo, so all of these must be set
 * before it is called. It asks isUnderPath whether each file lies inside each repository's code
 * directory, and that check reads the file system, so the paths must exist when it runs.
 * getPlatform is the only getter that does not return its field unchanged.
 */
package com.tencent.bk.devops.atom.task.pojo;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.List;

public class SymbolUploadParam {
    // 应用ID
    private String appId;
    // 密钥key
    private String secretKey;
    // 版本号
    private String version;
    // bundle
    private String bundle;
    // 构建号
    private String buildNo;
    // 平台（取值16时按1返回）
    private int platform;
    // 符号表地址
    private String symbolPath;
    // 应用地址
    private String appPath;
    // mapping文件路径
    private String mappingPath;
    // apk 支持的架构列表
    private List<String> apkArchList;
    // symbol 对应的架构列表
    private List<String> symbolArchList;
    // 符号表文件大小
    private long symbolFileSize;
    // 原始符号表文件大小
    private long originSymbolFileSize;
    // 原始文件大小
    private long fileSize;
    // 子文件数量
    private long childFileCount;
    // 文件类型
    private int fileType;
    // 符号表文件对象
    private File symbolFile;
    // 符号表文件列表详细信息、用于关联项目代码仓库
    private List<SymbolFileDetailBean> symbolFileDetailList;
    // git仓库地址
    private String gitRepoUrl;
    // git仓库分支
    private String gitRepoBranch;
    // git仓库HEAD commitId
    private String gitRepoHeadCommitId;
    // git仓库对应的代码目录
    private String gitRepoPath;
    // 自定义渠道
    private String appChannel;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getBundle() {
        return bundle;
    }

    public void setBundle(String bundle) {
        this.bundle = bundle;
    }

    public String getBuildNo() {
        return buildNo;
    }

    public void setBuildNo(String buildNo) {
        this.buildNo = buildNo;
    }

    public int getPlatform() {
        // Example: after setPlatform(16) this returns 1, and after setPlatform(2) it returns 2;
        // the field itself still holds 16, so only reads through this getter see the remapped
        // value.
        int androidPlatform=16;
        if(androidPlatform==(this.platform)){
            return 1;
        }else {
            return platform;
        }
    }

    public void setPlatform(int platform) {
        this.platform = platform;
    }

    public String getSymbolPath() {
        return symbolPath;
    }

    public void setSymbolPath(String symbolPath) {
        this.symbolPath = symbolPath;
    }

    public String getAppPath() {
        return appPath;
    }

    public void setAppPath(String appPath) {
        this.appPath = appPath;
    }

    public String getMappingPath() {
        return mappingPath;
    }

    public void setMappingPath(String mappingPath) {
        this.mappingPath = mappingPath;
    }

    public List<String> getApkArchList() {
        return apkArchList;
    }

    public void setApkArchList(List<String> apkArchList) {
        this.apkArchList = apkArchList;
    }

    public List<String> getSymbolArchList() {
        return symbolArchList;
    }

    public void setSymbolArchList(List<String> symbolArchList) {
        this.symbolArchList = symbolArchList;
    }

    public long getSymbolFileSize() {
        return symbolFileSize;
    }

    public void setSymbolFileSize(long symbolFileSize) {
        this.symbolFileSize = symbolFileSize;
    }

    public long getOriginSymbolFileSize() {
        return originSymbolFileSize;
    }

    public void setOriginSymbolFileSize(long originSymbolFileSize) {
        this.originSymbolFileSize = originSymbolFileSize;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public long getChildFileCount() {
        return childFileCount;
    }

    public void setChildFileCount(long childFileCount) {
        this.childFileCount = childFileCount;
    }

    public int getFileType() {
        return fileType;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public File getSymbolFile() {
        return symbolFile;
    }

    public void setSymbolFile(File symbolFile) {
        this.symbolFile = symbolFile;
    }

    public List<SymbolFileDetailBean> getSymbolFileDetailList() {
        return symbolFileDetailList;
    }

    public void setSymbolFileDetailList(List<SymbolFileDetailBean> symbolFileDetailList) {
        this.symbolFileDetailList = symbolFileDetailList;
    }

    public String getGitRepoUrl() {
        return gitRepoUrl;
    }

    public void setGitRepoUrl(String gitRepoUrl) {
        this.gitRepoUrl = gitRepoUrl;
    }

    public String getGitRepoBranch() {
        return gitRepoBranch;
    }

    public void setGitRepoBranch(String gitRepoBranch) {
        this.gitRepoBranch = gitRepoBranch;
    }

    public String getGitRepoHeadCommitId() {
        return gitRepoHeadCommitId;
    }

    public void setGitRepoHeadCommitId(String gitRepoHeadCommitId) {
        this.gitRepoHeadCommitId = gitRepoHeadCommitId;
    }

    public String getGitRepoPath() {
        return gitRepoPath;
    }

    public void setGitRepoPath(String gitRepoPath) {
        this.gitRepoPath = gitRepoPath;
    }

    public String getAppChannel() {
        return appChannel;
    }

    public void setAppChannel(String appChannel) {
        this.appChannel = appChannel;
    }

    /**
     * 判断文件或文件夹是否在某路径下
     *
     * @param parentPath 路径
     * @param childPath  文件或文件夹的路径
     * @return true：文件或文件夹在路径下，false：文件或文件夹不在路径下
     */
    private boolean isUnderPath(String parentPath, String childPath) {
        // Stays false unless both paths exist on disk at call time, so a moved or deleted file is
        // never under any path. Any exception, such as one from a null argument or from resolving
        // a canonical path, is printed and also gives false.
        boolean isUnderPath = false;
        try {
            File parentFile = new File(parentPath);
            File childFile = new File(childPath);
            // Both canonical paths are compared name by name, so dot segments and links resolve and
            // a sibling such as repo2 is not under repo.
            if (parentFile.exists() && childFile.exists() && childFile.getCanonicalFile().toPath().startsWith(parentFile.getCanonicalFile().toPath())) {
                isUnderPath = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isUnderPath;
    }

    /**
     * 获取代码仓库与符号表或mapping文件的映射关系
     * <p>
     * 例如：A仓库与B,C符号表或mapping文件信息存在依赖关系
     *
     * @return JsonObject
     * {
     * "stifInfo": [
     * {
     * "repo": "$repoUrl1",
     * "uuidArray": ["$uuid1","$uuid2"]
     * },
     * {
     * "repo": "$repoUrl1",
     * "uuidArray": ["$uuid1","$uuid2"]
     * }
     * ],
     * "mappInfo": [
     * {
     * "repo": "$repoUrl1",
     * "versionAndBuildNums": [{
     * "version": "$version1",
     * "buildNum": "$buildNum1"
     * }]
     * },
     * {
     * "repo": "$repoUrl2",
     * "versionAndBuildNums": [{
     * "version": "$version1",
     * "buildNum": "$buildNum1"
     * }]
     * }
     * ],
     * "lonelyRepoInfo": [
     * "$repo1",
     * "$repo2"
     * ],
     * "lonelyStifInfo": [
     * "$uuid1",
     * "$uuid2"
     * ],
     * "lonelyMappInfo": [
     * {
     * "version": "$version1",
     * "buildNum": "$buildNum1"
     * },
     * {
     * "version": "$version1",
     * "buildNum": "$buildNum1"
     * }
     * ]
     * }
     */
    public JsonObject getRepoAndSymbolMap() {
        // Example, with all paths existing: URLs "A;B", paths "/w/a;/w/b", a symbol file /w/a/x.so
        // with uuid u1 and a symbol file /tmp/y.so with uuid u2 give stifInfo [{repo A, uuidArray
        // [u1]}], lonelyRepoInfo [B] and lonelyStifInfo [u2].
        JsonObject result = new JsonObject();
        // A null or empty detail list gives an object with none of the five keys, even when
        // repositories are configured, so in that case no repository is reported as lonely.
        if (symbolFileDetailList == null || symbolFileDetailList.isEmpty()) {
            return result;
        }

        /**
         * 支持多个仓库，每个仓库对应一个代码目录
         *
         * gitRepoUrl：仓库地址,多个地址;隔开
         * gitRepoPath：代码目录,多个目录;隔开
         * gitRepoUrl与gitRepoPath按下标一一对应，例如：gitRepoUrl有A,B,C仓库，那么对应gitRepoPath
         * 就分别为1，2，3目录。
         */
        String[] gitRepoUrls = null;
        String[] gitSrcPaths = null;
        boolean symbolsMapToGitRepo = false;
        if (this.gitRepoUrl != null && gitRepoPath != null) {
            gitRepoUrls = this.gitRepoUrl.split(";");
            gitSrcPaths = gitRepoPath.split(";");
            // Grouping is enabled only when both strings are set and split into the same number of
            // parts, which are then paired by index. Example: gitRepoUrl "A;B" with gitRepoPath
            // "/src/a" gives 2 parts against 1, so nothing is grouped and every file falls through
            // to the lonely lists. String.split drops trailing empty parts, so "A;B;" counts as 2.
            symbolsMapToGitRepo = (gitRepoUrls.length > 0) && gitRepoUrls.length == gitSrcPaths.length;
        }
        JsonArray stifInfo = new JsonArray();
        JsonArray mappInfo = new JsonArray();
        JsonArray lonelyRepoInfo = new JsonArray();
        JsonArray lonelyStifInfo = new JsonArray();
        JsonArray lonelyMappInfo = new JsonArray();
        // One flag per repository index, set once that repository receives at least one uuid or
        // mapping entry; the lonely-repository loop reads it afterwards.
        boolean[] gitRepoMapToData = symbolsMapToGitRepo ? new boolean[gitRepoUrls.length] : null;
        // 1、先根据代码仓库把符号表或Mapping文件进行分组（符号表或Mapping文件在代码仓库的代码目录下）
        if (symbolsMapToGitRepo) {
            for (int i = 0; i < gitRepoUrls.length; i++) {
                String gitRepoUrl = gitRepoUrls[i];
                String gitRepoPath = gitSrcPaths[i];
                // A blank code directory matches nothing, so its repository keeps a false flag and
                // later goes into lonelyRepoInfo if its URL is not blank.
                if (gitRepoPath == null || gitRepoPath.trim().isEmpty()) {
                    continue;
                }
                JsonArray stifUuidArray = new JsonArray();
                JsonArray mappVersionAndBuildNums = new JsonArray();
                // Every file is tested against every repository and the loop does not stop at a
                // match, so a file inside two nested configured directories is counted for both
                // repositories.
                for (SymbolFileDetailBean fileDetail : symbolFileDetailList) {
                    if (fileDetail == null) {
                        continue;
                    }
                    String fullPath = fileDetail.getFilePath();
                    // Files without a path are skipped here and again in the second pass, so they
                    // never appear in any list.
                    if (fullPath == null || !this.isUnderPath(gitRepoPath, fullPath)) {
                        continue;
                    }
                    int type = fileDetail.getType();
                    if (type == 101) {
                        // 101表示符号表文件
                        String uuid = fileDetail.getUuid();
                        // A symbol file with a blank uuid adds nothing and does not mark the
                        // repository. Because its path is under a repository directory, the second
                        // pass also keeps it out of the lonely lists, so it is reported nowhere.
                        if (uuid != null && !uuid.trim().isEmpty()) {
                            stifUuidArray.add(uuid);
                            gitRepoMapToData[i] = true;
                        }
                    } else if (type == 102) {
                        // 102表示mapping文件
                        JsonObject versionAndBuildNumObj = new JsonObject();
                        if (version != null) {
                            versionAndBuildNumObj.addProperty("version", version);
                        }
                        if (buildNo != null) {
                            versionAndBuildNumObj.addProperty("buildNum", buildNo);
                        }
                        if (versionAndBuildNumObj.size() > 0) {
                            mappVersionAndBuildNums.add(versionAndBuildNumObj);
                            gitRepoMapToData[i] = true;
                        }
                    }
                }
                // A repository appears in stifInfo or mappInfo only when it collected entries; a
                // URL listed twice with two directories yields two separate objects.
                if (stifUuidArray.size() > 0) {
                    JsonObject stifRelationObj = new JsonObject();
                    stifRelationObj.addProperty("repo", gitRepoUrl);
                    stifRelationObj.add("uuidArray", stifUuidArray);
                    stifInfo.add(stifRelationObj);
                }
                if (mappVersionAndBuildNums.size() > 0) {
                    JsonObject mappRelationObj = new JsonObject();
                    mappRelationObj.addProperty("repo", gitRepoUrl);
                    mappRelationObj.add("versionAndBuildNums", mappVersionAndBuildNums);
                    mappInfo.add(mappRelationObj);
                }
            }
            // This loop runs only when grouping is enabled, so with mismatched or unset URL and
            // path strings no repository is ever reported as lonely.
            for (int i = 0; i < gitRepoUrls.length; i++) {
                // 没有任何依赖关联的仓库
                if (!gitRepoMapToData[i]) {
                    String repoUrl = gitRepoUrls[i];
                    if (repoUrl != null && !repoUrl.trim().isEmpty()) {
                        lonelyRepoInfo.add(repoUrl);
                    }
                }
            }
        }
        // 2、排除存在映射关系的目录数据，剩下的就是孤立的数据（不属于代码仓库目录下）
        for (SymbolFileDetailBean fileDetail : symbolFileDetailList) {
            if (fileDetail == null) {
                continue;
            }
            String fullPath = fileDetail.getFilePath();
            if (fullPath == null) {
                continue;
            }
            boolean isLonelyData = true;
            // 已属于代码目录下的数据，前面已经分类了
            if (symbolsMapToGitRepo) {
                // Being under a directory is enough to exclude a file here, whether or not the
                // first pass recorded anything for it.
                for (int i = 0; i < gitSrcPaths.length; i++) {
                    String gitRepoPath = gitSrcPaths[i];
                    if (gitRepoPath != null && this.isUnderPath(gitRepoPath, fullPath)) {
                        isLonelyData = false;
                        break;
                    }
                }
            }
            if (isLonelyData) {
                int type = fileDetail.getType();
                if (type == 101) {
                    // 101表示符号表文件
                    String uuid = fileDetail.getUuid();
                    if (uuid != null && !uuid.trim().isEmpty()) {
                        lonelyStifInfo.add(uuid);
                    }
                } else if (type == 102) {
                    // 102表示mapping文件
                    JsonObject versionAndBuildNumObj = new JsonObject();
                    // As in the first pass, these values come from the object's fields, so several
                    // lonely mapping files add identical objects.
                    if (version != null) {
                        versionAndBuildNumObj.addProperty("version", version);
                    }
                    if (buildNo != null) {
                        versionAndBuildNumObj.addProperty("buildNum", buildNo);
                    }
                    if (versionAndBuildNumObj.size() > 0) {
                        lonelyMappInfo.add(versionAndBuildNumObj);
                    }
                }
            }
        }
        // Each key is added only when its array is non-empty, so readers must treat a missing key
        // as an empty list.
        if (stifInfo.size() > 0) {
            result.add("stifInfo", stifInfo);
        }
        if (mappInfo.size() > 0) {
            result.add("mappInfo", mappInfo);
        }
        if (lonelyRepoInfo.size() > 0) {
            result.add("lonelyRepoInfo", lonelyRepoInfo);
        }
        if (lonelyStifInfo.size() > 0) {
            result.add("lonelyStifInfo", lonelyStifInfo);
        }
        if (lonelyMappInfo.size() > 0) {
            result.add("lonelyMappInfo", lonelyMappInfo);
        }
        return result;
    }
}
