package me.jaldavan.host;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The phone's gallery: its media store (the content provider of authority "media" that the
 * picture selector's loaders query) over the pictures and videos in the phone's storage. At
 * start ({@link #install}) the phone has four photos (JPEG, DCIM/Camera/IMG_0001.jpg to
 * IMG_0004.jpg, taken an hour apart: 640x480, 1000x1000, 900x1200 and 1200x900, the last the
 * newest, first in the grid) and one 12-second video (DCIM/Camera/VID_0001.mp4, see
 * {@link MediaMaker}). Files saved later join it as on a phone: through an insert, or a media
 * scanner broadcast for the file. Test code may {@link #add} more.
 * <p>
 * Rows give the media store's columns: _id, _data, _display_name, title, mime_type, _size,
 * date_added and date_modified (seconds), width, height, duration (ms, videos),
 * bucket_display_name; newest first. A query of an item's uri gives that item.
 */
public class Gallery extends ContentProvider {

    private static final int VIDEO_SECONDS = 12;

    /** One file of the media store. */
    private static final class Item {
        final long id;
        final File file;
        final long added;

        Item(long id, File file, long added) {
            this.id = id;
            this.file = file;
            this.added = added;
        }
    }

    private static final List<Item> items = new ArrayList<>();
    /** The storage the items are on: a new one (a new phone, or the next test) empties the list. */
    private static File storage;
    private static long nextId = 1;

    /** Registers the media store, puts the phone's first pictures and video in, hears the media scanner. */
    static void install(Context context) throws IOException {
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        // oldest first, an hour apart
        int[][] sizes = {{640, 480}, {1000, 1000}, {900, 1200}, {1200, 900}};
        long now = System.currentTimeMillis() / 1000;
        synchronized (items) {
            current();
            for (int i = 0; i < sizes.length; i++) {
                File photo = new File(camera, "IMG_000" + (i + 1) + ".jpg");
                if (!photo.exists()) {
                    MediaMaker.picture(photo, sizes[i][0], sizes[i][1], i);
                    add(photo, now - 3600 * (sizes.length - i));
                }
            }
            File video = new File(camera, "VID_0001.mp4");
            if (!video.exists()) {
                MediaMaker.video(video, VIDEO_SECONDS);
                add(video, now - 600);
            }
        }
        IntentFilter scan = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scan.addDataScheme("file");
        context.getApplicationContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (intent.getData() != null && intent.getData().getPath() != null) {
                    File file = new File(intent.getData().getPath());
                    if (file.isFile() && mimeType(file) != null && find(file) == null) {
                        add(file);
                    }
                }
            }
        }, scan);
    }

    /** Puts a file into the gallery as the newest; returns its content uri. */
    public static Uri add(File file) {
        return add(file, System.currentTimeMillis() / 1000);
    }

    private static Uri add(File file, long addedSeconds) {
        synchronized (items) {
            current();
            Item item = new Item(nextId++, file.getAbsoluteFile(), addedSeconds);
            items.add(item);
            return uriOf(item);
        }
    }

    /** The files of the gallery, newest first. */
    public static List<File> files() {
        List<File> files = new ArrayList<>();
        for (Item item : sorted()) {
            files.add(item.file);
        }
        return files;
    }

    private static void current() {
        File now = Environment.getExternalStorageDirectory();
        if (!now.equals(storage)) {
            storage = now;
            items.clear();
        }
    }

    private static List<Item> sorted() {
        synchronized (items) {
            current();
            List<Item> list = new ArrayList<>(items);
            list.sort((a, b) -> a.added != b.added ? Long.compare(b.added, a.added) : Long.compare(b.id, a.id));
            return list;
        }
    }

    private static Item find(File file) {
        for (Item item : sorted()) {
            if (item.file.equals(file.getAbsoluteFile())) {
                return item;
            }
        }
        return null;
    }

    private static Uri uriOf(Item item) {
        Uri table = isVideo(item.file) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        return ContentUris.withAppendedId(table, item.id);
    }

    private static boolean isVideo(File file) {
        String mime = mimeType(file);
        return mime != null && mime.startsWith("video/");
    }

    static String mimeType(File file) {
        String name = file.getName().toLowerCase(Locale.ROOT);
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (name.endsWith(".png")) {
            return "image/png";
        } else if (name.endsWith(".gif")) {
            return "image/gif";
        } else if (name.endsWith(".webp")) {
            return "image/webp";
        } else if (name.endsWith(".mp4")) {
            return "video/mp4";
        }
        return null;
    }

    /** "images", "video" or null (the files table: both) from the uri's path. */
    private static String kind(Uri uri) {
        List<String> path = uri.getPathSegments();
        return path.contains("images") ? "images" : path.contains("video") ? "video" : null;
    }

    private static long idOf(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+") ? Long.parseLong(last) : -1;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        String[] columns = projection != null ? projection : new String[]{"_id", "_data", "_display_name",
                "title", "mime_type", "_size", "date_added", "date_modified", "width", "height", "duration"};
        MatrixCursor cursor = new MatrixCursor(columns);
        String kind = kind(uri);
        long id = idOf(uri);
        for (Item item : sorted()) {
            boolean video = isVideo(item.file);
            if (kind != null && video != kind.equals("video") || id >= 0 && item.id != id) {
                continue;
            }
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                row[i] = column(item, columns[i], video);
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    private static Object column(Item item, String column, boolean video) {
        File f = item.file;
        switch (column) {
            case "_id":
                return item.id;
            case "_data":
                return f.getPath();
            case "_display_name":
                return f.getName();
            case "title":
                return f.getName().replaceFirst("\\.[^.]*$", "");
            case "mime_type":
                return mimeType(f);
            case "_size":
                return f.length();
            case "date_added":
                return item.added;
            case "date_modified":
                return f.lastModified() / 1000;
            case "bucket_display_name":
                return f.getParentFile().getName();
            case "duration":
                return video ? durationMs(f) : null;
            case "width":
            case "height":
                if (video) {
                    return column.equals("width") ? MediaMaker.VIDEO_WIDTH : MediaMaker.VIDEO_HEIGHT;
                }
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(f.getPath(), bounds);
                return column.equals("width") ? bounds.outWidth : bounds.outHeight;
            default:
                return null;
        }
    }

    /** A video's length as the phone's media reader finds it (0 when it finds none). */
    private static long durationMs(File video) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(video.getPath());
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration == null ? 0 : Long.parseLong(duration);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
                // nothing held
            }
        }
    }

    @Override
    public String getType(Uri uri) {
        return "video".equals(kind(uri)) ? "video/mp4" : "image/jpeg";
    }

    /** A new row: the file named in _data, or a new one in Pictures/ (as Android places one). */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String data = values == null ? null : values.getAsString(MediaStore.MediaColumns.DATA);
        File file;
        if (data != null) {
            file = new File(data);
        } else {
            boolean video = "video".equals(kind(uri));
            file = new File(Environment.getExternalStorageDirectory(), (video ? "Movies/VID_" : "Pictures/IMG_")
                    + System.currentTimeMillis() + (video ? ".mp4" : ".jpg"));
            file.getParentFile().mkdirs();
        }
        return add(file);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        long id = idOf(uri);
        synchronized (items) {
            int before = items.size();
            items.removeIf(item -> item.id == id);
            return before - items.size();
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
