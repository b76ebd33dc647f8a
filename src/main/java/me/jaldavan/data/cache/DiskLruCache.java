package me.jaldavan.data.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Size-bounded disk cache of string-keyed entries, each holding {@code valueCount} files named
 * {@code <key>.<index>} in one directory. Writes go to {@code .tmp} files and replace the clean
 * files on {@link Editor#commit()}, so a reader never sees half a value. When the total size
 * passes {@code maxSize} the least recently used entries are removed. The directory is wiped when
 * it was written by another app version or value count (kept in the {@code version} file).
 * <p>
 * Errors of the cache itself are the unchecked {@link CacheException} family: a closed cache
 * ({@link ClosedException}) or a value larger than the whole cache ({@link FullException}).
 */
public final class DiskLruCache {

    private static final String VERSION_FILE = "version";
    private static final String TMP_SUFFIX = ".tmp";

    private final File directory;
    private final int appVersion;
    private final int valueCount;
    private final long maxSize;
    private long size;
    private boolean closed;
    private final LinkedHashMap<String, Entry> entries = new LinkedHashMap<>(0, 0.75f, true);

    private DiskLruCache(File directory, int appVersion, int valueCount, long maxSize) {
        this.directory = directory;
        this.appVersion = appVersion;
        this.valueCount = valueCount;
        this.maxSize = maxSize;
    }

    /**
     * Opens (creating if needed) the cache in directory.
     */
    public static DiskLruCache open(File directory, int appVersion, int valueCount, long maxSize) throws IOException {
        if (valueCount <= 0 || maxSize <= 0) {
            throw new IllegalArgumentException("valueCount and maxSize must be positive");
        }
        DiskLruCache cache = new DiskLruCache(directory, appVersion, valueCount, maxSize);
        cache.load();
        return cache;
    }

    private String versionLine() {
        return appVersion + "," + valueCount;
    }

    private void load() throws IOException {
        File versionFile = new File(directory, VERSION_FILE);
        String stored = null;
        if (versionFile.exists()) {
            stored = IoUtil.readFully(new java.io.InputStreamReader(new FileInputStream(versionFile), IoUtil.UTF_8)).trim();
        }
        if (!versionLine().equals(stored)) {
            IoUtil.deleteContents(directory);
        }
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IOException("cannot create " + directory);
        }
        if (!versionLine().equals(stored)) {
            FileOutputStream out = new FileOutputStream(versionFile);
            try {
                out.write(versionLine().getBytes(IoUtil.UTF_8));
            } finally {
                out.close();
            }
        }
        // Rebuild the index from the clean files, oldest first so the LRU order follows the
        // last write; leftover .tmp files are dropped.
        File[] files = directory.listFiles();
        if (files == null) {
            files = new File[0];
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (File file : files) {
            String name = file.getName();
            if (VERSION_FILE.equals(name)) {
                continue;
            }
            if (name.endsWith(TMP_SUFFIX)) {
                file.delete();
                continue;
            }
            int dot = name.lastIndexOf('.');
            if (dot <= 0) {
                continue;
            }
            String key = name.substring(0, dot);
            if (!entries.containsKey(key)) {
                Entry entry = new Entry(key);
                entry.readable = true;
                for (int i = 0; i < valueCount; i++) {
                    File clean = entry.getCleanFile(i);
                    if (!clean.exists()) {
                        entry.readable = false;
                    }
                    entry.lengths[i] = clean.length();
                }
                if (entry.readable) {
                    entries.put(key, entry);
                    size += entry.totalLength();
                }
            }
        }
        trimToSize();
    }

    private void checkNotClosed() {
        if (closed) {
            throw new ClosedException("cache is closed");
        }
    }

    /**
     * Returns the current value of key, or null if there is none readable.
     */
    public synchronized Snapshot get(String key) throws IOException {
        checkNotClosed();
        Entry entry = entries.get(key);
        if (entry == null || !entry.readable) {
            return null;
        }
        File[] files = new File[valueCount];
        for (int i = 0; i < valueCount; i++) {
            files[i] = entry.getCleanFile(i);
            if (!files[i].exists()) {
                // Removed behind the cache's back.
                removeEntry(entry);
                return null;
            }
        }
        return new Snapshot(files);
    }

    /**
     * Starts an edit of key, or returns null when another edit of it is in progress.
     */
    public synchronized Editor edit(String key) throws IOException {
        checkNotClosed();
        Entry entry = entries.get(key);
        if (entry == null) {
            entry = new Entry(key);
            entries.put(key, entry);
        } else if (entry.currentEditor != null) {
            return null;
        }
        Editor editor = new Editor(entry);
        entry.currentEditor = editor;
        return editor;
    }

    private synchronized void completeEdit(Editor editor, boolean success) throws IOException {
        Entry entry = editor.entry;
        if (entry.currentEditor != editor) {
            throw new IllegalStateException("edit already completed");
        }
        checkNotClosed();
        long newLength = 0;
        if (success) {
            for (int i = 0; i < valueCount; i++) {
                File dirty = entry.getDirtyFile(i);
                if (!dirty.exists() && !entry.readable) {
                    // A new entry must have every value.
                    success = false;
                    break;
                }
                newLength += dirty.exists() ? dirty.length() : entry.lengths[i];
            }
        }
        if (success && newLength > maxSize) {
            for (int i = 0; i < valueCount; i++) {
                entry.getDirtyFile(i).delete();
            }
            entry.currentEditor = null;
            if (!entry.readable) {
                entries.remove(entry.key);
            }
            throw new FullException("value of " + newLength + " bytes exceeds the cache size " + maxSize);
        }
        for (int i = 0; i < valueCount; i++) {
            File dirty = entry.getDirtyFile(i);
            if (success) {
                if (dirty.exists()) {
                    File clean = entry.getCleanFile(i);
                    clean.delete();
                    if (!dirty.renameTo(clean)) {
                        for (int j = 0; j < valueCount; j++) {
                            entry.getDirtyFile(j).delete();
                        }
                        entry.currentEditor = null;
                        removeEntry(entry);
                        throw new IOException("cannot rename " + dirty);
                    }
                    size = size - entry.lengths[i] + clean.length();
                    entry.lengths[i] = clean.length();
                }
            } else {
                dirty.delete();
            }
        }
        entry.currentEditor = null;
        if (success) {
            entry.readable = true;
        } else if (!entry.readable) {
            entries.remove(entry.key);
        }
        trimToSize();
    }

    private void removeEntry(Entry entry) {
        for (int i = 0; i < valueCount; i++) {
            entry.getCleanFile(i).delete();
            size -= entry.lengths[i];
            entry.lengths[i] = 0;
        }
        entries.remove(entry.key);
    }

    /**
     * Removes key and its files; false when there is no such entry or it is being edited.
     */
    public synchronized boolean deleteEntry(String key) throws IOException {
        checkNotClosed();
        Entry entry = entries.get(key);
        if (entry == null || entry.currentEditor != null) {
            return false;
        }
        removeEntry(entry);
        return true;
    }

    private void trimToSize() {
        Iterator<Map.Entry<String, Entry>> it = entries.entrySet().iterator();
        ArrayList<Entry> evict = new ArrayList<>();
        long projected = size;
        while (projected > maxSize && it.hasNext()) {
            Entry entry = it.next().getValue();
            if (entry.currentEditor == null && entry.readable) {
                evict.add(entry);
                projected -= entry.totalLength();
            }
        }
        for (Entry entry : evict) {
            removeEntry(entry);
        }
    }

    public synchronized boolean isClosed() {
        return closed;
    }

    /**
     * Closes the cache; edits still open are aborted.
     */
    public synchronized void close() throws IOException {
        if (closed) {
            return;
        }
        for (Entry entry : new ArrayList<>(entries.values())) {
            if (entry.currentEditor != null) {
                for (int i = 0; i < valueCount; i++) {
                    entry.getDirtyFile(i).delete();
                }
                entry.currentEditor = null;
                if (!entry.readable) {
                    entries.remove(entry.key);
                }
            }
        }
        closed = true;
    }

    /**
     * Closes the cache and deletes everything in its directory.
     */
    public void delete() throws IOException {
        close();
        IoUtil.deleteContents(directory);
        synchronized (this) {
            entries.clear();
            size = 0;
        }
    }

    private final class Entry {
        final String key;
        final long[] lengths = new long[valueCount];
        boolean readable;
        Editor currentEditor;

        Entry(String key) {
            this.key = key;
        }

        File getCleanFile(int i) {
            return new File(directory, key + "." + i);
        }

        File getDirtyFile(int i) {
            return new File(directory, key + "." + i + TMP_SUFFIX);
        }

        long totalLength() {
            long total = 0;
            for (long length : lengths) {
                total += length;
            }
            return total;
        }
    }

    /**
     * The files of one entry when it was read. A stream opened later reads the value as it is then,
     * and fails once the entry is gone.
     */
    public final class Snapshot {
        private final File[] files;

        private Snapshot(File[] files) {
            this.files = files;
        }

        public File getFile(int index) {
            return files[index];
        }

        /**
         * The caller closes the stream.
         */
        public InputStream getInputStream(int index) throws IOException {
            return new FileInputStream(files[index]);
        }
    }

    /**
     * An edit of one entry; end it with {@link #commit()} or {@link #abort()}.
     */
    public final class Editor {
        private final Entry entry;
        private boolean hasErrors;

        private Editor(Entry entry) {
            this.entry = entry;
        }

        /**
         * Stream over the new value at index; it takes effect on commit.
         */
        public OutputStream newOutputStream(int index) throws IOException {
            synchronized (DiskLruCache.this) {
                if (entry.currentEditor != this) {
                    throw new IllegalStateException("edit already completed");
                }
                FileOutputStream out;
                try {
                    out = new FileOutputStream(entry.getDirtyFile(index));
                } catch (FileNotFoundException e) {
                    directory.mkdirs();
                    out = new FileOutputStream(entry.getDirtyFile(index));
                }
                return new FilterOutputStream(out) {
                    @Override
                    public void write(byte[] b, int off, int len) throws IOException {
                        try {
                            out.write(b, off, len);
                        } catch (IOException e) {
                            hasErrors = true;
                            throw e;
                        }
                    }

                    @Override
                    public void write(int b) throws IOException {
                        try {
                            out.write(b);
                        } catch (IOException e) {
                            hasErrors = true;
                            throw e;
                        }
                    }

                    @Override
                    public void close() throws IOException {
                        try {
                            out.close();
                        } catch (IOException e) {
                            hasErrors = true;
                            throw e;
                        }
                    }
                };
            }
        }

        /**
         * Publishes the written values; a failed write aborts instead.
         */
        public void commit() throws IOException {
            completeEdit(this, !hasErrors);
        }

        public void abort() throws IOException {
            completeEdit(this, false);
        }
    }

    /**
     * Base of the cache's own failures.
     */
    public static class CacheException extends RuntimeException {
        public CacheException(String message) {
            super(message);
        }
    }

    /**
     * The cache was used after {@link #close()}.
     */
    public static class ClosedException extends CacheException {
        public ClosedException(String message) {
            super(message);
        }
    }

    /**
     * A value does not fit in the cache at all.
     */
    public static class FullException extends CacheException {
        public FullException(String message) {
            super(message);
        }
    }

    /**
     * Stream helpers of the cache.
     */
    public static final class IoUtil {
        public static final Charset UTF_8 = Charset.forName("UTF-8");

        private IoUtil() {
        }

        /**
         * Reads reader to its end and closes it.
         */
        public static String readFully(Reader reader) throws IOException {
            try {
                StringWriter writer = new StringWriter();
                char[] buffer = new char[1024];
                int count;
                while ((count = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, count);
                }
                return writer.toString();
            } finally {
                reader.close();
            }
        }

        static void deleteContents(File dir) throws IOException {
            File[] files = dir.listFiles();
            if (files == null) {
                return;
            }
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteContents(file);
                }
                if (!file.delete() && file.exists()) {
                    throw new IOException("cannot delete " + file);
                }
            }
        }
    }
}
