/*
 * A source of an input stream, opened on each call.
 */
package com.tencent.bugly.symtabtool.proguard;

import java.io.IOException;
import java.io.InputStream;

public interface Resource {
    InputStream getInputStream() throws IOException;
}
