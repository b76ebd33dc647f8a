package com.allaren.image.cache.disk;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * One file in the disk cache.
 */
public class DiskCacheEntry {

    private final String uri;
    private final File file;

    DiskCacheEntry(String uri, File file) {
        this.uri = uri;
        this.file = file;
    }

    public InputStream getInputStream() throws IOException {
        return new FileInputStream(file);
    }

    public File getFile() {
        return file;
    }

    /**
     * The key the entry was stored under, usually the image url.
     */
    public String getUri() {
        return uri;
    }

    public boolean delete() {
        return file.delete();
    }
}
