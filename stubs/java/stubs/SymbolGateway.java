/*
 * Every request runs under one lock and is routed by its path's last segment. uploadInfo must come
 * first: it checks appID and authSign, needs appVersion and fileMD5, and returns a random
 * uploadReqID. uploadFile then needs that id, the same credentials as multipart fields, and a file
 * whose MD5 equals fileMD5. Only a successful uploadFile marks fileInfoList's uuids as known for
 * that appID, and checkSymbolExist reports against that set. A failed credential check gives HTTP
 * 401 with no body. Every other outcome, errors included, is HTTP 200 with the code in statusCode.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;

/**
 * Stand-in for the symbol upload gateway, on 127.0.0.1. It answers uploadInfo, uploadFile and
 * CheckSymbolExist as the plug-in calls them, stores each uploaded file with its uploadInfo.json
 * under storeDir/uploadReqID, and keeps the uploads and the known UUIDs in memory.
 * Start: java -cp symbol-upload.jar stubs.SymbolGateway port appId appKey storeDir [needOriginal]
 */
public class SymbolGateway {
    private final String appId;
    private final String appKey;
    private final File storeDir;
    private final boolean needOriginal;
    private final Map<String, JsonObject> uploads = new HashMap<>();
    private final Map<String, Set<String>> knownUuids = new HashMap<>();

    private SymbolGateway(String appId, String appKey, File storeDir, boolean needOriginal) {
        this.appId = appId;
        this.appKey = appKey;
        this.storeDir = storeDir;
        this.needOriginal = needOriginal;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2], new File(args[3]),
                args.length > 4 && "needOriginal".equals(args[4]));
        System.out.println("symbol gateway stand-in listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    /**
     * Port 0 takes a free port; the server's address tells which.
     */
    public static HttpServer start(int port, String appId, String appKey, File storeDir, boolean needOriginal)
            throws IOException {
        SymbolGateway gateway = new SymbolGateway(appId, appKey, storeDir, needOriginal);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", gateway::handle);
        server.start();
        return server;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = IOUtils.toByteArray(exchange.getRequestBody());
        JsonObject reply;
        String endpoint = path.substring(path.lastIndexOf('/') + 1);
        if ("uploadInfo".equals(endpoint)) {
            reply = uploadInfo(JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject());
        } else if ("uploadFile".equals(endpoint)) {
            reply = uploadFile(exchange.getRequestHeaders().getFirst("Content-Type"), body);
        } else if ("CheckSymbolExist".equals(endpoint)) {
            reply = checkSymbolExist(JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject());
        } else {
            reply = status(404, "not found");
        }
        System.out.println("gateway " + path + " -> " + (reply == null ? "401" : reply.get("msg").getAsString()));
        byte[] replyBytes = reply == null ? new byte[0] : reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply == null ? 401 : 200, replyBytes.length == 0 ? -1 : replyBytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(replyBytes);
        }
    }

    /**
     * Null stands for an HTTP 401: the app id and key are not the configured pair.
     */
    private JsonObject uploadInfo(JsonObject request) {
        if (!authorized(text(request, "appID"), text(request, "authSign"))) {
            return null;
        }
        for (String field : new String[]{"appVersion", "fileMD5"}) {
            if (text(request, field) == null) {
                return status(400, field + " is missing");
            }
        }
        String uploadReqID = UUID.randomUUID().toString();
        uploads.put(uploadReqID, request);
        JsonObject reply = status(0, "success");
        reply.addProperty("uploadReqID", uploadReqID);
        return reply;
    }

    private JsonObject uploadFile(String contentType, byte[] body) throws IOException {
        Map<String, String> fields = new HashMap<>();
        String fileName = null;
        byte[] file = null;
        // ISO-8859-1 maps each byte to one char, so the file's bytes survive the split
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
        for (String part : text.split(boundary)) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            String content = part.substring(headerEnd + 4, part.length() - 2);
            String name = headers.replaceAll("(?s).*\\bname=\"([^\"]*)\".*", "$1");
            if (headers.contains("filename=\"")) {
                fileName = new File(headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1")).getName();
                file = content.getBytes(StandardCharsets.ISO_8859_1);
            } else {
                fields.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        if (!authorized(fields.get("appID"), fields.get("authSign"))) {
            return null;
        }
        JsonObject uploadInfo = uploads.get(fields.get("uploadReqID"));
        if (uploadInfo == null) {
            return status(404, "uploadReqID not found");
        }
        if (file == null || !DigestUtils.md5Hex(file).equals(text(uploadInfo, "fileMD5"))) {
            return status(400, "file does not match uploadInfo");
        }
        String uploadReqID = fields.get("uploadReqID");
        File uploadDir = new File(storeDir, uploadReqID);
        Files.createDirectories(uploadDir.toPath());
        Files.write(new File(uploadDir, fileName).toPath(), file);
        Files.write(new File(uploadDir, "uploadInfo.json").toPath(), uploadInfo.toString().getBytes(StandardCharsets.UTF_8));
        Set<String> known = knownUuids.computeIfAbsent(fields.get("appID"), k -> new HashSet<>());
        JsonElement fileInfoList = uploadInfo.get("fileInfoList");
        if (fileInfoList != null && fileInfoList.isJsonArray()) {
            for (JsonElement fileInfo : fileInfoList.getAsJsonArray()) {
                String uuid = text(fileInfo.getAsJsonObject(), "uuid");
                if (uuid != null) {
                    known.add(uuid);
                }
            }
        }
        JsonObject reply = status(0, "success");
        if (needOriginal) {
            reply.addProperty("needOriginalSymbol", 1);
            reply.addProperty("bucket", "symbols-" + appId);
            reply.addProperty("region", "local");
            reply.addProperty("fileKey", uploadReqID);
            JsonObject secret = new JsonObject();
            secret.addProperty("secret_id", UUID.randomUUID().toString());
            secret.addProperty("secret_key", UUID.randomUUID().toString());
            secret.addProperty("token", UUID.randomUUID().toString());
            reply.add("cos_secret_info", secret);
        }
        return reply;
    }

    private JsonObject checkSymbolExist(JsonObject request) {
        Set<String> known = knownUuids.getOrDefault(text(request, "appID"), new HashSet<>());
        JsonArray notExist = new JsonArray();
        for (JsonElement uuid : request.getAsJsonArray("symbolUUIDs")) {
            if (!known.contains(uuid.getAsString())) {
                notExist.add(uuid);
            }
        }
        JsonObject reply = status(0, "success");
        reply.add("notExistUUIDs", notExist);
        return reply;
    }

    private boolean authorized(String requestAppId, String authSign) {
        return appId.equals(requestAppId) && appKey.equals(authSign);
    }

    private static String text(JsonObject object, String field) {
        JsonElement value = object.get(field);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static JsonObject status(int statusCode, String msg) {
        JsonObject reply = new JsonObject();
        reply.addProperty("msg", msg);
        reply.addProperty("statusCode", statusCode);
        return reply;
    }
}
