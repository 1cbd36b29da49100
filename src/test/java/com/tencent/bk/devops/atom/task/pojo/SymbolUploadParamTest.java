/*
 * Checks how SymbolUploadParam.getRepoAndSymbolMap sorts symbol file details into repository
 * groups and "lonely" lists, using real files under a JUnit temporary folder. Each test builds a
 * param from one repo URL, one repo path and a list of details, then compares selected map entries
 * as JSON text and checks the total key count.
 */
package com.tencent.bk.devops.atom.task.pojo;

import com.google.gson.JsonObject;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;

public class SymbolUploadParamTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Sets only path, type and uuid. In the assertions below, type 101 uuids land in the stif
     * lists and type 102 entries in the mapping list.
     */
    private SymbolFileDetailBean detail(File file, int type, String uuid) {
        SymbolFileDetailBean detail = new SymbolFileDetailBean();
        detail.setFilePath(file.getPath());
        detail.setType(type);
        detail.setUuid(uuid);
        return detail;
    }

    @Test
    public void filesOutsideEveryRepoAreLonely() throws Exception {
        File repo = temp.newFolder("repo");
        SymbolUploadParam param = new SymbolUploadParam();
        param.setGitRepoUrl("https://git.corp.example/team/app.git");
        param.setGitRepoPath(repo.getPath());
        param.setVersion("1.0.0");
        param.setBuildNo("7");
        // Both files sit in the temporary root, beside the repo folder rather than inside it, so
        // neither belongs to the repo.
        param.setSymbolFileDetailList(Arrays.asList(
                detail(temp.newFile("libfoo.so"), 101, "uuid-1"),
                detail(temp.newFile("mapping.txt"), 102, null)));

        JsonObject map = param.getRepoAndSymbolMap();

        assertEquals("[\"uuid-1\"]", map.get("lonelyStifInfo").toString());
        assertEquals("[{\"version\":\"1.0.0\",\"buildNum\":\"7\"}]", map.get("lonelyMappInfo").toString());
        assertEquals("[\"https://git.corp.example/team/app.git\"]", map.get("lonelyRepoInfo").toString());
        // Exactly three keys means no stifInfo entry is expected for a repo that holds none of the
        // files.
        assertEquals(3, map.size());
    }

    @Test
    public void repoPathsAreComparedByWholeNames() throws Exception {
        File repo = temp.newFolder("repo");
        temp.newFolder("repo2");
        SymbolUploadParam param = new SymbolUploadParam();
        param.setGitRepoUrl("https://git.corp.example/team/app.git");
        // The path "repo/../repo" names the repo folder in a non-canonical form, so it only
        // matches libfoo.so once it is resolved.
        param.setGitRepoPath(new File(repo, "../repo").getPath());
        // Once resolved, the repo path is a text prefix of repo2/libbar.so. Only a comparison by
        // whole path names keeps libbar out of the repo.
        param.setSymbolFileDetailList(Arrays.asList(
                detail(temp.newFile("repo/libfoo.so"), 101, "uuid-1"),
                detail(temp.newFile("repo2/libbar.so"), 101, "uuid-2")));

        JsonObject map = param.getRepoAndSymbolMap();

        assertEquals("[{\"repo\":\"https://git.corp.example/team/app.git\",\"uuidArray\":[\"uuid-1\"]}]",
                map.get("stifInfo").toString());
        assertEquals("[\"uuid-2\"]", map.get("lonelyStifInfo").toString());
        // No lonelyRepoInfo is expected, since the repo did get a file.
        assertEquals(2, map.size());
    }
}
