/*
 * Runs each upload job end to end through SymbolUploadAtom.run and checks the request the gateway
 * stored: fileType, platform, the type and uuid of each fileInfoList entry, and the stored zip's
 * entries. In these tests the uuid expected for a native file is the MD5 of its bytes. Other tests
 * cover the electron flag, repeat runs, copies of originals to the object store, repository data
 * and component lists.
 */
package com.tencent.bk.devops.atom.task;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.tencent.bk.devops.atom.task.pojo.AtomParam;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipFile;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * One test a job, each run through the start against the gateway stand-in.
 */
public class SymbolUploadJobsTest extends GatewayTestBase {

    /**
     * Asserts while collecting that every fileInfoList entry has the given type, so a list that
     * mixes types fails here.
     */
    private static Set<String> uuids(JsonObject uploadInfo, int type) {
        Set<String> uuids = new HashSet<>();
        for (JsonElement fileInfo : uploadInfo.getAsJsonArray("fileInfoList")) {
            assertEquals(type, fileInfo.getAsJsonObject().get("type").getAsInt());
            uuids.add(fileInfo.getAsJsonObject().get("uuid").getAsString());
        }
        return uuids;
    }

    private static String md5(File file) throws IOException {
        return DigestUtils.md5Hex(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void nativeLibrariesAreUploadedOnce() throws Exception {
        // Two ABI folders each holding one library, so the walk yields two folders and two inner
        // zips.
        File foo = write("libs/arm64-v8a/libfoo.so", "foo", ELF);
        File bar = write("libs/armeabi-v7a/libbar.so", "bar", ELF);
        AtomParam param = param("1", path("libs"));

        SymbolUploadAtom.run(param);

        JsonObject info = uploadInfo();
        assertEquals(201, info.get("fileType").getAsInt());
        assertEquals(1, info.get("appPlatform").getAsInt());
        assertEquals(new HashSet<>(Arrays.asList(md5(foo), md5(bar))), uuids(info, 101));
        File zip = new File(uploads().get(0), "symbol.zip");
        // fileMD5 in the request must match the stored zip, which ties the request to the bytes
        // that were uploaded.
        assertEquals(info.get("fileMD5").getAsString(), md5(zip));
        // Inner zips are named after the ABI folders, not after the libraries.
        assertEquals(Arrays.asList("arm64-v8a.zip", "armeabi-v7a.zip"), entries(zip));

        // A second run with the same input must not add a second upload folder.
        SymbolUploadAtom.run(param);
        assertEquals(1, uploads().size());
        // Checks that the key stays out of the parameters' text form.
        assertFalse(param.toString().contains(APP_KEY));
    }

    @Test
    public void electronModeFlagsTheConversion() throws Exception {
        write("libs/x86/libnode.so", "node", ELF);
        AtomParam param = param("1", path("libs"));
        // Mixed case, which CommonSymbolTask accepts because it ignores case.
        param.setPlatformModule("Electron");

        SymbolUploadAtom.run(param);

        // The converted zip is expected next to the source folder, at libs/x86.zip, and its entry
        // for the library carries the electron flag.
        try (ZipFile stif = new ZipFile(path("libs/x86.zip"))) {
            String entry = IOUtils.toString(stif.getInputStream(stif.getEntry("libnode.so.stif")), StandardCharsets.UTF_8);
            assertTrue(entry, entry.contains("flags:-electron"));
        }
        assertEquals(1, uploads().size());
    }

    @Test
    public void elfFilesWithoutSuffixAreUploaded() throws Exception {
        File server = write("bin/server", "server", ELF);
        // README starts with plain text, not the magic bytes, so only server should be uploaded.
        write("bin/README", "not a binary");

        SymbolUploadAtom.run(param("12", path("bin")));

        JsonObject info = uploadInfo();
        assertEquals(201, info.get("fileType").getAsInt());
        assertEquals(Collections.singleton(md5(server)), uuids(info, 101));
    }

    @Test
    public void dsymFoldersAreUploaded() throws Exception {
        // The binary lies inside App.dSYM, which the dSYM walk collects as a whole.
        File binary = write("build/App.dSYM/Contents/Resources/DWARF/App", "app",
                (byte) 0xCF, (byte) 0xFA, (byte) 0xED, (byte) 0xFE);

        SymbolUploadAtom.run(param("4", path("build")));

        JsonObject info = uploadInfo();
        assertEquals(202, info.get("fileType").getAsInt());
        assertEquals(Collections.singleton(md5(binary)), uuids(info, 101));
        JsonObject detail = info.getAsJsonArray("fileInfoList").get(0).getAsJsonObject();
        // The detail's filePath is the dSYM folder's canonical path, not the binary's path, as
        // collectSymbolFileDetails sets it for IOS.
        assertEquals(new File(path("build/App.dSYM")).getCanonicalPath(), detail.get("filePath").getAsString());
    }

    @Test
    public void mappingFilesAreUploaded() throws Exception {
        File mapping = write("outputs/mapping.txt", "a -> b");
        File seeds = write("outputs/release/seeds.txt", "c -> d");
        write("outputs/release/notes.md", "not a mapping");
        // No symbol path is given; mappingPath is a folder here, so the recursive walk is taken
        // and must skip notes.md.
        AtomParam param = param("2", null);
        param.setMappingPath(path("outputs"));

        SymbolUploadAtom.run(param);

        JsonObject info = uploadInfo();
        assertEquals(200, info.get("fileType").getAsInt());
        JsonArray fileInfoList = info.getAsJsonArray("fileInfoList");
        assertEquals(2, fileInfoList.size());
        for (JsonElement fileInfo : fileInfoList) {
            assertEquals(102, fileInfo.getAsJsonObject().get("type").getAsInt());
        }
        // Each mapping file is packed as its own inner zip named base name, "&", MD5 of its bytes,
        // then .zip; for example, mapping.txt becomes mapping&<md5>.zip.
        assertEquals(Arrays.asList("mapping&" + md5(mapping) + ".zip", "seeds&" + md5(seeds) + ".zip"),
                entries(new File(uploads().get(0), "BuglyMappingListZip.zip")));
    }

    @Test
    public void windowsToolConvertsPdbFolders() throws Exception {
        // The tool is created empty in the process's current directory and made executable; after
        // the run it is expected to hold content.
        File tool = new File("sym_to_stif.exe");
        tool.createNewFile();
        assertTrue(tool.setExecutable(true));
        write("pdb/app.pdb", "pdb");
        // The empty folder drives the second run, which must end in code 2012.
        new File(workspace, "empty").mkdirs();

        SymbolUploadAtom.run(param("10", path("pdb")));
        assertTrue(tool.length() > 0);

        assertEquals(2012, failure(param("10", path("empty"))).getErrorCode());
    }

    @Test
    public void originalsAndApksAreCopiedToCosWhenAsked() throws Exception {
        // Restarts the gateway with needOriginal set, so the upload also copies the originals.
        startGateway(true);
        File cosRoot = temp.newFolder("cos");
        // The store root is passed through this property; one bucket folder is expected under it.
        System.setProperty("cos.stub.dir", cosRoot.getPath());
        File lib = write("libs/arm64-v8a/libfoo.so", "foo", ELF);
        write("app-release.apk", "apk");
        AtomParam param = param("1", path("libs"));
        param.setAppPath(path("app-release.apk"));

        SymbolUploadAtom.run(param);

        File[] buckets = cosRoot.listFiles();
        assertEquals(1, buckets.length);
        // Objects lie under the bucket in a folder named like the upload's folder, which ties the
        // copies to the request.
        File objects = new File(buckets[0], uploads().get(0).getName());
        // Expected names: the library's original zip, prefixed with its MD5, and the APK under its
        // own name.
        assertEquals(new HashSet<>(Arrays.asList(md5(lib) + "_libfoo.so_orignal.zip", "app-release.apk")),
                new HashSet<>(Arrays.asList(objects.list())));
        assertEquals(Collections.singletonList("libfoo.so"),
                entries(new File(objects, md5(lib) + "_libfoo.so_orignal.zip")));
        // The temporary original zip next to the library must be gone after the run.
        assertFalse(new File(lib.getPath() + "_orignal.zip").exists());
    }

    @Test
    public void gitRepositoryIsSentWithItsSymbols() throws Exception {
        String url = "https://git.corp.example/team/app.git";
        String commit = "0123456789abcdef0123456789abcdef01234567";
        // A minimal .git folder above the symbol path: config with an origin url, HEAD naming
        // refs/heads/main, and that ref holding the commit.
        write("app/.git/config", "[core]\n\tbare = false\n[remote \"origin\"]\n\turl = " + url + "\n");
        write("app/.git/HEAD", "ref: refs/heads/main\n");
        write("app/.git/refs/heads/main", commit + "\n");
        File lib = write("app/libs/arm64-v8a/libfoo.so", "foo", ELF);

        SymbolUploadAtom.run(param("1", path("app/libs")));

        JsonObject info = uploadInfo();
        assertEquals(url, info.get("buildRepo").getAsString());
        assertEquals("main", info.get("buildBranch").getAsString());
        assertEquals(commit, info.get("buildCommitID").getAsString());
        // stifInfo pairs the repository with the uuids of the symbols under it.
        JsonObject stifInfo = info.getAsJsonObject("repoAndSymbolMap").getAsJsonArray("stifInfo").get(0).getAsJsonObject();
        assertEquals(url, stifInfo.get("repo").getAsString());
        assertEquals(md5(lib), stifInfo.getAsJsonArray("uuidArray").get(0).getAsString());
    }

    @Test
    public void packageTypeAddsComponents() throws Exception {
        write("libs/app/libapp.so", "app", ELF);
        File components = write("components.json", "[{\"componentName\": \"core\", \"componentBundleId\": \"com.example.core\"},"
                + " {\"componentName\": \"ui\", \"componentBundleId\": \"com.example.ui\"}]");
        AtomParam app = param("1", path("libs/app"));
        // With the default package type, the list file gives appType 0 and both components in
        // order.
        app.setAppModuleList(components.getPath());

        SymbolUploadAtom.run(app);

        JsonObject info = uploadInfo();
        assertEquals(0, info.get("appType").getAsInt());
        JsonArray componentList = info.getAsJsonArray("componentList");
        assertEquals(2, componentList.size());
        assertEquals("com.example.ui", componentList.get(1).getAsJsonObject().get("componentBundleId").getAsString());

        write("libs/module/libmodule.so", "module", ELF);
        AtomParam module = param("1", path("libs/module"));
        // MODULE with a moduleName gives appType 1 and the component name, with no list.
        module.setBuildPackageType("MODULE");
        module.setModuleName("core");
        // Clears the first run's upload so that uploadInfo sees only the module run.
        FileUtils.cleanDirectory(storeDir);

        SymbolUploadAtom.run(module);

        info = uploadInfo();
        assertEquals(1, info.get("appType").getAsInt());
        assertEquals("core", info.get("componentName").getAsString());
        assertFalse(info.has("componentList"));
    }
}
