/*
 * Opens a class-path resource through this class's loader. A missing resource comes back as
 * FileNotFoundException, not a null stream, so a Resource caller gets either a stream or an
 * exception.
 */
package com.tencent.bugly.symtabtool.proguard;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A resource on the class path; each call opens a new stream.
 */
public class ClasspathResource implements Resource {
    private final String path;

    public ClasspathResource(String path) {
        this.path = path;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        InputStream input = ClasspathResource.class.getClassLoader().getResourceAsStream(path);
        // getResourceAsStream returns null, not an exception, when nothing matches the path.
        if (input == null) {
            throw new FileNotFoundException("class path resource not found: " + path);
        }
        return input;
    }
}
