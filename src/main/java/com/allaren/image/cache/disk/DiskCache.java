/*
 * Keeps one flat directory under the external cache dir, or the internal one when that is missing
 * or not writable. fileFor turns a key into a hex name, get refreshes the file's modification
 * time, and trim, run after each Editor commit, deletes the oldest-modified files first, so the
 * modification time is the whole recency record. An Editor writes beside its target under a .tmp
 * name that trim never deletes. Two Editors of one key would write the same temp file, and the
 * per-key lock from getEditLock is what keeps them apart; edit and commit do not take it
 * themselves.
 */
package com.allaren.image.cache.disk;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Least-recently-used file cache: one file per key, named by the key's MD5. Writes go to a
 * temporary file that a commit renames into place; a read marks the file used. A change of
 * appVersion empties the cache.
 */
public class DiskCache {

    private static final String VERSION_FILE = "cache.version";
    private static final String TEMP_SUFFIX = ".tmp";

    private final File dir;
    private final long maxSize;
    private final Map<String, ReentrantLock> locks = new HashMap<>();

    public DiskCache(Context context, int appVersion, long maxSize) {
        File base = context.getExternalCacheDir();
        if (base == null || !base.canWrite()) {
            base = context.getCacheDir();
        }
        this.dir = new File(base, "image");
        this.maxSize = maxSize;
        dir.mkdirs();
        checkVersion(appVersion);
    }

    private void checkVersion(int appVersion) {
        File versionFile = new File(dir, VERSION_FILE);
        // -1 stands for no readable version, so a missing or unparsable file makes any other
        // appVersion clear the cache; stored 1 with appVersion 2 clears it and writes 2.
        int stored = -1;
        try {
            Scanner scanner = new Scanner(versionFile, "UTF-8");
            if (scanner.hasNextInt()) {
                stored = scanner.nextInt();
            }
            scanner.close();
        } catch (IOException ignored) {
            // no version yet
        }
        if (stored != appVersion) {
            // clear() spares the version file, which is then overwritten with the new number.
            clear();
            try {
                FileWriter writer = new FileWriter(versionFile);
                writer.write(String.valueOf(appVersion));
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private File fileFor(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(Charset.forName("UTF-8")));
            // BigInteger drops leading zero bytes, so %032x pads the 16-byte digest back to 32 hex
            // characters and all MD5 names have one length.
            return new File(dir, String.format("%032x", new BigInteger(1, digest)));
        } catch (NoSuchAlgorithmException e) {
            // The fallback name is String.hashCode in decimal, which can be negative.
            return new File(dir, String.valueOf(key.hashCode()));
        }
    }

    public boolean exist(String key) {
        return fileFor(key).exists();
    }

    public DiskCacheEntry get(String key) {
        File file = fileFor(key);
        if (!file.exists()) {
            return null;
        }
        file.setLastModified(System.currentTimeMillis());
        return new DiskCacheEntry(key, file);
    }

    public Editor edit(String key) {
        // The directory is re-created in case it was removed since construction; no lock is taken
        // here.
        dir.mkdirs();
        return new Editor(fileFor(key));
    }

    /**
     * The lock writers of one key share.
     */
    public synchronized ReentrantLock getEditLock(String key) {
        ReentrantLock lock = locks.get(key);
        if (lock == null) {
            lock = new ReentrantLock();
            locks.put(key, lock);
        }
        return lock;
    }

    public synchronized long getSize() {
        long size = 0;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                size += file.length();
            }
        }
        return size;
    }

    public synchronized void clear() {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (!file.getName().equals(VERSION_FILE)) {
                    file.delete();
                }
            }
        }
    }

    private synchronized void trim() {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        long size = 0;
        // Times are read once before sorting, since a get() touching a file mid-sort would change
        // what the comparator sees and could break its contract.
        final Map<File, Long> times = new HashMap<>();
        for (File file : files) {
            size += file.length();
            times.put(file, file.lastModified());
        }
        // The total includes temp and version files, which the loop below never deletes, so it can
        // end above maxSize.
        if (size <= maxSize) {
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(times.get(a), times.get(b));
            }
        });
        // With maxSize 100 MiB and 105 MiB present, files of 3 and 4 MiB, oldest first, are
        // deleted and the loop stops at 98 MiB.
        for (File file : files) {
            if (size <= maxSize) {
                break;
            }
            if (file.getName().equals(VERSION_FILE) || file.getName().endsWith(TEMP_SUFFIX)) {
                continue;
            }
            size -= file.length();
            file.delete();
        }
    }

    /**
     * Writes one entry; nothing is visible until commit().
     */
    public class Editor {

        private final File target;
        private final File temp;
        private OutputStream out;

        Editor(File target) {
            this.target = target;
            this.temp = new File(target.getPath() + TEMP_SUFFIX);
        }

        public OutputStream getOutputStream() throws IOException {
            // The stream opens on first request and is then reused; opening it truncates any temp
            // file left from before.
            if (out == null) {
                out = new FileOutputStream(temp);
            }
            return out;
        }

        public void commit() throws IOException {
            closeStream();
            if (!temp.exists()) {
                throw new IOException("nothing written");
            }
            // The old target is deleted first because File.renameTo may refuse to replace an
            // existing file; between the two steps the key reads as absent.
            target.delete();
            if (!temp.renameTo(target)) {
                temp.delete();
                throw new IOException("rename failed: " + target);
            }
            trim();
        }

        public void abort() {
            closeStream();
            temp.delete();
        }

        private void closeStream() {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                    // the commit check reports a broken file
                }
                out = null;
            }
        }
    }
}
