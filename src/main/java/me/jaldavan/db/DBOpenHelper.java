/*
 * Opens a per-user SQLite database named 'db_msg_' plus the logged-in user's uid, with message,
 * user and message_list tables. getInstance lazily builds one shared helper and returns null while
 * no user with a uid is logged in. closeDB closes it and clears the shared reference, so the next
 * getInstance opens the database of whoever is logged in then. Because the helper is cached, a
 * change of user only reaches a new database after closeDB.
 */
package me.jaldavan.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import me.jaldavan.App;
import me.jaldavan.api.UserApi;
import me.jaldavan.entity.User;
import me.jaldavan.util.StringUtils;

public class DBOpenHelper extends SQLiteOpenHelper {

    private static DBOpenHelper dbOpenHelper;

    public static synchronized DBOpenHelper getInstance() {
        if (dbOpenHelper == null) {
            User user = UserApi.getLoginUser();
            if (user == null || StringUtils.isEmpty(user.getUid())) return null;
            dbOpenHelper = new DBOpenHelper(App.appContext, "db_msg_" + user.getUid());
        }
        return dbOpenHelper;
    }

    /**
     * Acts on the static instance, not necessarily this object; errors from close are ignored and
     * the reference is cleared in every case.
     */
    public synchronized void closeDB() {
        try {
            if (dbOpenHelper != null) dbOpenHelper.close();
        } catch (Throwable e) {
        } finally {
            dbOpenHelper = null;
        }
    }

    private DBOpenHelper(Context context, String name) {
        // Schema version 1 with the default cursor factory; onCreate runs when the database file
        // is first created.
        super(context, name, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String[] sqls = new String[]{
                //消息
                "create table if not exists message (dbID integer primary key autoincrement" +
                        " ,id text" +
                        " ,chatUid text" +
                        " ,sendByMe integer" +
                        " ,type integer" +
                        " ,content text" +
                        " ,state integer" +
                        " ,createTime integer" +
                        " ,sendProgress integer)",
                //用户
                "create table if not exists user (dbID integer primary key autoincrement" +
                        ", uid text" +
                        " ,nick text" +
                        " ,img_url text" +
                        ")",
                //消息列表
                "create table if not exists message_list (dbID integer primary key autoincrement" +
                        " , uid text" +
                        " ,unread_count integer" +
                        " , content text" +
                        " , state integer" +
                        " , createTime integer )"
        };
        // Statements run in array order; 'if not exists' lets each one pass when its table is
        // already there.
        for (String sql : sqls) {
            db.execSQL(sql);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
