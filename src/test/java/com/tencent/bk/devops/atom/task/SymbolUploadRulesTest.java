/*
 * Checks that bad input ends in a SymbolTaskException with the expected type and code, and that
 * the gateway stored nothing. The cases are gateway rejections (type 3), a platform that fails to
 * parse or has no job (type 1), a symbol path without libraries, and a blank component bundle id.
 */
package com.tencent.bk.devops.atom.task;

import com.tencent.bk.devops.atom.task.pojo.AtomParam;
import com.tencent.bugly.symtabtool.proguard.SymbolTaskException;

import java.io.File;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The error paths that the jobs rest on, each ending in its error code with nothing stored.
 */
public class SymbolUploadRulesTest extends GatewayTestBase {

    private void assertFails(AtomParam param, int errorType, int errorCode) throws Exception {
        SymbolTaskException e = failure(param);
        // The exception's message is used as the assertion text, so a wrong code shows why the run
        // failed.
        assertEquals(e.getMessage(), errorCode, e.getErrorCode());
        assertEquals(errorType, e.getErrorType());
        assertTrue(uploads().isEmpty());
    }

    @Test
    public void gatewayRejectionsEndInTheirCodes() throws Exception {
        write("libs/arm64-v8a/libfoo.so", "foo", ELF);
        AtomParam wrongKey = param("1", path("libs"));
        wrongKey.setSecretInputKey("wrong");
        assertFails(wrongKey, 3, 2009);

        AtomParam noVersion = param("1", path("libs"));
        noVersion.setVersion(" ");
        assertFails(noVersion, 3, 2011);
    }

    @Test
    public void unknownPlatformsAreRejected() throws Exception {
        write("libs/arm64-v8a/libfoo.so", "foo", ELF);
        // A non-number and the number 3 must both end in user error 3017.
        assertFails(param("abc", path("libs")), 1, 3017);
        assertFails(param("3", path("libs")), 1, 3017);
    }

    @Test
    public void symbolPathWithoutLibrariesIsRejected() throws Exception {
        write("libs/arm64-v8a/readme.txt", "no library");
        // The only file is a .txt, so no folder qualifies as holding a library.
        assertFails(param("1", path("libs")), 3, 3022);
    }

    @Test
    public void componentWithoutBundleIdIsRejected() throws Exception {
        write("libs/arm64-v8a/libfoo.so", "foo", ELF);
        File components = write("components.json", "[{\"componentName\": \"core\", \"componentBundleId\": \" \"}]");
        AtomParam param = param("1", path("libs"));
        param.setAppModuleList(components.getPath());
        assertFails(param, 1, 1014);
    }
}
