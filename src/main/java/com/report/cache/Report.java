/*
 * Holds one report of pages with timing, expiry and a loaded-page counter, and serializes it in
 * two different layouts. toBytes writes a compact layout with each page's resources inline.
 * ReportSerializer reads and writes a cache layout of header fields plus page and loaded counts,
 * and hands the page list to an ObjectCache of pages. Pages get a back-reference to their report
 * both in the constructor and after a cache read.
 */
package com.report.cache;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public final class Report {
    private static final String TAG = LogTags.class.getName();

    public String name;
    public long timestamp;

    private long createdAt;
    ReportType type;
    int version;
    private boolean hasName;
    private long expiresAt;

    private int pageCount;
    private AtomicInteger loadedCount;
    Map<Long, Page> pages;

    public Report(String name, boolean hasName, long timestamp, long expired, ReportType reportType, Map<Long, Page> resources) {
        this.name = name;
        this.hasName = hasName;
        this.timestamp = timestamp;
        this.expiresAt = expired;
        this.type = reportType;
        this.createdAt = System.currentTimeMillis();

        pages = resources;

        // Every page value must be non-null, since its report field is set here; a null map gives
        // zero pages.
        if (pages != null) {
            for (Long key : pages.keySet()) {
                pages.get(key).report = this;
            }
            pageCount = pages.size();
        } else {
            pageCount = 0;
        }
        loadedCount = new AtomicInteger(0);
    }

    /**
     * Returns a new list copied from the map values in map iteration order, or an immutable empty
     * list when there are no pages.
     */
    public final List<Page> getPages() {
        List<Page> ret;
        if (pages != null) {
            ret = new ArrayList<Page>(pages.values());
        } else {
            ret = Collections.emptyList();
        }
        return ret;
    }

    /**
     * True once loads reach the page count fixed at construction or restored by the serializer.
     * For example, 3 pages become complete after the third incrementLoaded, and a report with no
     * pages is complete at once.
     */
    public final synchronized boolean isComplete() {
        return loadedCount.intValue() >= pageCount;
    }

    public final synchronized void incrementLoaded() {
        loadedCount.incrementAndGet();
    }

    public final byte[] toBytes() throws IOException {
        DataOutputStream dataOutputStream = null;
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(byteArrayOutputStream);

            // Header: short type code, timestamp, expiry, hasName flag, then version and name only
            // when the flag is set, so a reader must branch on that flag.
            dataOutputStream.writeShort(this.type.code);

            dataOutputStream.writeLong(this.timestamp);
            dataOutputStream.writeLong(this.expiresAt);
            dataOutputStream.writeBoolean(this.hasName);
            if (this.hasName) {
                dataOutputStream.writeShort(this.version);
                dataOutputStream.writeUTF(this.name);
            }

            // writeShort keeps only the low 16 bits, so page and resource counts must stay below
            // 65536 to read back intact.
            dataOutputStream.writeShort(this.pages != null ? this.pages.size() : 0);

            if (this.pages != null) {
                Set<Long> entrys = this.pages.keySet();
                for (Long entry : entrys) {

                    Page page = pages.get(entry);
                    dataOutputStream.writeLong(entry);

                    dataOutputStream.writeUTF(page.name);
                    dataOutputStream.writeShort(page.resources.size());

                    for (PageResource item : page.resources) {

                        dataOutputStream.writeShort(item.type);
                        dataOutputStream.writeLong(item.start);
                        dataOutputStream.writeLong(item.end);

                        dataOutputStream.writeBoolean(item.success);

                        dataOutputStream.writeShort(item.status);

                        dataOutputStream.writeShort(item.reportType.code);

                        // The message block appears only for statuses outside 200 to 399 with a
                        // non-null message. For example, 404 writes a short byte length and then
                        // the bytes in the platform default charset, while 200 writes nothing, so
                        // a reader must decide from the status whether to expect it.
                        if ((item.status < 200 || item.status >= 400) && item.message != null) {
                            byte[] messageBytes = item.message.getBytes();

                            dataOutputStream.writeShort(messageBytes.length);
                            dataOutputStream.write(messageBytes);

                        }

                        dataOutputStream.writeShort(item.count);

                        dataOutputStream.writeInt((int) item.duration);
                    }
                }
            }


            byte[] data = byteArrayOutputStream.toByteArray();

            return data;


        } catch (IOException e) {
            Logger.log(Log.ERROR, TAG, "Error when generating report", e);
            throw e;
        } finally {
            StreamUtils.closeQuietly(dataOutputStream);
        }
    }

    public static final class ReportSerializer implements Serializer {
        /**
         * Pages are stored in this cache's list format on the same stream, right after the report
         * header.
         */
        ObjectCache<Page> pageCache;

        public ReportSerializer() {
            pageCache = new ObjectCache<>(new Page.PageSerializer());
        }

        @Override
        @SuppressLint("UseSparseArrays")
        public final Object read(InputStream inputStream) throws IOException {
            if (inputStream == null) {
                return null;
            }
            // Keeps the underlying stream open; the page list is read from it afterwards.
            DataInputStream dataInputStream = new DataInputStream(inputStream) {
                @Override
                public void close() {
                }
            };
            // Fields must be read in exactly the order write emits them: timestamp, createdAt,
            // expiry, int type code, hasName, version, name, pageCount, loadedCount.
            long timestamp = dataInputStream.readLong();
            long createdAt = dataInputStream.readLong();
            long expired = dataInputStream.readLong();
            ReportType reportType = ReportType.fromCode(dataInputStream.readInt());
            boolean hasName = dataInputStream.readBoolean();
            int version = dataInputStream.readInt();
            String string = dataInputStream.readUTF();
            int pageCount = dataInputStream.readInt();
            int loadedCount = dataInputStream.readInt();
            // The constructor stamps createdAt with the current time and zeroes the counters, so
            // the stored createdAt, version and counts are set over them afterwards.
            Report report = new Report(string, hasName, timestamp, expired, reportType, null);
            report.createdAt = createdAt;
            report.version = version;
            report.pageCount = pageCount;
            report.loadedCount = new AtomicInteger(loadedCount);
            // A null page list leaves pages null; otherwise pages are re-keyed by their id and
            // pointed back at this report.
            List<Page> list = this.pageCache.readList(inputStream);
            if (list != null) {
                report.pages = new HashMap<>();
                for (Page page : list) {
                    page.report = report;
                    report.pages.put(page.id, page);
                }
            }
            return report;
        }

        @Override
        public final void write(OutputStream outputStream, Object obj) throws IOException {
            Report report = (Report) obj;
            if (!(outputStream == null || report == null)) {
                // Keeps the underlying stream open; the page list is written to it afterwards.
                DataOutputStream dataOutputStream = new DataOutputStream(outputStream) {
                    @Override
                    public void close() {
                    }
                };
                dataOutputStream.writeLong(report.timestamp);
                dataOutputStream.writeLong(report.createdAt);
                dataOutputStream.writeLong(report.expiresAt);
                dataOutputStream.writeInt(report.type.code);
                dataOutputStream.writeBoolean(report.hasName);
                dataOutputStream.writeInt(report.version);
                // A null name is stored as an empty string, so it reads back as "" rather than
                // null.
                dataOutputStream.writeUTF(report.name != null ? report.name : "");
                dataOutputStream.writeInt(report.pageCount);
                dataOutputStream.writeInt(report.loadedCount.intValue());
                // Flushing forwards any pending header bytes to the underlying stream before
                // pageCache writes the pages directly to it.
                dataOutputStream.flush();
                this.pageCache.writeList(outputStream, report.getPages());
            }
        }
    }
}
