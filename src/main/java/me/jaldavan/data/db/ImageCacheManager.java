/*
 * Maps the MD5 digest of an image file's content to an image URL, stored in the image_cache table
 * of the current user's database. Lookups hash a file or path and read its URL back as an
 * ImageCache. Caching passes the file and URL to FileUtils.saveFileToCache, hashes the file, and
 * upserts the pair inside a transaction. findByMd5 and saveImageUrl are synchronized on this
 * class. They return null or false when no database can be opened.
 */
package me.jaldavan.data.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import java.io.File;

import me.jaldavan.App;
import me.jaldavan.data.db.base.BaseDao;
import me.jaldavan.util.FileUtils;
import me.jaldavan.util.helper.Md5Utils;

/**
 * 图片缓存管理类
 */
public class ImageCacheManager extends BaseDao {

    /**
     * The value that lookups return: a file's MD5 and the URL stored for it. It has no setters.
     */
    public static class ImageCache implements Parcelable {

        private String md5;
        private String url;

        public ImageCache(String md5, String url) {
            this.md5 = md5;
            this.url = url;
        }

        public String getMd5() {
            return md5;
        }

        public String getUrl() {
            return url;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.md5);
            dest.writeString(this.url);
        }

        /**
         * Reads md5 then url, the order writeToParcel writes them. Changing one order without the
         * other would swap the two values.
         */
        protected ImageCache(Parcel in) {
            this.md5 = in.readString();
            this.url = in.readString();
        }

        public static final Parcelable.Creator<ImageCache> CREATOR = new Parcelable.Creator<ImageCache>() {
            @Override
            public ImageCache createFromParcel(Parcel source) {
                return new ImageCache(source);
            }

            @Override
            public ImageCache[] newArray(int size) {
                return new ImageCache[size];
            }
        };
    }


    /**
     * Hashes the file's content, so a copy of the same image under another path finds the same
     * entry. An empty digest makes findByMd5 return null.
     */
    @Nullable
    public static ImageCache getCacheByFile(File file) {
        return findByMd5(Md5Utils.fileMd5(file));
    }

    /**
     * A null or empty path returns null without touching the file system or the database.
     */
    @Nullable
    public static ImageCache getCacheByPath(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        return getCacheByFile(new File(path));
    }

    /**
     * Converts the path to a File and delegates to cacheImageFile. An empty path returns false.
     */
    @WorkerThread
    public static boolean cacheImagePath(String image, final String imageUrl) {
        if (TextUtils.isEmpty(image)) {
            return false;
        }
        final File file = new File(image);
        return cacheImageFile(file, imageUrl);
    }

    /**
     * Returns false with no side effects when the URL is empty or FileUtils reports the file
     * empty. Otherwise the returned value reflects only the database write, not the outcome of
     * saveFileToCache.
     */
    @WorkerThread
    public static boolean cacheImageFile(File file, String imageUrl) {
        if (TextUtils.isEmpty(imageUrl) || FileUtils.isEmptyFile(file)) {
            return false;
        }
        FileUtils.saveFileToCache(App.appContext, imageUrl, file, false);
        final String md5 = Md5Utils.fileMd5(file);
        return saveImageUrl(md5, imageUrl);
    }

    /**
     * First counts the rows with this md5. With none it inserts a new row, and otherwise it
     * updates the url of every matching row. insert returns the new row id (-1 on failure) and
     * update returns the number of changed rows, so rows > 0 means success in both branches. It
     * runs inside the transaction opened by saveImageUrl.
     */
    private static boolean upsertImageUrl(SQLiteDatabase db, String md5, String url) {
        boolean saved = false;
        if (db != null && md5 != null && url != null) {
            String[] baseSqlSelectArgs = new String[]{
                    md5
            };

            int count = 0;
            Cursor result = db.query(true, "image_cache", new String[]{
                    "count(*)"
            }, "image_cache.md5 = ?", baseSqlSelectArgs, null, null, null, null);

            // count(*) yields a single row. The loop leaves count at 0 if the cursor is empty.
            while (result.moveToNext()) {
                count = result.getInt(0);
            }
            result.close();

            int rows;
            ContentValues cv = new ContentValues();
            cv.put("url", url);
            if (count == 0) {
                cv.put("md5", md5);
                rows = (int) db.insert("image_cache", null, cv);
            } else {
                rows = db.update("image_cache", cv, "image_cache.md5=?", baseSqlSelectArgs);
            }

            if (rows > 0) {
                saved = true;
            }

        }
        return saved;
    }

    /**
     * Runs a distinct query limited to one row. The url column's index comes from findColumnIndex
     * over cols, which gives 0 here. A query error is printed and treated as a miss, and a null or
     * empty stored url also yields null.
     */
    @Nullable
    public synchronized static ImageCache findByMd5(String md5) {
        if (TextUtils.isEmpty(md5)) {
            return null;
        }

        SQLiteDatabase db = getDatabase();
        if (db == null) return null;

        String url = null;
        Cursor cursor = null;

        try {
            String[] cols = new String[]{
                    "image_cache.url"
            };

            cursor = db.query(true, "image_cache", cols, "image_cache.md5 = ?", new String[]{
                    md5
            }, null, null, null, "1");

            while (cursor.moveToNext()) {
                url = cursor.getString(findColumnIndex(cols, "image_cache.url"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        return new ImageCache(md5, url);
    }

    /**
     * The transaction is marked successful only if upsertImageUrl returns without throwing. On an
     * exception the error is printed, endTransaction rolls the work back, and false is returned.
     * An empty md5 or url, or having no database because no user is logged in, also gives false.
     */
    public synchronized static boolean saveImageUrl(String md5, String url) {
        if (TextUtils.isEmpty(md5) || TextUtils.isEmpty(url)) {
            return false;
        }

        SQLiteDatabase db = getDatabase();
        if (db == null) return false;
        boolean result = false;

        db.beginTransaction();
        try {
            result = upsertImageUrl(db, md5, url);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        return result;
    }
}
