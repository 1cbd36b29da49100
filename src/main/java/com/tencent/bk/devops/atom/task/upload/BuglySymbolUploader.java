/*
 * Uploads a build's symbol table to a remote symbol service and, when the service asks for it,
 * copies the original symbol files and APKs to COS object storage. The constructor fixes the three
 * endpoint URLs and the build id and name from AtomParam, and every request reads those fields
 * afterwards. upload() validates the parameters and posts JSON metadata to the uploadInfo endpoint
 * to obtain an upload request ID. Only when that ID is non-blank does it post the symbol file as a
 * multipart form to uploadFile, whose reply may set needOriginalSymbol to 1 and carry temporary
 * COS credentials for the extra copy. checkSymbolExist is a separate call that filters out UUIDs
 * the service already holds. Failures on the main path go to ErrorReporter.report with a numeric
 * code, while failures during the COS copy itself are only logged.
 */
package com.tencent.bk.devops.atom.task.upload;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.qcloud.cos.COSClient;
import com.qcloud.cos.ClientConfig;
import com.qcloud.cos.auth.BasicSessionCredentials;
import com.qcloud.cos.exception.CosClientException;
import com.qcloud.cos.http.HttpProtocol;
import com.qcloud.cos.model.ObjectMetadata;
import com.qcloud.cos.model.PutObjectRequest;
import com.qcloud.cos.model.PutObjectResult;
import com.qcloud.cos.region.Region;
import com.tencent.bk.devops.atom.task.pojo.SymbolFileDetailBean;
import com.tencent.bk.devops.atom.task.pojo.AtomParam;
import com.tencent.bk.devops.atom.task.pojo.SymbolUploadParam;
import com.tencent.bugly.symtabtool.proguard.abf;
import com.tencent.bugly.symtabtool.proguard.abk;
import com.tencent.bugly.symtabtool.proguard.abl;
import com.tencent.bugly.symtabtool.proguard.SymbolTaskException;
import com.tencent.bugly.symtabtool.proguard.ErrorReporter;
import com.tencent.bugly.symtabtool.proguard.ErrorCategory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 1.获取uploadInfo接口的返回，检查返回json，检查code
 * 2.调uploadFile接口上传内容
 */
public class BuglySymbolUploader {

    private static final Logger logger = LoggerFactory.getLogger(BuglySymbolUploader.class);
    /**
     * Content type for the JSON bodies sent to the uploadInfo and CheckSymbolExist endpoints; the
     * uploadFile step sends a multipart form instead.
     */
    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    /**
     * May be null, in which case configUploadUrls keeps the default URLs and setBuildInfo leaves
     * buildId and buildName null.
     */
    private AtomParam config;
    private String buildId;
    private String buildName;
    /**
     * The endpoint URLs are set once in the constructor by configUploadUrls and never reassigned
     * after it.
     */
    private String uploadInfoUrl;
    private String uploadFileUrl;
    private String checkSymbolUrl;
    /**
     * Copied from config only to pick the URLs and to be printed by logRequestInfo.
     */
    private String envType;
    /**
     * Used to parse the CheckSymbolExist reply; the other methods that need Gson create their own
     * instances.
     */
    private Gson gson;

    /**
     * URLs are chosen before the build info is set; the two steps do not depend on each other and
     * both tolerate a null config.
     */
    public BuglySymbolUploader(AtomParam config) {
        this.config = config;
        this.gson = new Gson();
        configUploadUrls(config);
        setBuildInfo(config);
    }

    /**
     * buildName joins the project and pipeline names with "&", so project "demo" and pipeline
     * "ios" give "demo&ios"; both values are later sent as buildName and buildID by
     * fillUploadInfoFields.
     */
    private void setBuildInfo(AtomParam config) {
        if (config != null) {
            buildId = config.getPipelineBuildId();
            buildName = config.getProjectName() + "&" + config.getPipelineName();
        }
    }

    /**
     * Defaults are assigned first, then the dev override, then the "oversea" override, so when
     * both conditions hold the oversea URLs win because that check runs last.
     */
    private void configUploadUrls(AtomParam config) {
        uploadInfoUrl = "https://bugly.tds.tencent.com/trpc.eff_tool.symbol_upload_gateway.SymbolUploadGateway/uploadInfo";
        uploadFileUrl = "https://bugly.tds.tencent.com/trpc.eff_tool.symbol_upload_gateway.SymbolUploadGateway/uploadFile";
        checkSymbolUrl = "https://bugly.tds.tencent.com/trpc.eff_tool.symbol_upload_gateway.SymbolUploadGateway/CheckSymbolExist";
        if (null != config) {
            envType = config.getEnvType();
            // && binds tighter than ||, so this reads (envType equals the string of abf.c.DEV) ||
            // isDevEnv(); the BUGLY_DEV variable alone switches to the dev URLs even when envType
            // is null or any other value.
            if (envType != null && envType.equals(abf.c.DEV.toString()) || isDevEnv()) {
                uploadInfoUrl = "http://staging-gateway.example/trpc.eff_tool.symbol_upload_gateway.SymbolUploadGateway/uploadInfo";
                uploadFileUrl = "http://staging-gateway.example/trpc.eff_tool.symbol_upload_gateway.SymbolUploadGateway/uploadFile";
                checkSymbolUrl = "http://staging-gateway.example/trpc.eff_tool.symbol_upload_gateway.SymbolUploadGateway/CheckSymbolExist";
            }
            // The comparison is case-sensitive, and a null getUploadUrlType() simply fails it
            // because equals is called on the literal.
            if ("oversea".equals(config.getUploadUrlType())) {
                uploadInfoUrl = "https://bugly.tds.tencent.com/trpc.eff_tool.symbol_upload_gateway.SymbolUploadGateway/uploadInfo";
                uploadFileUrl = "https://bugly.tds.tencent.com/trpc.eff_tool.symbol_upload_gateway.SymbolUploadGateway/uploadFile";
                checkSymbolUrl = "https://bugly.tds.tencent.com/trpc.eff_tool.symbol_upload_gateway.SymbolUploadGateway/CheckSymbolExist";
            }
        }
    }

    private boolean isDevEnv() {
        // Only the exact, case-sensitive value "true" enables dev mode; an unset variable, "TRUE"
        // or "1" all return false.
        String buglyDev = System.getenv("BUGLY_DEV");
        if (buglyDev == null || !buglyDev.equals("true")) return false;
        return true;
    }

    /**
     * Returns the UUIDs the server reports as not yet uploaded. When SymbolTaskException is caught,
     * every UUID is returned, so the symbols are uploaded rather than skipped.
     */
    public List<String> checkSymbolExist(Collection<String> uuids) {
        try {
            JsonObject requestJson = new JsonObject();
            // The app id here comes from config.getSecretInputAppId(), not from a
            // SymbolUploadParam as on the upload path.
            requestJson.addProperty("appID", config.getSecretInputAppId());
            JsonArray uuidsJson = new JsonArray();
            for(String uuid : uuids) {
                uuidsJson.add(uuid);
            }
            requestJson.add("symbolUUIDs", uuidsJson);
            logger.info("checkSymbolUpload request json is " + requestJson + " and the url is " + checkSymbolUrl);
            RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, String.valueOf(requestJson));
            Request request = new Request.Builder().url(checkSymbolUrl).post(body).build();
            String symbolExistRspJson = executeRequest(request);
            CheckSymbolExistRsp rsp = gson.fromJson(symbolExistRspJson, CheckSymbolExistRsp.class);
            // A null or empty notExistUUIDs means nothing needs uploading, so an empty list is
            // returned; otherwise the server's list is returned in the server's order.
            return CollectionUtils.isEmpty(rsp.notExistUUIDs) ? Collections.emptyList() : rsp.notExistUUIDs;
        } catch (SymbolTaskException e) {
            e.printStackTrace();
        }
        // A fresh ArrayList built from the argument, so the caller can change the result without
        // touching the collection it passed in.
        return new ArrayList<>(uuids);
    }

    /**
     * Returns the uploadReqID from a "success" reply, or "" in every other case that does not
     * throw; upload() treats a blank result as the signal to skip uploadSymbolFileContent.
     */
    private String requestUploadInfo(SymbolUploadParam symbolUploadParam) throws SymbolTaskException {
        String uploadRequestID = "";
        try {
            // 1. 构建json body
            JsonObject requestJson = new JsonObject();
            // Base fields are written first, then appType and the component data chosen by the
            // build package type.
            fillUploadInfoFields(symbolUploadParam, requestJson);

            addPackageTypeInfo(requestJson);

            // 2. 发送请求
            logRequestInfo(requestJson);

            RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, String.valueOf(requestJson));

            Request request = new Request.Builder().url(uploadInfoUrl).post(body).build();

            String response = executeRequest(request);

            // 3. 处理响应
            JsonParser jsonParser = new JsonParser();
            // The cast assumes the reply is a JSON object; an array, a primitive or an unparsable
            // body throws and falls into the catch-all below, which reports it under 2011.
            JsonObject contentResponse = (JsonObject) jsonParser.parse(response);

            // msg and statusCode must both be present; a missing key makes get() return null, and
            // the resulting NullPointerException is reported under 2011.
            String msg = contentResponse.get("msg").getAsString();
            int statusCode = contentResponse.get("statusCode").getAsInt();
            // Only the exact string "success" counts; statusCode is read on every reply but used
            // only in the error message.
            if (msg.equals("success")) {
                JsonElement uploadReqIDUpdate = contentResponse.get("uploadReqID");
                // A success reply without uploadReqID leaves the result "", which makes upload()
                // stop after this step without an error.
                if (uploadReqIDUpdate != null) {
                    uploadRequestID = uploadReqIDUpdate.getAsString();
                }
            } else {
                String errMsg = "code:" + statusCode + " msg:" + msg;
                ErrorReporter.report(errMsg, ErrorCategory.PLUGIN.getNum(), 2011);
            }
        } catch (SymbolTaskException e) {
            // SymbolTaskException is rethrown untouched, so the catch-all below wraps only other
            // exceptions under 2011.
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.report(ErrorReporter.buildMessage(e), ErrorCategory.PLUGIN.getNum(), 2011);
        }
        return uploadRequestID;
    }

    private void fillUploadInfoFields(SymbolUploadParam symbolUploadParam, JsonObject jsonObject)
            throws SymbolTaskException {
        // The property names are the service's JSON keys; authSign carries the secret key, which
        // logRequestInfo masks before printing.
        jsonObject.addProperty("appID", symbolUploadParam.getAppId());
        jsonObject.addProperty("authSign", symbolUploadParam.getSecretKey());
        jsonObject.addProperty("appVersion", symbolUploadParam.getVersion());
        jsonObject.addProperty("appBundleID", symbolUploadParam.getBundle());
        jsonObject.addProperty("appPlatform", symbolUploadParam.getPlatform());
        jsonObject.addProperty("appBuildNumber", symbolUploadParam.getBuildNo());
        jsonObject.addProperty("fileType", symbolUploadParam.getFileType());
        // fileSize and fileMD5 both describe getSymbolFile(), the single file posted later in
        // uploadSymbolFileContent, not the files in the detail list.
        jsonObject.addProperty("fileSize", computeFileSize(symbolUploadParam));
        jsonObject.addProperty("fileMD5", computeFileMd5(symbolUploadParam.getSymbolFile()));
        // clientType, clientVersion and buildPlatform are fixed values sent with every request.
        jsonObject.addProperty("clientType", 7);
        jsonObject.addProperty("clientVersion", "3.4.25");
        jsonObject.addProperty("buildPlatform", 1);
        jsonObject.addProperty("buildID", buildId);
        jsonObject.addProperty("buildName", buildName);

        // Each SymbolFileDetailBean is serialized with Gson's default field mapping into the
        // fileInfoList array.
        JsonElement symbolFileDetailJson = new Gson().toJsonTree(symbolUploadParam.getSymbolFileDetailList());
        jsonObject.add("fileInfoList", symbolFileDetailJson);

        jsonObject.addProperty("buildRepo", symbolUploadParam.getGitRepoUrl());
        jsonObject.addProperty("buildBranch", symbolUploadParam.getGitRepoBranch());
        jsonObject.addProperty("buildCommitID", symbolUploadParam.getGitRepoHeadCommitId());
        // Added as the JsonElement returned by getRepoAndSymbolMap(); Gson stores a null element
        // as JSON null.
        jsonObject.add("repoAndSymbolMap",
                symbolUploadParam.getRepoAndSymbolMap());

        // The appChannel key is left out entirely when the channel is null, empty or whitespace.
        if (!StringUtils.isBlank(symbolUploadParam.getAppChannel())) {
            jsonObject.addProperty("appChannel", symbolUploadParam.getAppChannel());
        }
    }

    /**
     * Size in bytes of the symbol file, 0 when there is none. For platforms 2 and 4 with the
     * package type equal to the string of abf.a.MODULE, a zero size is raised to 1; e.g. platform
     * 4, module build and an empty file give 1, while platform 1 with an empty file still sends 0.
     */
    private long computeFileSize(SymbolUploadParam symbolUploadParam) {
        File symbolFile = symbolUploadParam.getSymbolFile();
        long fileSize = symbolFile != null ? symbolFile.length() : 0L;
        if (symbolUploadParam.getPlatform() == 2 || symbolUploadParam.getPlatform() == 4) {
            String moduleType = abf.a.MODULE.toString();
            if (config != null && StringUtils.equals(config.getBuildPackageType(), moduleType) && fileSize == 0L) {
                fileSize = 1L;
            }
        }

        return fileSize;
    }

    /**
     * On failure the error goes to ErrorReporter.report under 3013 and the MD5 stays "".
     */
    private String computeFileMd5(File symbolFile) throws SymbolTaskException {
        String md5 = "";
        // A null file makes the FileInputStream constructor throw NullPointerException, which is
        // caught here like an I/O error; upload() checks the file beforehand through
        // checkSymbolFile.
        try (FileInputStream inputStream = new FileInputStream(symbolFile)) {
            // md5Hex reads the whole stream and returns 32 lowercase hex characters.
            md5 = DigestUtils.md5Hex(inputStream);
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.report(ErrorReporter.buildMessage(e), ErrorCategory.PLUGIN.getNum(), 3013);
        }

        return md5;
    }

    /**
     * Every component needs a non-blank name and bundle id; each bad entry is reported under 1014,
     * the one code in this class filed under the USER category rather than PLUGIN.
     */
    private void validateComponents(List<abl> components) throws SymbolTaskException {
        for (abl component : components) {
            if (StringUtils.isBlank(component.getComponentName()) || StringUtils.isBlank(component.getComponentBundleId())) {
                ErrorReporter.report("您输入的组件列表json文件不合法，解析到有字段名字不对或者数据为空，请参考使用文档核实再重试！",
                        ErrorCategory.USER.getNum(), 1014);
            }
        }
    }

    /**
     * appType 0 is written even when no module list is configured or the list turns out blank, so
     * an app build always sends it.
     */
    private void addAppModuleInfo(JsonObject requestJson) throws SymbolTaskException {
        requestJson.addProperty("appType", 0);
        // getAppModuleList() is treated as a file path: a File for it is passed to abk.a, whose
        // string result is parsed as JSON.
        String appModuleList = config.getAppModuleList();
        if (!StringUtils.isBlank(appModuleList)) {
            logger.info("getAppModuleList is " + appModuleList);
            String components = abk.a(new File(appModuleList));
            // A blank result returns early with only appType set and no componentList key.
            if (StringUtils.isBlank(components)) {
                return;
            }
            Gson gson = new Gson();
            // The anonymous TypeToken subclass keeps the List<abl> element type at runtime, so
            // Gson builds abl objects instead of generic maps.
            List<abl> componentList = gson.fromJson(components, new TypeToken<List<abl>>() {
            }.getType());
            validateComponents(componentList);
            // Re-serialized from the parsed objects, so only fields that abl declares reach the
            // request; unknown keys in the source JSON are dropped by Gson.
            JsonElement componentListJson = gson.toJsonTree(componentList);
            requestJson.add("componentList", componentListJson);
        }
    }

    /**
     * Module builds send appType 1 and the configured module name instead of a component list.
     */
    private void addModuleInfo(JsonObject requestJson) throws SymbolTaskException {
        requestJson.addProperty("appType", 1);
        requestJson.addProperty("componentName", config.getModuleName());
    }

    /**
     * Chooses app or module fields by comparing the package type with the string forms of
     * abf.a.APP and abf.a.MODULE; a null config, a blank type or any other value adds no appType
     * at all.
     */
    private void addPackageTypeInfo(JsonObject requestJson) throws SymbolTaskException {
        String buildPackageType = config != null ? config.getBuildPackageType() : null;
        if (config != null && !StringUtils.isBlank(buildPackageType)) {
            if (abf.a.APP.toString().equals(buildPackageType)) {
                addAppModuleInfo(requestJson);
            } else if (abf.a.MODULE.toString().equals(buildPackageType)) {
                addModuleInfo(requestJson);
            }
        }
    }

    /**
     * Holder for the temporary COS credentials and the target location taken from the uploadFile
     * reply; as an inner (non-static) class, each instance keeps a reference to its uploader.
     */
    class CosUploadInfo {
        public String secretId;
        public String secretKey;
        public String token;
        public String bucket;
        public String region;
        public String fileKey;
    }

    /**
     * bucket, region and fileKey are read from the top level of the reply, while secret_id,
     * secret_key and token come from the nested cos_secret_info object. Each field is checked and
     * passed to ErrorReporter.report under 2008 before its value is read.
     */
    private CosUploadInfo parseCosSecretInfo(JsonObject contentCosJson) throws SymbolTaskException {
        CosUploadInfo cosUploadInfo = new CosUploadInfo();
        if (!contentCosJson.has("cos_secret_info") || !contentCosJson.get("cos_secret_info").isJsonObject()) {
            ErrorReporter.report("Missing required field: cos_secret_info",
                    ErrorCategory.PLUGIN.getNum(), 2008);
        }
        JsonObject cosSecretInfo = contentCosJson.getAsJsonObject("cos_secret_info");

        if (!contentCosJson.has("bucket") || contentCosJson.get("bucket").isJsonNull()) {
            ErrorReporter.report("Missing required field: bucket",
                    ErrorCategory.PLUGIN.getNum(), 2008);
        }
        cosUploadInfo.bucket = contentCosJson.get("bucket").getAsString();
        if (!contentCosJson.has("region") || contentCosJson.get("region").isJsonNull()) {
            ErrorReporter.report("Missing required field: region",
                    ErrorCategory.PLUGIN.getNum(), 2008);
        }
        cosUploadInfo.region = contentCosJson.get("region").getAsString();
        if (!contentCosJson.has("fileKey") || contentCosJson.get("fileKey").isJsonNull()) {
            ErrorReporter.report("Missing required field: fileKey",
                    ErrorCategory.PLUGIN.getNum(), 2008);
        }
        cosUploadInfo.fileKey = contentCosJson.get("fileKey").getAsString();

        if (!cosSecretInfo.has("secret_id") || cosSecretInfo.get("secret_id").isJsonNull()) {
            ErrorReporter.report("Missing required field: cos_secret_info.secret_id",
                    ErrorCategory.PLUGIN.getNum(), 2008);
        }
        cosUploadInfo.secretId = cosSecretInfo.get("secret_id").getAsString();

        if (!cosSecretInfo.has("secret_key") || cosSecretInfo.get("secret_key").isJsonNull()) {
            ErrorReporter.report("Missing required field: cos_secret_info.secret_key",
                    ErrorCategory.PLUGIN.getNum(), 2008);
        }
        cosUploadInfo.secretKey = cosSecretInfo.get("secret_key").getAsString();

        if (!cosSecretInfo.has("token") || cosSecretInfo.get("token").isJsonNull()) {
            ErrorReporter.report("Missing required field: cos_secret_info.token",
                    ErrorCategory.PLUGIN.getNum(), 2008);
        }
        cosUploadInfo.token = cosSecretInfo.get("token").getAsString();
        return cosUploadInfo;
    }

    /**
     * Builds one COS client from the session credentials over HTTPS, uploads every detail-list
     * file and then the APKs under the same fileKey prefix, and shuts the client down. Any
     * Throwable is only logged, so a failed copy never fails the upload task.
     */
    private void uploadOriginalFile(SymbolUploadParam symbolUploadParam, CosUploadInfo cosUploadInfo) {
        try {
            String secretId = cosUploadInfo.secretId;
            String secretKey = cosUploadInfo.secretKey;
            String token = cosUploadInfo.token;
            String bucketName = cosUploadInfo.bucket;
            // 1 初始化用户身份信息(secretId, secretKey, token)
            BasicSessionCredentials cred = new BasicSessionCredentials(secretId, secretKey, token);
            // 2 设置bucket的区域
            ClientConfig clientConfig = new ClientConfig(new Region(cosUploadInfo.region));
            // 3 生成cos客户端对象。
            clientConfig.setHttpProtocol(HttpProtocol.https);
            COSClient cosClient = new COSClient(cred, clientConfig);
            for (SymbolFileDetailBean detailBean : symbolUploadParam.getSymbolFileDetailList()) {
                uploadSymbolFile(cosClient, detailBean, cosUploadInfo, token, bucketName);
            }
            // 上传APK文件
            uploadApkFiles(cosClient, symbolUploadParam.getAppPath(), cosUploadInfo, token, bucketName);
            // 关闭客户端
            cosClient.shutdown();
        } catch (Throwable throwable) {
            logger.error("uploadOriginalFile error: " + throwable.getMessage(), throwable);
        }
    }

    private void uploadSymbolFile(COSClient cosClient, SymbolFileDetailBean detailBean,
                                 CosUploadInfo cosUploadInfo, String token, String bucketName) {
        // Each detail file is zipped next to itself as "<path>_orignal.zip"; if zipping fails, the
        // raw file is uploaded instead and kept.
        File fileToUpload = new File(detailBean.getFilePath());
        File originalFile = fileToUpload;
        logger.info("uploadFile: " + fileToUpload.getAbsolutePath());
        try {
            String zipFilePath = fileToUpload.getAbsolutePath() + "_orignal.zip";
            File zipFile = new File(zipFilePath);
            zipFile(fileToUpload, zipFile);
            fileToUpload = zipFile;
        } catch (Throwable e) {
            logger.error("zip file error: " + fileToUpload.getAbsolutePath(), e);
        }
        // Key layout: fileKey, a path separator, the UUID, "_" and the uploaded file's name; e.g.
        // fileKey "k", UUID "u1" and /tmp/a.so give "k/u1_a.so_orignal.zip" on Unix.
        // File.separator depends on the platform, so on Windows the key uses a backslash.
        String cosKey = cosUploadInfo.fileKey + File.separator + detailBean.getUuid() + "_" + fileToUpload.getName();
        putObjectToCos(cosClient, fileToUpload, cosKey, token, bucketName);
        // only the temporary zip is removed, never the source file
        if (fileToUpload != originalFile) {
            if (fileToUpload.exists()) {
                fileToUpload.delete();
            }
        }
    }

    /**
     * appPath may name one .apk file or a directory; in a directory only its top-level .apk files
     * are uploaded, without descending into subfolders. APK keys are fileKey plus the file name,
     * with no UUID, unlike symbol files.
     */
    private void uploadApkFiles(COSClient cosClient, String appPath,
                               CosUploadInfo cosUploadInfo, String token, String bucketName) {
        if (StringUtils.isBlank(appPath)) {
            logger.info("appPath is empty, skip uploading apk files");
            return;
        }
        File apkFile = new File(appPath);
        if (!apkFile.exists()) {
            logger.warn("appPath does not exist: " + appPath);
            return;
        }

        if (apkFile.isFile()) {
            if (apkFile.getName().endsWith(".apk")) {
                String cosKey = cosUploadInfo.fileKey + File.separator + apkFile.getName();
                putObjectToCos(cosClient, apkFile, cosKey, token, bucketName);
            } else {
                logger.warn("appPath is a file but not an apk: " + appPath);
            }
            return;
        }

        // listFiles returns null when the path cannot be listed, and the check below treats that
        // like an empty result.
        File[] apkFiles = apkFile.listFiles(file -> {
            return file.isFile() && file.getName().endsWith(".apk");
        });

        if (apkFiles == null || apkFiles.length == 0) {
            logger.info("no apk files found in appPath: " + appPath);
            return;
        }

        for (File apk : apkFiles) {
            String cosKey = cosUploadInfo.fileKey + File.separator + apk.getName();
            putObjectToCos(cosClient, apk, cosKey, token, bucketName);
        }
    }

    /**
     * The session token goes into the object metadata. A CosClientException is logged and
     * swallowed, so one failed file does not stop the remaining uploads.
     */
    private void putObjectToCos(COSClient cosClient, File file, String cosKey, String token, String bucketName) {
        PutObjectRequest putObjectRequest = new PutObjectRequest(bucketName, cosKey, file);
        ObjectMetadata objectMetadata = new ObjectMetadata();
        objectMetadata.setSecurityToken(token);
        putObjectRequest.setMetadata(objectMetadata);
        try {
            PutObjectResult putObjectResult = cosClient.putObject(putObjectRequest);
            String etag = putObjectResult.getETag();
            logger.info("uploadFile success: " + etag + ", " + cosKey);
        } catch (CosClientException cosClientException) {
            cosClientException.printStackTrace();
            logger.error("uploadFile: " + cosKey + ", error: " + cosClientException);
        }
    }

    /**
     * Posts the same file that fillUploadInfoFields measured, together with the uploadReqID from
     * requestUploadInfo, as a multipart form. A reply whose msg is not "success" is reported under
     * 2008; on success, needOriginalSymbol equal to 1 triggers the COS copy, and any other value
     * or a missing key ends the step.
     */
    private void uploadSymbolFileContent(String uploadRequestID, SymbolUploadParam symbolUploadParam) throws SymbolTaskException {
        try {
            // 1. 构建 form 表单
            File fileToUpload = symbolUploadParam.getSymbolFile();
            // authSign is sent in the form with the secret key again; the file part reads the file
            // from disk when the request body is written.
            MultipartBody multiPartBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM).
                            addFormDataPart("appID", symbolUploadParam.getAppId())
                    .addFormDataPart("uploadReqID", uploadRequestID)
                    .addFormDataPart("authSign", symbolUploadParam.getSecretKey())
                    .addFormDataPart("file", fileToUpload.getName(),
                            RequestBody.create(MediaType.parse("application/octet-stream"), fileToUpload))
                    .build();

            // 2. 发送请求
            logger.info("request uploadFileurl is " + uploadFileUrl);

            Request request = new Request.Builder()
                    .url(uploadFileUrl)
                    .post(multiPartBody).build();

            String response = executeRequest(request);

            // 3. 处理响应
            JsonParser jsonParser = new JsonParser();
            // Same parsing rule as in requestUploadInfo: the reply must be a JSON object holding
            // msg and statusCode, or the catch-all below reports it under 2008.
            JsonObject contentResponse = (JsonObject) jsonParser.parse(response);

            String msg = contentResponse.get("msg").getAsString();
            int statusCode = contentResponse.get("statusCode").getAsInt();
            if (!msg.equals("success")) {
                String errMsg = "code:" + statusCode + " msg:" + msg;
                ErrorReporter.report(errMsg, ErrorCategory.PLUGIN.getNum(), 2008);
            } else {
                if (contentResponse.has("needOriginalSymbol") && contentResponse.get("needOriginalSymbol").getAsInt() == 1) {
                    // 上传原始符号表
                    logger.info("began upload original file");
                    long beginTimestamp = System.currentTimeMillis();
                    // The credentials are parsed before any COS client exists, so a malformed
                    // reply is reported under 2008 first; the logged time covers both parsing and
                    // copying.
                    CosUploadInfo cosUploadInfo = parseCosSecretInfo(contentResponse);
                    uploadOriginalFile(symbolUploadParam, cosUploadInfo);
                    long endTimestamp = System.currentTimeMillis();
                    logger.info("end upload original file, cost time: " + (endTimestamp - beginTimestamp) + " ms");
                }
            }

        } catch (SymbolTaskException e) {
            // Rethrown unchanged so it keeps its own code instead of being reported again under
            // 2008 by the catch-all.
            throw e;
        } catch (Exception e) {
            e.printStackTrace();

            ErrorReporter.report(ErrorReporter.buildMessage(e), ErrorCategory.PLUGIN.getNum(), 2008);
        }
    }

    /**
     * Parameter checks run before any network call; the two HTTP steps then run in order because
     * the second one needs the ID returned by the first.
     */
    public void upload(SymbolUploadParam symbolUploadParam) throws SymbolTaskException {
        logger.info("now begin to uploadFile");
        checkUploadParams(symbolUploadParam);

        // 1. 请求上传内容
        String uploadRequestID = requestUploadInfo(symbolUploadParam);

        // 2. 上传内容
        if (!StringUtils.isBlank(uploadRequestID)) {
            // A blank ID means the first step failed or returned none, and the file is then never
            // posted.
            logger.info("now begin to uploadFileContent");
            uploadSymbolFileContent(uploadRequestID, symbolUploadParam);
        }
    }

    /**
     * Posts the request and returns the body as text. The body is read before the finally block
     * closes it; an IOException goes to ErrorReporter.report under 2007.
     */
    private String executeRequest(Request request) throws SymbolTaskException {
        // A new OkHttpClient with OkHttp's default timeouts is built for each call.
        OkHttpClient client = new OkHttpClient();
        Response response = null;
        String responseBody = null;

        try {
            response = client.newCall(request).execute();
            // These assert statements take effect only when the JVM runs with -ea.
            assert response.body() != null;
            responseBody = response.body().string();
        } catch (IOException e) {
            // Only transport errors land here; HTTP error statuses still return a body and are
            // handled below.
            ErrorReporter.report(ErrorReporter.buildMessage(e), ErrorCategory.PLUGIN.getNum(), 2007);
        } finally {
            if (response != null) {
                assert response.body() != null;
                response.body().close();
            }
        }
        // response stays null only when execute() threw, so no status is logged in that case.
        if (response != null) {
            logger.info("retCode: " + response.code() + " response message: " + responseBody);
        }

        // When isSuccessful() is false, a code() of 401 gets its own message under 2009. Any other value goes
        // under 2010, with the request and body in the message.
        if (response != null && !response.isSuccessful()) {
            if (response.code() == 401) {
                ErrorReporter.report("访问符号表服务接口401，请企业微信联系bugly助手，提供symbol-console" +
                                ".example的appId和appSecret加白名单", ErrorCategory.PLUGIN.getNum(),
                        2009);
            } else {
                ErrorReporter.report("Fail to request(" + request + ") with code " + response.code() + " , message " +
                        response.message() + " and response" + responseBody, ErrorCategory.PLUGIN.getNum(),
                        2010);
            }
        }
        // responseBody is still null when the IOException branch was taken.
        return responseBody;
    }

    /**
     * A null, empty or whitespace-only id is reported under 3014.
     */
    private void checkAppId(String appId) throws SymbolTaskException {
        if (null == appId || StringUtils.isBlank(appId)) {
            ErrorReporter.report("Appid is null", ErrorCategory.PLUGIN.getNum(),
                    3014);
        }
    }

    /**
     * Accepts only the platform codes 1, 2, 4, 5, 11, 12, 16 and 19; any other value is reported
     * under 3017.
     */
    private void checkAppPlatform(int appPlatform) throws SymbolTaskException {
        if (appPlatform != 1 && appPlatform != 11 && appPlatform != 12 && appPlatform != 2 &&
                appPlatform != 4 && appPlatform != 5 && appPlatform != 16 && appPlatform != 19) {
            ErrorReporter.report("appPlatform is invalid", ErrorCategory.PLUGIN.getNum(),
                    3017);
        }
    }

    /**
     * Only file types 200, 201 and 202 pass; others are reported under 3018.
     */
    private void checkFileType(int fileType) throws SymbolTaskException {
        if (fileType != 201 && fileType != 202 && fileType != 200) {
            ErrorReporter.report("fileType is invalid", ErrorCategory.PLUGIN.getNum(),
                    3018);
        }
    }

    /**
     * A null or empty detail list is reported under 3020.
     */
    private void checkSymbolDetails(List<SymbolFileDetailBean> symbolFileDetailList) throws SymbolTaskException {
        if (null == symbolFileDetailList || symbolFileDetailList.size() == 0) {
            ErrorReporter.report("symbol detail is null", ErrorCategory.PLUGIN.getNum(),
                    3020);
        }
    }

    /**
     * Existence is the only test, so a directory path also passes; a null or missing file is
     * reported under 3019.
     */
    private void checkSymbolFile(File symbolFile) throws SymbolTaskException {
        if (null == symbolFile || !symbolFile.exists()) {
            ErrorReporter.report("symbol file is null", ErrorCategory.PLUGIN.getNum(),
                    3019);
        }
    }

    /**
     * Runs the five checks in a fixed order: app id, platform, file type, detail list, then symbol
     * file.
     */
    private void checkUploadParams(SymbolUploadParam symbolUploadParam) throws SymbolTaskException {
        checkAppId(symbolUploadParam.getAppId());
        checkAppPlatform(symbolUploadParam.getPlatform());
        checkFileType(symbolUploadParam.getFileType());
        checkSymbolDetails(symbolUploadParam.getSymbolFileDetailList());
        checkSymbolFile(symbolUploadParam.getSymbolFile());
    }

    /**
     * Prints the build info, the environment and the target URL, then the request body with
     * authSign masked.
     */
    private void logRequestInfo(JsonObject requestJson) {
        logger.info("buildName :" + buildName);
        logger.info("buildID :" + buildId);
        logger.info("envtype is " + envType);
        logger.info("request upload Info Url is " + uploadInfoUrl);
        // the secret key must not end up in the build log
        JsonObject loggedJson = new JsonParser().parse(requestJson.toString()).getAsJsonObject();
        if (loggedJson.has("authSign")) {
            loggedJson.addProperty("authSign", "******");
        }
        logger.info("request json is " + loggedJson.toString());
    }

    /**
     * The archive's top-level entry is named after the source, so a file a.so becomes the single
     * entry a.so and a directory sym becomes entries under sym/. Closing the streams on exit also
     * finishes the zip archive.
     */
    private void zipFile(File sourceFile, File zipFile) throws IOException {
        try (FileOutputStream fos = new FileOutputStream(zipFile);
             ZipOutputStream zos = new ZipOutputStream(fos)) {
            addFileToZip(sourceFile, zos, sourceFile.getName());
        }
    }

    /**
     * Recurses through directories, naming each entry by its path from the source root joined with
     * "/" regardless of platform, e.g. sym/lib/a.so; file contents are copied in 1 KB chunks.
     */
    private void addFileToZip(File fileToZip, ZipOutputStream zos, String fileName) throws IOException {
        if (fileToZip.isFile()) {
            zos.putNextEntry(new ZipEntry(fileName));
            try (FileInputStream fis = new FileInputStream(fileToZip)) {
                byte[] buffer = new byte[1024];
                int len;
                while ((len = fis.read(buffer)) != -1) {
                    zos.write(buffer, 0, len);
                }
            }
            zos.closeEntry();
        } else {
            File[] children = fileToZip.listFiles();
            // An empty or unlistable directory still gets an entry ending in "/", which the zip
            // format uses to mark a directory.
            if (children == null || children.length == 0) {
                // 处理空directory
                zos.putNextEntry(new ZipEntry(fileName + "/"));
                zos.closeEntry();
                return;
            }
            for (File childFile : children) {
                addFileToZip(childFile, zos, fileName + "/" + childFile.getName());
            }
        }
    }
}
