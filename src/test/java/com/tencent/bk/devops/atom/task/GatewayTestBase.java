/*
 * Gives each test a temporary workspace that BuildEnvironment points at, a store folder that
 * uploads are read back from, and a local HTTP gateway on a free port with the JVM's HTTP proxy
 * properties aimed at it. Helpers build valid parameters, write files that start with magic bytes,
 * read the one stored request, list zip entries and run the plug-in expecting a
 * SymbolTaskException.
 */
package com.tencent.bk.devops.atom.task;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import com.tencent.bk.devops.atom.task.pojo.AtomParam;
import com.tencent.bugly.symtabtool.proguard.BuildEnvironment;
import com.tencent.bugly.symtabtool.proguard.SymbolTaskException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import stubs.SymbolGateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * Starts the gateway stand-in with the JVM's proxy pointed at it, and makes a workspace that the
 * plug-in runs in, as the agent would.
 */
public abstract class GatewayTestBase {
    protected static final String APP_ID = "app1";
    protected static final String APP_KEY = "key1";
    /**
     * The four magic bytes that ElfSymbolTask compares with the start of a file.
     */
    protected static final byte[] ELF = {0x7F, 'E', 'L', 'F'};

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    protected File workspace;
    protected File storeDir;
    private HttpServer gateway;

    @Before
    public void setUpWorkspace() throws IOException {
        workspace = temp.newFolder("workspace");
        storeDir = temp.newFolder("store");
        // buildDir is static, so each test must reset it, or the work dir would land in an earlier
        // test's deleted workspace.
        BuildEnvironment.buildDir = workspace.getPath();
        startGateway(false);
    }

    @After
    public void stopGateway() {
        gateway.stop(0);
    }

    protected void startGateway(boolean needOriginal) throws IOException {
        // Stops any running gateway so a test can restart it with needOriginal set; port 0 lets
        // the system choose a free port.
        if (gateway != null) {
            gateway.stop(0);
        }
        gateway = SymbolGateway.start(0, APP_ID, APP_KEY, storeDir, needOriginal);
        // Proxy settings are JVM-wide properties, so they are rewritten to the new port on every
        // start.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(gateway.getAddress().getPort()));
    }

    /**
     * The id and key match the gateway's and a version is set; tests change one field to reach a
     * failure.
     */
    protected AtomParam param(String platform, String symbolPath) {
        AtomParam param = new AtomParam();
        param.setSecretInputAppId(APP_ID);
        param.setSecretInputKey(APP_KEY);
        param.setPlatform(platform);
        param.setVersion("1.0.0");
        param.setBuildNo("7");
        param.setSymbolPath(symbolPath);
        param.setEnvType("DEV");
        return param;
    }

    /**
     * Writes a file in the workspace: the magic bytes, then the text.
     */
    protected File write(String path, String text, byte... magic) throws IOException {
        File file = new File(workspace, path);
        file.getParentFile().mkdirs();
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // Example: magic {0x7F,'E','L','F'} with text "foo" gives 7 bytes, the magic in 0-3 and
        // foo in 4-6; with no magic the file is only the text.
        byte[] content = Arrays.copyOf(magic, magic.length + bytes.length);
        System.arraycopy(bytes, 0, content, magic.length, bytes.length);
        Files.write(file.toPath(), content);
        return file;
    }

    protected String path(String path) {
        return new File(workspace, path).getPath();
    }

    protected List<File> uploads() {
        // Each upload is one subfolder of storeDir.
        File[] uploads = storeDir.listFiles(File::isDirectory);
        return uploads == null ? Collections.emptyList() : Arrays.asList(uploads);
    }

    /**
     * The request of the only upload so far.
     */
    protected JsonObject uploadInfo() throws IOException {
        assertEquals(1, uploads().size());
        File file = new File(uploads().get(0), "uploadInfo.json");
        return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    protected static List<String> entries(File zip) throws IOException {
        List<String> names = new ArrayList<>();
        try (ZipFile zipFile = new ZipFile(zip)) {
            zipFile.stream().forEach(entry -> names.add(entry.getName()));
        }
        // Sorted so that a test can compare the entries with a fixed list whatever order the zip
        // holds them in.
        Collections.sort(names);
        return names;
    }

    protected SymbolTaskException failure(AtomParam param) throws Exception {
        try {
            SymbolUploadAtom.run(param);
        } catch (SymbolTaskException e) {
            return e;
        }
        // A run that completes fails the test; fail throws, so the null return is never reached.
        fail("the run did not fail");
        return null;
    }
}
