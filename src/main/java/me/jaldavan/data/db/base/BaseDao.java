/*
 * Keeps one SQLiteDatabase shared by all DAO subclasses, plus small SQL and cursor helpers. The
 * database is opened lazily from the current user's DatabaseHelper and dropped by closeDatabase.
 * Opening and closing are both synchronized on this class, so they cannot interleave. A Handler
 * bound to a background HandlerThread named dbListener starts when the class loads.
 */
package me.jaldavan.data.db.base;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;

/**
 * 数据库操作基类
 */
public class BaseDao {

    protected static Handler handler;

    static {
        HandlerThread ht = new HandlerThread("dbListener");
        ht.start();
        handler = new Handler(ht.getLooper());
    }

    /**
     * Clears the cached handle and releases the helper even if close throws. The next getDatabase
     * then builds a fresh helper for whichever user is logged in at that time.
     */
    public synchronized static void closeDatabase() {
        try {
            if (database != null && database.isOpen()) {
                database.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database = null;

            DatabaseHelper instance = DatabaseHelper.getInstance();
            if (instance == null) return;
            instance.releaseInstance();
        }
    }

    private static SQLiteDatabase database;

    /**
     * Reopens when the cached handle is null or closed. Returns null when nothing is cached and
     * DatabaseHelper.getInstance gives null.
     */
    protected synchronized static SQLiteDatabase getDatabase() {
        if (database == null || !database.isOpen()) {
            DatabaseHelper instance = DatabaseHelper.getInstance();
            if (instance != null) {
                database = instance.getWritableDatabase();
            }
        }
        return database;
    }

    protected static String quoteString(String value) {
        // Wraps the value in single quotes, doubling any single quotes inside it.
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    protected static String quoteLong(long value) {
        return "'" + value + "'";
    }

    protected static void closeCursor(Cursor cursor) {
        if (cursor != null)
            cursor.close();
    }

    /**
     * Matching ignores case. An unknown name returns 0, the same as the first column. For
     * {"md5","url"}, "URL" gives 1.
     */
    protected static int findColumnIndex(String[] columns, String columnName) {
        int index = 0;
        for (int i = 0; i < columns.length; i++) {
            if (columnName.equalsIgnoreCase(columns[i])) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Swallows and prints any exception from endTransaction so it cannot replace an earlier error.
     */
    protected static void endTransactionSafely(SQLiteDatabase db) {
        try {
            db.endTransaction();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
