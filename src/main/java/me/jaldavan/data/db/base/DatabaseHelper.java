/*
 * Opens one SQLite database per logged-in user, named db_msg_ plus the user's uid, through a
 * single shared SQLiteOpenHelper. getInstance builds the helper on first use and returns null when
 * there is no user or uid. releaseInstance closes the helper and clears the singleton, so a later
 * getInstance can open another user's file. Creation and upgrade both run createTables, which adds
 * only tables that don't exist yet.
 */
package me.jaldavan.data.db.base;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import me.jaldavan.App;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.model.bean.User;
import me.jaldavan.util.Logger;
import me.jaldavan.util.StringUtils;

/**
 * 数据库帮助类
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases. onUpgrade changes
     * columns only when the new version is 3.
     */
    private static final int VERSION = 3;
    private static DatabaseHelper instance;

    private DatabaseHelper(Context context, String name) {
        super(context, name, null, VERSION);
    }

    /**
     * 得到当前用户数据库操作帮助类
     *
     * @return 数据库操作帮助类
     */
    public synchronized static DatabaseHelper getInstance() {
        if (null == instance) {
            User user = UserSession.getUser();
            if (user == null || StringUtils.isEmpty(user.getUid())) {
                return null;
            }
            // For uid 42 the file is db_msg_42.
            String dbName = "db_msg_" + user.getUid();
            instance = new DatabaseHelper(App.appContext, dbName);
        }
        return instance;
    }

    /**
     * Locks both the helper and the class. instance is cleared in finally, so a failed close still
     * lets the next getInstance create a new helper.
     */
    public synchronized void releaseInstance() {
        synchronized (DatabaseHelper.class) {
            try {
                if (instance != null) {
                    instance.close();
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            } finally {
                instance = null;
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            createTables(db);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.info("onUpgrade:" + oldVersion + ":" + newVersion);

        // 创建尚未存在的表
        try {
            createTables(db);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (newVersion == 3) {
            try {
                upgradeToV3(db);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

    }

    private void upgradeToV3(SQLiteDatabase db) {
        db.execSQL("alter table `message_list` add column `gift_unread_count` integer;");
    }

    /**
     * Every statement uses if not exists, so running it on an existing database leaves existing
     * tables and their columns as they are.
     */
    private void createTables(SQLiteDatabase db) {
        db.execSQL("create table if not exists message (dbID integer primary key autoincrement ," +
                "id text ," +
                "chatUid text ," +
                "sendByMe integer," +
                "type integer," +
                "content text," +
                "state integer," +
                "createTime integer, " +
                "sendProgress integer" +
                ")");
        db.execSQL("create table if not exists user (dbID integer primary key autoincrement, uid text ,nick text,img_url text)");
        db.execSQL("create table if not exists message_list (dbID integer primary key autoincrement , uid text ,unread_count integer, gift_unread_count integer, content text, state integer, createTime integer )");
        db.execSQL("create table if not exists image_cache (dbID integer primary key autoincrement , md5 text, url text )");
    }
}
