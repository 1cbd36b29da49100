/*
 * Runs one symbol task end to end. The constructor collects git metadata into uploadDescription.
 * runTask then stores the parameters, creates the uploader, copies the parameters into
 * uploadDescription, checks the environment, calls the overridable packSymbolFile and uploads its
 * result. Subclasses fill the shared symbolFileInfo, for STIF zips through fillStifSymbolFileInfo,
 * which needs the uploader and so works only after runTask has begun. Git metadata comes from
 * scanning the build directory for .git folders and reading their config, HEAD and ref files
 * directly, merged with CI environment variables into semicolon-joined lists.
 */
package com.tencent.bugly.symtabtool.proguard;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.tencent.bk.devops.atom.task.pojo.AtomParam;
import com.tencent.bk.devops.atom.task.pojo.SymbolFileDetailBean;
import com.tencent.bk.devops.atom.task.pojo.SymbolUploadParam;
import com.tencent.bk.devops.atom.task.upload.BuglySymbolUploader;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class BaseSymbolTask {
    protected final static Logger logger = LoggerFactory.getLogger(BaseSymbolTask.class);

    /**
     * Null until runTask runs; fillStifSymbolFileInfo and uploadSymbolFile both dereference it.
     */
    protected BuglySymbolUploader uploader;
    /**
     * Built up in three stages: git fields in the constructor, task fields in applyTaskParams,
     * file fields in uploadSymbolFile.
     */
    protected SymbolUploadParam uploadDescription = new SymbolUploadParam();
    /**
     * Shared with subclasses, which fill it in packSymbolFile and return it.
     */
    protected SymbolFileInfo symbolFileInfo = new SymbolFileInfo();
    protected AtomParam task;

    public BaseSymbolTask() {
        // Runs during construction, before runTask, so the scan uses BuildEnvironment.buildDir as
        // it stands at that moment.
        initGitRepoInfo();
    }

    /**
     * The base version only clears cached jars and returns null; overrides call it first and
     * return their own result.
     */
    public SymbolFileInfo packSymbolFile() throws IOException, SymbolTaskException, TaskException, ParserConfigurationException, SAXException, ParseException {
        logger.warn("packSymbolFile file");
        clearCacheFiles();
        return null;
    }

    public void runTask(AtomParam atomParam) throws SymbolTaskException, IOException, ParseException, SAXException, ParserConfigurationException, TaskException {
        task = atomParam;
        uploader = new BuglySymbolUploader(task);
        applyTaskParams(task);
        BuildEnvironment.checkEnvironment();
        // This local variable shadows the field of the same name.
        SymbolFileInfo symbolFileInfo = packSymbolFile();
        uploadSymbolFile(symbolFileInfo);
    }

    /**
     * App id, key and platform are always copied. Version, bundle id, build number, app path and
     * channel are set only when non-blank, so a blank value keeps whatever the field already held.
     */
    private void applyTaskParams(AtomParam task) throws SymbolTaskException {
        uploadDescription.setAppId(task.getSecretInputAppId());
        uploadDescription.setSecretKey(task.getSecretInputKey());
        int platform = PlatformUtils.toPlatformCode(task.getPlatform());
        uploadDescription.setPlatform(platform);
        String version = task.getVersion();
        if (!StringUtils.isBlank(version)) {
            uploadDescription.setVersion(version);
        }
        String bundleId = task.getBundleId();
        if (!StringUtils.isBlank(bundleId)) {
            uploadDescription.setBundle(bundleId);
        }
        if (!StringUtils.isBlank(task.getBuildNo())) {
            uploadDescription.setBuildNo(task.getBuildNo());
        }
        if (!StringUtils.isBlank(task.getAppPath())) {
            uploadDescription.setAppPath(task.getAppPath());
        }
        if (!StringUtils.isBlank(task.getAppChannel())) {
            uploadDescription.setAppChannel(task.getAppChannel());
        }
    }

    /**
     * Returns an empty array for a blank, missing or non-directory path, and keeps any repos found
     * before an exception cut the walk short.
     */
    private JsonArray scanGitRepos(String path) {
        JsonArray gitRepoArray = new JsonArray();
        if (StringUtils.isBlank(path)) {
            logger.error("scanGitInfo: path is blank");
            return gitRepoArray;
        }
        File scanDir = new File(path);
        
        // Validate path exists and is a directory
        if (!scanDir.exists() || !scanDir.isDirectory()) {
            logger.warn("scanGitInfo: path does not exist or is not a directory: {}", path);
            return gitRepoArray;
        }
        
        try {
            // One set serves the whole walk, so a directory reached by two routes is scanned once.
            Set<String> visitedPaths = new HashSet<>();
            scanDirectory(scanDir, gitRepoArray, visitedPaths);
        } catch (Exception e) {
            logger.warn("scanGitInfo error: {}", e.getMessage(), e);
        }
        return gitRepoArray;
    }

    /**
     * Symbolic links are never entered, even when the target lies outside the walked tree.
     */
    private void scanDirectory(File dir, JsonArray gitRepoArray, Set<String> visitedPaths) {
        if (dir == null || !dir.exists() || !dir.isDirectory()) {
            return;
        }
        
        // Skip symbolic links to avoid cycles
        if (java.nio.file.Files.isSymbolicLink(dir.toPath())) {
            logger.debug("Skipping symbolic link directory: {}", dir.getAbsolutePath());
            return;
        }
        
        // Track visited paths to prevent infinite loops
        try {
            String canonicalPath = dir.getCanonicalPath();
            // add returns false for a canonical path already in the set, which ends this branch.
            if (!visitedPaths.add(canonicalPath)) {
                logger.debug("Skipping already visited directory: {}", canonicalPath);
                return;
            }
        } catch (IOException e) {
            logger.info("Failed to get canonical path for {}: {}", dir.getAbsolutePath(), e.getMessage());
            return;
        }
        
        File gitDir = new File(dir, ".git");
        // A .git that is a plain file rather than a directory is not recognised here.
        if (gitDir.exists() && gitDir.isDirectory()) {
            JsonObject gitInfo = extractGitInfo(dir);
            if (gitInfo != null) {
                gitRepoArray.add(gitInfo);
                logger.info("Found git repo at: {}", dir.getAbsolutePath());
            }
        }
        
        //  Recursively scan subdirectories
        File[] subDirs = dir.listFiles();
        // Scanning continues below a repository, so nested repositories are each reported; .git
        // folders themselves are never descended into.
        if (subDirs != null) {
            for (File subDir : subDirs) {
                if (subDir.isDirectory() && !subDir.getName().equals(".git")) {
                    scanDirectory(subDir, gitRepoArray, visitedPaths);
                }
            }
        }
    }

    /**
     * Returns null when the origin URL fails isValidRemoteUrl or any step throws; a missing branch
     * or commit id is stored as an empty string instead.
     */
    private JsonObject extractGitInfo(File gitRepoPath) {
        try {
            JsonObject gitInfo = new JsonObject();
            
            // Get remote repository URL
            String repositoryURL = getGitRemoteUrl(gitRepoPath);
            // If it is not a valid Git repository URL, skip it
            if (!isValidRemoteUrl(repositoryURL)) {
                logger.warn("{} is not a valid remote URL", repositoryURL);
                return null;
            }
            gitInfo.addProperty("repoUrl", repositoryURL);
            
            // Get the current branch
            String branch = getGitCurrentBranch(gitRepoPath);
            gitInfo.addProperty("branch", branch != null ? branch : "");
            
            // Get the current commit id
            String currentCommitId = getGitHeadCommitId(gitRepoPath);
            gitInfo.addProperty("commitId", currentCommitId != null ? currentCommitId : "");
            
            // Get Git local path
            String repoPath = gitRepoPath.getCanonicalPath();
            gitInfo.addProperty("path", repoPath);
            
            return gitInfo;
        } catch (Exception e) {
            logger.warn("extractGitInfo error for {}: {}", gitRepoPath.getAbsolutePath(), e.getMessage());
            return null;
        }
    }
    
    /**
     * Takes the first line starting with "url" inside the [remote "origin"] section and returns
     * the text after its first "=", trimmed. For url = git@host:group/app.git it returns
     * git@host:group/app.git. Any other section header ends the searched region.
     */
    private String getGitRemoteUrl(File gitRepoPath) {
        try {
            File configFile = new File(gitRepoPath, ".git/config");
            if (!configFile.exists()) {
                return null;
            }
            
            String content = new String(java.nio.file.Files.readAllBytes(configFile.toPath()));
            // Splitting on \n alone still handles CRLF files because each line is trimmed before
            // matching.
            String[] lines = content.split("\n");
            
            boolean inRemoteOrigin = false;
            for (String line : lines) {
                line = line.trim();
                if (line.equals("[remote \"origin\"]")) {
                    inRemoteOrigin = true;
                } else if (line.startsWith("[")) {
                    inRemoteOrigin = false;
                } else if (inRemoteOrigin && line.startsWith("url")) {
                    String[] parts = line.split("=", 2);
                    if (parts.length == 2) {
                        return parts[1].trim();
                    }
                }
            }
            return null;
        } catch (Exception e) {
            logger.error("getGitRemoteUrl error: {}", e.getMessage());
            return null;
        }
    }
    
    /**
     * "ref: refs/heads/feature/x" yields "feature/x"; a detached HEAD holding a commit id, or a
     * ref outside refs/heads, yields null.
     */
    private String getGitCurrentBranch(File gitRepoPath) {
        try {
            File headFile = new File(gitRepoPath, ".git/HEAD");
            if (!headFile.exists()) {
                return null;
            }
            
            String headContent = new String(java.nio.file.Files.readAllBytes(headFile.toPath())).trim();
            if (headContent.startsWith("ref:")) {
                String refPath = headContent.substring(4).trim();
                if (refPath.startsWith("refs/heads/")) {
                    return refPath.substring("refs/heads/".length());
                }
            }
            return null;
        } catch (Exception e) {
            logger.error("getGitCurrentBranch error: {}", e.getMessage());
            return null;
        }
    }
    
    /**
     * Accepts exactly 40 lowercase hex characters. A detached HEAD returns its own content, while
     * "ref: refs/heads/main" is followed to .git/refs/heads/main. If that ref file is absent, null
     * is returned.
     */
    private String getGitHeadCommitId(File gitRepoPath) {
        try {
            File headFile = new File(gitRepoPath, ".git/HEAD");
            if (!headFile.exists()) {
                return null;
            }
            
            String headContent = new String(java.nio.file.Files.readAllBytes(headFile.toPath())).trim();
            // If it is a direct commit ID (40 hexadecimal characters)
            if (headContent.matches("[0-9a-f]{40}")) {
                return headContent;
            }
            // If it is a reference, read the referenced file
            if (headContent.startsWith("ref:")) {
                String refPath = headContent.substring(4).trim();
                File refFile = new File(gitRepoPath, ".git/" + refPath);
                if (refFile.exists()) {
                    String commitId = new String(java.nio.file.Files.readAllBytes(refFile.toPath())).trim();
                    if (commitId.matches("[0-9a-f]{40}")) {
                        return commitId;
                    }
                }
            }
            return null;
        } catch (Exception e) {
            logger.error("getGitHeadCommitId error: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Only URLs starting with one of three fixed prefixes pass: the HTTP, HTTPS and SSH forms of
     * one host. A null or empty URL fails, and so does a repository whose origin points elsewhere.
     */
    private boolean isValidRemoteUrl(String remoteUrl) {
        if(StringUtils.isEmpty(remoteUrl)){
            return false;
        }
        
        //  Check if it's a valid internal git host URL (HTTP, HTTPS or SSH)
        return (remoteUrl.startsWith("http://git.corp.example") || remoteUrl.startsWith("https://git.corp.example"))
            || remoteUrl.startsWith("git@git.corp.example");
    }

    /**
     * Environment values are the fallback. With no repository found, they are used as they are, a
     * blank branch becomes "unknown" and the path is the build directory.
     */
    private void initGitRepoInfo() {
        // Get environment variables as fallback
        String gitRepoUrl = System.getenv("BK_CI_GIT_REPO_URL");
        String gitBranch = System.getenv("BK_CI_GIT_REPO_BRANCH");
        gitBranch = StringUtils.isBlank(gitBranch) ? "unknown" : gitBranch;
        String gitCommitId = System.getenv("BK_CI_GIT_REPO_HEAD_COMMIT_ID");
        String gitRepoPath = BuildEnvironment.buildDir; // Default fallback

        boolean foundMatchingRepoUrl = false;
        try {
            JsonArray gitRepoArray = scanGitRepos(BuildEnvironment.buildDir);
            if (gitRepoArray.size() > 0) {
                logger.info("gitRepoArray size: {}", gitRepoArray.size());
                StringBuilder combinedRepoUrls = new StringBuilder();
                StringBuilder combinedBranches = new StringBuilder();
                StringBuilder combinedCommitIds = new StringBuilder();
                StringBuilder combinedGitRepoPath = new StringBuilder();
                for (int i = 0; i < gitRepoArray.size(); i++) {
                    JsonObject gitRepoInfo = gitRepoArray.get(i).getAsJsonObject();
                    logger.info("gitRepoInfo: {}", gitRepoInfo.toString());
                    String repoUrl = gitRepoInfo.get("repoUrl").getAsString();
                    String branch = gitRepoInfo.get("branch").getAsString();
                    // extractGitInfo stores a missing branch as "", so after this line only a
                    // blank URL or commit id can drop a repository.
                    branch = StringUtils.isBlank(branch) ? "unknown" : branch;
                    String commitId = gitRepoInfo.get("commitId").getAsString();
                    String repoPath = gitRepoInfo.get("path").getAsString();
                    
                    // Repos A on main at c1 and B on dev at c2 give "A;B", "main;dev", "c1;c2" and
                    // their two paths, all in the same order.
                    if (!StringUtils.isBlank(repoUrl) && !StringUtils.isBlank(branch) && !StringUtils.isBlank(commitId)) {
                        combinedRepoUrls.append(repoUrl).append(";");
                        combinedBranches.append(branch).append(";");
                        combinedCommitIds.append(commitId).append(";");
                        combinedGitRepoPath.append(repoPath).append(";");
                        
                        // Check if current repo URL matches environment repo URL
                        if (gitRepoUrl != null && repoUrl.contains(gitRepoUrl)) {
                            // Set by a substring test, so an environment URL that is part of a
                            // scanned URL, such as one without a trailing .git, still counts as a
                            // match.
                            foundMatchingRepoUrl = true;
                        }
                    }
                }
                
                // If no matching repo URL found but env vars exist, append env vars
                if (!foundMatchingRepoUrl && !StringUtils.isBlank(gitRepoUrl) && !StringUtils.isBlank(gitBranch) && !StringUtils.isBlank(gitCommitId)) {
                    // Reached only if no kept scanned URL contains the environment URL and all
                    // three environment values are non-blank; the entry gets the build directory
                    // as its path.
                    combinedRepoUrls.append(gitRepoUrl).append(";");
                    combinedBranches.append(gitBranch).append(";");
                    combinedCommitIds.append(gitCommitId).append(";");
                    combinedGitRepoPath.append(BuildEnvironment.buildDir).append(";");
                }
                
                // If every scanned repo was dropped and nothing was appended, the environment
                // values stay as they were.
                if (combinedRepoUrls.length() > 0) {
                    gitRepoUrl = combinedRepoUrls.toString();
                    gitBranch = combinedBranches.toString();
                    gitCommitId = combinedCommitIds.toString();
                    gitRepoPath = combinedGitRepoPath.toString();
                }
            } else {
                logger.warn("no valid git repo found, using environment variables");
            }
        } catch (Throwable e) {
            // Catching Throwable means any scanning failure keeps the fallback values and lets
            // construction finish.
            logger.warn("intGitRepoInfo error: {}", e.getMessage(), e);
        }

        // Remove trailing semicolon if exists
        if (gitRepoUrl != null && gitRepoUrl.endsWith(";")) {
            // Strips the one separator left after the last entry; an environment value ending in
            // ";" is trimmed the same way.
            gitRepoUrl = gitRepoUrl.substring(0, gitRepoUrl.length() - 1);
        }
        if (gitBranch != null && gitBranch.endsWith(";")) {
            gitBranch = gitBranch.substring(0, gitBranch.length() - 1);
        }
        if (gitCommitId != null && gitCommitId.endsWith(";")) {
            gitCommitId = gitCommitId.substring(0, gitCommitId.length() - 1);
        }
        if (gitRepoPath != null && gitRepoPath.endsWith(";")) {
            gitRepoPath = gitRepoPath.substring(0, gitRepoPath.length() - 1);
        }

        uploadDescription.setGitRepoUrl(gitRepoUrl);
        uploadDescription.setGitRepoBranch(gitBranch);
        uploadDescription.setGitRepoHeadCommitId(gitCommitId);
        uploadDescription.setGitRepoPath(gitRepoPath);
    }

    /**
     * Returns without uploading when the file or the detail list is null, which is how packing
     * signals there is nothing new. SymbolTaskException is rethrown unchanged, while any other
     * exception is reported with code 2003 instead.
     */
    public void uploadSymbolFile(SymbolFileInfo symbolFileInfo) throws SymbolTaskException{
        try {
            if (symbolFileInfo.getSymbolFile() == null || symbolFileInfo.getSymbolFileDetailList() == null) {
                logger.warn("all symbol may have been uploaded, this task will be ignored");
                return;
            }
            long fileSize = symbolFileInfo.getSymbolFile().length();
            int childFileCount = symbolFileInfo.getSymbolFileDetailList().size();
            logger.debug("uploadSymbolFile file:{} size:{} child count:{} ", symbolFileInfo.getSymbolFile(), fileSize, childFileCount);
            uploadDescription.setFileSize(fileSize);
            uploadDescription.setChildFileCount(childFileCount);
            uploadDescription.setFileType(symbolFileInfo.getType());
            uploadDescription.setSymbolFile(symbolFileInfo.getSymbolFile());
            uploadDescription.setSymbolFileDetailList(symbolFileInfo.getSymbolFileDetailList());

            uploader.upload(uploadDescription);
        } catch (SymbolTaskException e) {
            throw e;
        }
        catch (Exception e) {
            ErrorReporter.report(ErrorReporter.buildMessage(e), ErrorCategory.PLUGIN.getNum(), 2003);
        }
    }

    /**
     * Fills symbolFileInfo with packed STIF symbols. When the gateway knows every UUID already, the
     * file is left out, so that uploadSymbolFile uploads nothing.
     */
    protected SymbolFileInfo fillStifSymbolFileInfo(File zipFile, int type, List<SymbolFileDetailBean> details) {
        List<String> uuids = new ArrayList<>();
        for (SymbolFileDetailBean detail : details) {
            uuids.add(detail.getUuid());
        }
        // A non-empty result means at least one UUID still needs uploading, so the whole zip is
        // attached.
        if (!uploader.checkSymbolExist(uuids).isEmpty()) {
            symbolFileInfo.setSymbolFile(zipFile);
        }
        // Type and details are set either way, so a skipped upload is recognised by the null file
        // alone.
        symbolFileInfo.setType(type);
        symbolFileInfo.setSymbolFileDetailList(details);
        return symbolFileInfo;
    }

    public SymbolUploadParam getUploadDescription() {
        return uploadDescription;
    }

    /**
     * Deletes each of two cached tool jars from the working directory when it exists, logging each
     * removal.
     */
    private void clearCacheFiles() {
        File fileAndroid = new File("./cp_buglySymboliOS.jar");
        if (fileAndroid.exists()) {
            fileAndroid.delete();
            logger.warn("clear cache symbolToolAndroid");
        }

        File fileIos = new File("./cp_buglySymbolAndroid.jar");
        if (fileIos.exists()) {
            fileIos.delete();
            logger.warn("clear cache symbolToolIos");
        }
    }

}
