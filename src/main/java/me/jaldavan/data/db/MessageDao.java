/*
 * Stores chat messages, per-chat summary rows and user rows in three SQLite tables (message,
 * message_list and user), and tells registered listeners about changes. Most writes are
 * synchronized static methods that open a transaction and change message rows. Many of them then
 * call updateMessageListEntry, which recomputes the chat's message_list row (latest summary, time,
 * unread and gift-unread counts) from the message table. Reads rebuild Message, User and
 * MessageListItem objects from cursors and decode the stored content JSON with fastjson. Chats
 * whose uid starts with the literal prefix MC_ are the isGroup side of getUnreadMessageIds and are
 * filtered with LIKE 'MC\_%' ESCAPE '\' clauses. Listener registration, removal and every dispatch
 * run as tasks posted to handler.
 */
package me.jaldavan.data.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.jaldavan.App;
import me.jaldavan.AppManager;
import me.jaldavan.api.MatchApi;
import me.jaldavan.data.db.base.BaseDao;
import me.jaldavan.data.db.base.MessageListener;
import me.jaldavan.model.bean.MatchTimeBean;
import me.jaldavan.model.bean.User;
import me.jaldavan.model.bean.message.MatchMessage;
import me.jaldavan.model.bean.message.Message;
import me.jaldavan.model.bean.message.MessageListItem;
import me.jaldavan.service.push.PushNotifier;
import me.jaldavan.ui.activity.HomeActivity;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.util.Logger;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.helper.ErrorLogger;

public class MessageDao extends BaseDao {
    /**
     * Shared by all callers. It is read and changed only inside tasks posted to handler
     * (addListener, removeListener and the dispatch methods), never directly from the public
     * methods.
     */
    private static final List<MessageListener> listeners = new ArrayList<>();

    /**
     * Chooses the direction used by compareMessages. ASC puts the smallest createTime first.
     */
    enum SortOrder {
        DESC, ASC
    }

    /**
     * Counts unread received messages in one chat, leaving out type 3, by passing -1 as the type.
     */
    public static int countUnreadForChat(SQLiteDatabase db, String chatUid) {
        return countUnreadOfType(db, chatUid, -1);
    }

    /**
     * Counts rows with state 1, sendByMe 0 and the given chatUid. A type of 0 or more adds an
     * exact type filter. A negative type instead excludes type 3. For example, type 4 builds
     * "state = 1 and sendByMe = 0 and chatUid=? and type = ?" with args {chatUid, "4"}. Returns 0
     * when db is null or the query throws.
     */
    public static int countUnreadOfType(SQLiteDatabase db, String chatUid, int type) {
        if (db == null) {
            return 0;
        }
        Cursor cursor = null;
        int count = 0;
        try {
            String sql = "state = 1 and sendByMe = 0 and chatUid=?";
            String[] args = new String[]{chatUid};
            // With an explicit type there is no type != 3 clause, so asking for type 3 does count
            // type 3 rows.
            if (type >= 0) {
                sql += " and type = ?";
                args = new String[]{chatUid, String.valueOf(type)};
            } else {
                sql = "type != 3  and " + sql;
            }
            cursor = db.query(true, "message", new String[]{"count(*)"}, sql, args, null, null, null, null);
            // count(*) yields a single row. The loop just reads it and leaves count at 0 if the
            // cursor is empty.
            while (cursor.moveToNext()) {
                count = cursor.getInt(0);
            }
            return count;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return count;
    }

    public static int countUnreadForChat(String chatUid) {
        return countUnreadForChat(getDatabase(), chatUid);
    }

    /**
     * Counts a chat's messages sent or received (by isSendByMe), leaving out type 3 and rows whose
     * sendProgress is negative. markSendingFailed sets sendProgress to -1, so failed sends are not
     * counted.
     */
    public static int countMessagesBySender(String chatUid, boolean isSendByMe) {
        SQLiteDatabase db = getDatabase();
        if (db == null) {
            return 0;
        }
        Cursor cursor = null;
        int count = 0;
        try {
            // The argument order must match the placeholders: sendByMe first, chatUid second.
            String[] args = new String[]{isSendByMe? "1":"0", chatUid};
            cursor = db.query(true, "message", new String[]{"count(*)"},
                    "type != 3 and sendByMe = ? and chatUid = ? and sendProgress >= 0", args, null, null, null, null);
            while (cursor.moveToNext()) {
                count = cursor.getInt(0);
            }
            return count;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return count;
    }

    /**
     * Inserts a batch in one transaction and returns how many rows were inserted. The caller's
     * list is sorted in place by ascending createTime, so messages are stored and announced oldest
     * first. Messages without a user are skipped. Messages that MatchApi.isMatchMessage recognises
     * are only logged and never stored. Duplicates (matched by id or dbID in insertMessage) add
     * nothing to the count.
     */
    public synchronized static int saveMessages(List<Message> messages) {
        int saved = 0;
        if (messages == null || messages.size() <= 0) {
            return saved;
        }
        int size = messages.size();
        sortMessages(messages, SortOrder.ASC);
        SQLiteDatabase db = getDatabase();
        if (db == null) {
            return saved;
        }
        try {
            db.beginTransaction();
            for (int i = 0; i < size; i++) {
                Message message = messages.get(i);
                if (message.getUser() == null) {
                    continue;
                }
                if (MatchApi.isMatchMessage(message)) {
                    Logger.debug("小黑屋无效信息："+message.getContent());
                } else if (insertMessage(db, message) != -1) {
                    saved ++;
                    // Each stored message is announced as received (sendByMe false). The
                    // notification is posted while the transaction is still open.
                    notifyNewMessage(message, false);
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            saved = 0;
        } finally {
            endTransactionSafely(db);
        }
        return saved;
    }

    /**
     * Orders by createTime. A null on either side compares as equal. For example, times 5 and 9
     * give -1 in ASC (5 first) and 1 in DESC (9 first).
     */
    private static int compareMessages(SortOrder order, Message o1, Message o2) {
        if (o1 == null || o2 == null) {
            return 0;
        } else if (order == SortOrder.DESC) {
            return Long.compare(o2.getCreateTime(), o1.getCreateTime());
        } else {
            return Long.compare(o1.getCreateTime(), o2.getCreateTime());
        }
    }

    /**
     * Inserts one message unless a row with the same id or dbID already exists. Returns the new
     * row id, -1 for null, duplicate or failed inserts, and -10 for the skipped type 3 case below.
     * The caller must supply a message with a non-null user, because the type checks and the final
     * list refresh dereference getUser().
     */
    private static long insertMessage(SQLiteDatabase db, Message message) {
        long row = -1;
        if (message != null) {
            // type 3 messages from this account are not stored
            if (message.getType() == 3 &&
                    message.getUser().getUid().equals("A6UNX8894302203621GD")) {
                return -10;
            }
            // Type 101 updates the MatchApi flags and may greet the sender before the duplicate
            // check, so this runs again each time the same message is saved.
            if (message.getType() == 101) {
                MatchMessage result = (MatchMessage) message;
                boolean isGoodImpress = result.isGoodImpress();
                MatchApi.setGoodImpress(isGoodImpress);
                MatchApi.setGoodImpressSingle(!isGoodImpress);
                MatchApi.setFirstGoodImpressSingle(true);
                if (isGoodImpress) {
                    MatchApi.greetUser(message.getUser().getUid());
                }
            }
            // Without a server id only dbID can identify the row. With one, either column matching
            // counts as a duplicate.
            String where = TextUtils.isEmpty(message.getId())
                    ? "dbID=" + quoteLong(message.getDbID())
                    : "id=" + quoteString(message.getId()) + " or dbID=" + quoteLong(message.getDbID());
            Cursor cursor = db.query(true, "message", new String[]{"count(*)"}, where, null, null, null, null, null);
            try {
            while (cursor.moveToNext()) {
                int count = cursor.getInt(0);
                // The user row is written or refreshed even when the message turns out to be a
                // duplicate.
                User user = message.getUser();
                String uid = "";
                if (user != null) {
                    uid = user.getUid();
                    saveUser(db, user);
                }
                if (count == 0) {
                    // dbID is not put here, so whatever the table assigns becomes the stored dbID.
                    ContentValues values = new ContentValues();
                    values.put("id", message.getId());
                    values.put("chatUid", uid);
                    values.put("sendByMe", (message.isSendByMe() ? 1 : 0));
                    values.put("type", message.getType());
                    // Content is stored as a JSON string and parsed back with JSON.parseObject on
                    // read.
                    values.put("content", message.getContent().toJSONString());
                    values.put("state", message.getState());
                    values.put("createTime", message.getCreateTime());
                    values.put("sendProgress", message.getSendProgress());
                    row = db.insert("message", null, values);
                }
            }
            } finally {
                cursor.close();
            }
            // Only a real insert of a type other than 3 or 101 refreshes the chat's message_list
            // row. The other types never move the chat's summary or time.
            if (row != -1 && message.getType() != 3 &&
                    message.getType() != 101) {
                updateMessageListEntry(db, message.getUser().getUid());
            }
        }
        return row;
    }

    /**
     * Returns users from message_list rows, most recently active first, stopping once limit users
     * are collected. Because the size check runs after each add, a limit of 0 or less still
     * returns one user if any qualifies.
     */
    public static ArrayList<User> getRecentUsers(int limit) {
        SQLiteDatabase db = getDatabase();
        ArrayList<User> users = new ArrayList<>();
        if (db == null) {
            return users;
        }
        Cursor cursor = null;
        try {
            String[] columns = new String[]{"user.uid", "user.nick", "user.img_url"};
            // The MC_ condition sits in the join clause, not in a WHERE. MC_ rows therefore still
            // come back, but with null user columns, and are dropped by the empty-uid check below.
            cursor = db.query(true,
                    "message_list left join user on message_list.uid=user.uid and " +
                            " message_list.uid not like 'MC\\_%' ESCAPE '\\'",
                    columns, null, null, null, null,
                    "message_list.createTime desc", null);
            while (cursor.moveToNext()) {
                User user = new User();
                user.setUid(cursor.getString(findColumnIndex(columns, "user.uid")));
                user.setImgUrl(cursor.getString(findColumnIndex(columns, "user.img_url")));
                user.setNick(cursor.getString(findColumnIndex(columns, "user.nick")));
                // Rows with no matching user or no nick are skipped and do not count toward limit.
                if (TextUtils.isEmpty(user.getUid()) || TextUtils.isEmpty(user.getNick())) {
                    continue;
                }
                users.add(user);
                if (users.size() >= limit) {
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return users;
    }

    /**
     * Returns state 1 messages of one chat, oldest first, capped at limit (0 or less means no
     * cap). With a cap this yields the oldest limit messages. A type of 0 or more restricts to
     * that type. The implicit join on user.uid drops messages whose sender has no user row.
     */
    @NonNull
    public static ArrayList<Message> getChatMessages(String chatUid, int type, int limit) {
        ArrayList<Message> messages = new ArrayList<>();
        SQLiteDatabase db = getDatabase();
        if (db == null) {
            return messages;
        }
        Cursor cursor = null;
        try {
            String[] columns = new String[]{
                    "message.dbID", "message.id", "message.chatUid",
                    "message.sendByMe", "message.type", "message.content",
                    "message.state", "message.createTime",
                    "message.sendProgress", "user.nick", "user.img_url"
            };
            String selection = "message.chatUid=? and message.chatUid=user.uid and message.state = 1";
            String[] selectionArgs = new String[]{chatUid};
            if (type >= 0) {
                selectionArgs = new String[]{chatUid, String.valueOf(type)};
                selection += " and message.type = ?";
            }
            cursor = db.query(true, "message,user", columns,
                    selection, selectionArgs, null, null, "message.createTime asc",
                    limit <= 0 ? null : String.valueOf(limit));
            while (cursor.moveToNext()) {
                Message message = Message.getInstance(cursor.getInt(findColumnIndex(columns, "message.type")));
                String content = cursor.getString(findColumnIndex(columns, "message.content"));
                message.setContent(JSON.parseObject(content));
                message.setCreateTime(cursor.getLong(findColumnIndex(columns, "message.createTime")));
                message.setId(cursor.getString(findColumnIndex(columns, "message.id")));
                message.setDbID(cursor.getLong(findColumnIndex(columns, "message.dbID")));
                message.setSendByMe(cursor.getInt(findColumnIndex(columns, "message.sendByMe")) == 1);
                message.setSendProgress(cursor.getInt(findColumnIndex(columns, "message.sendProgress")));
                message.setState(cursor.getInt(findColumnIndex(columns, "message.state")));
                User user = new User();
                user.setImgUrl(cursor.getString(findColumnIndex(columns, "user.img_url")));
                // The uid comes from the argument rather than the cursor, since the join
                // guarantees they are equal.
                user.setUid(chatUid);
                user.setNick(cursor.getString(findColumnIndex(columns, "user.nick")));
                message.setUser(user);
                messages.add(message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return messages;
    }

    @NonNull
    public static ArrayList<Message> getMessagesBefore(String chatUid, int size, long beforeTime) {
        return queryChatMessages(chatUid, size, beforeTime, false);
    }

    @NonNull
    public static ArrayList<Message> queryChatMessages(String chatUid, int size, long time, boolean newData) {
        ArrayList<Message> messages = new ArrayList<>();
        SQLiteDatabase db = getDatabase();
        if (db == null) {
            return messages;
        }
        Cursor cursor = null;
        try {
            String[] columns = new String[]{
                    "message.dbID", "message.id", "message.chatUid",
                    "message.sendByMe", "message.type", "message.content",
                    "message.state", "message.createTime",
                    "message.sendProgress", "user.nick", "user.img_url"
            };
            String selection;
            if (newData) {
                selection = "message.chatUid=" + quoteString(chatUid) + " and message.chatUid=user.uid and message.createTime>" + quoteLong(time);
            } else {
                // A time of 0 means "from the latest". The size is also raised to the unread count
                // so every unread message fits. For example, size 20 with 35 unread gives LIMIT 35
                // and createTime < Long.MAX_VALUE.
                if (time == 0) {
                    time = Long.MAX_VALUE;
                    size = Math.max(size, countUnreadForChat(db, chatUid));
                }
                selection = "message.chatUid=" + quoteString(chatUid) + " and message.chatUid=user.uid and message.createTime<" + quoteLong(time);
            }
            cursor = db.query(true, "message,user", columns,
                    selection, null, null, null, "message.createTime desc",
                    size > 0 ? String.valueOf(size) : null);
            while (cursor.moveToNext()) {
                Message message = Message.getInstance(cursor.getInt(findColumnIndex(columns, "message.type")));
                String content = cursor.getString(findColumnIndex(columns, "message.content"));
                message.setContent(JSON.parseObject(content));
                message.setCreateTime(cursor.getLong(findColumnIndex(columns, "message.createTime")));
                message.setId(cursor.getString(findColumnIndex(columns, "message.id")));
                message.setDbID(cursor.getLong(findColumnIndex(columns, "message.dbID")));
                message.setSendByMe(cursor.getInt(findColumnIndex(columns, "message.sendByMe")) == 1);
                message.setSendProgress(cursor.getInt(findColumnIndex(columns, "message.sendProgress")));
                message.setState(cursor.getInt(findColumnIndex(columns, "message.state")));
                User user = new User();
                user.setImgUrl(cursor.getString(findColumnIndex(columns, "user.img_url")));
                user.setUid(chatUid);
                user.setNick(cursor.getString(findColumnIndex(columns, "user.nick")));
                message.setUser(user);
                messages.add(message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        // Restores chronological order after the descending query.
        sortMessages(messages, SortOrder.ASC);
        return messages;
    }

    /**
     * Posts a task that calls onListChanged on every listener.
     */
    public static void postUnreadChanged() {
        handler.post(MessageDao::dispatchUnreadChanged);
    }

    /**
     * Sorts the given list in place. Collections.sort is stable, so messages with equal createTime
     * keep their relative order.
     */
    public static void sortMessages(List<Message> messages, SortOrder order) {
        Collections.sort(messages, (o1, o2) -> compareMessages(order, o1, o2));
    }

    /**
     * A null listener is reported through ErrorLogger and ignored. Otherwise the add is posted, so
     * the listener only starts receiving events once handler runs that task, and adding it twice
     * has no effect.
     */
    public static void registerListener(MessageListener listener) {
        if (listener == null) {
            ErrorLogger.reportMessage("不能添加空的消息监听");
            return;
        }
        handler.post(() -> addListener(listener));
    }

    /**
     * Posts a task that calls onMessageReceived on every listener.
     */
    public static void notifyMessageReceived(Message message) {
        handler.post(() -> dispatchMessageReceived(message));
    }

    /**
     * Messages sent by this device are always dispatched. A received message is dispatched only
     * when its sender's uid equals PushNotifier's current chat uid, and the phone vibrates only if
     * the app is also in the foreground. Either way, listeners receive onMessageSent.
     */
    public static void notifyNewMessage(Message message, boolean sendByMe) {
        boolean can = sendByMe;
        if (!can) {
            if (!message.getUser().getUid().equals(PushNotifier.getCurrentChatUid())) {
                return;
            }
            can = App.isAppOnForeground();
            if (can) {
                PushNotifier.vibrate(200L, 1);
            }
        }
        handler.post(() -> dispatchNewMessage(message));
    }

    /**
     * Always posts onDataChanged. It then posts either the match-chat unread count
     * (totalUnreadChanged true) or onListChanged.
     */
    public static void notifyAllChanged(boolean totalUnreadChanged) {
        handler.post(MessageDao::dispatchListChanged);
        if (totalUnreadChanged) {
            postTotalUnreadChanged();
        } else {
            postUnreadChanged();
        }
    }

    /**
     * Deletes MC_ chat messages created before until, where 0 or less means all of them. It also
     * removes every MC_ row from message_list and user regardless of until. Returns true only when
     * at least one message row was deleted.
     */
    public static synchronized boolean deleteGuestMessages(long until) {
        if (until <= 0) {
            until = Long.MAX_VALUE;
        }
        SQLiteDatabase db = getDatabase();
        if (db == null) {
            return false;
        }
        boolean deleted = false;
        try {
            db.beginTransaction();
            // The backslash escapes the underscore so LIKE matches the literal prefix MC_ instead
            // of treating _ as a single-character wildcard.
            String whereClause = "chatUid like 'MC\\_%' ESCAPE '\\' and message.createTime < ? ";
            String[] whereArgs = new String[]{String.valueOf(until)};
            int count = db.delete("message", whereClause, whereArgs);
            db.delete("message_list", "uid like 'MC\\_%' ESCAPE '\\'", null);
            db.delete("user", "uid like 'MC\\_%' ESCAPE '\\'", null);
            deleted = count > 0;
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTransactionSafely(db);
        }
        return deleted;
    }

    /**
     * Upserts one user row keyed by uid. Returns false only for a null user. It has no try block,
     * so query errors reach the caller's catch and transaction.
     */
    @WorkerThread
    private static boolean saveUser(SQLiteDatabase db, User user) {
        if (user != null) {
            Cursor cursor = db.query(true, "user", new String[]{"count(*)"},
                    "uid=" + quoteString(user.getUid()), null, null, null, null, null);
            int count = 0;
            while (cursor.moveToNext()) {
                count = cursor.getInt(0);
            }
            cursor.close();
            ContentValues values = new ContentValues();
            values.put("uid", user.getUid());
            values.put("nick", user.getNick());
            values.put("img_url", user.getImgUrl());
            if (count == 0) {
                db.insert("user", null, values);
            } else {
                db.update("user", values, "uid=" + quoteString(user.getUid()), null);
            }
            return true;
        }
        return false;
    }

    /**
     * Sets the text shown for a chat in message_list and saves its user, all in one transaction.
     * Rows with state 1 keep their content, because updateMessageListEntry only overwrites content
     * when state is not 1. With no existing row, a row is created only for non-empty content. With
     * an existing row, nothing is written when content equals the current state 1 content. A null
     * content with an existing row throws inside the try, and the method returns false.
     */
    public synchronized static boolean updateLastMessage(User user, String content) {
        if (user == null) {
            return false;
        }
        String uid = user.getUid();
        SQLiteDatabase db = getDatabase();
        if (db == null) {
            return false;
        }
        Cursor cursor = null;
        try {
            db.beginTransaction();
            saveUser(db, user);
            cursor = db.query(true, "message_list", new String[]{"count(*)", "content", "state"},
                    "uid=" + quoteString(uid), null, null, null, null, null);
            int count = 0;
            String oldContent = "";
            while (cursor.moveToNext()) {
                count = cursor.getInt(0);
                // oldContent stays empty unless the row has state 1. A row with another state is
                // therefore rewritten even when the same text is passed.
                if (cursor.getInt(2) == 1) {
                    oldContent = cursor.getString(1);
                }
            }
            cursor.close();
            long time = System.currentTimeMillis();
            if (count == 0) {
                if (StringUtils.isNotEmpty(content)) {
                    ContentValues values = new ContentValues();
                    values.put("uid", uid);
                    values.put("content", content);
                    values.put("state", "1");
                    values.put("createTime", time);
                    values.put("gift_unread_count", 0);
                    db.insert("message_list", null, values);
                }
            } else {
                if (!content.equals(oldContent)) {
                    ContentValues values = new ContentValues();
                    values.put("uid", uid);
                    values.put("content", content);
                    values.put("state", (StringUtils.isNotEmpty(content) ? "1" : "0"));
                    values.put("createTime", time);
                    db.update("message_list", values, "uid=" + quoteString(uid), null);
                    // Clearing the content sets state 0, so this rebuild fills content from the
                    // chat's latest message summary. For example, "" on a state 1 row leads to
                    // state 0, then content is replaced by the latest message's summary.
                    if (StringUtils.isEmpty(content)) {
                        updateMessageListEntry(db, uid);
                    }
                }
            }
            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
            endTransactionSafely(db);
        }
        return false;
    }

    /**
     * Counts unread received messages across all chats except MC_ chats and type 3. A non-empty
     * excludedUid also leaves out that one chat.
     */
    public static int countUnreadExcluding(String excludedUid) {
        SQLiteDatabase db = getDatabase();
        if (db == null) {
            return 0;
        }
        Cursor cursor = null;
        int count = 0;
        try {
            cursor = TextUtils.isEmpty(excludedUid)
                    ? db.query(true, "message", new String[]{"count(*)"},
                    "type != 3 and state=1 and sendByMe=0 and chatUid not like 'MC\\_%' ESCAPE '\\'",
                    null, null, null, null, null)
                    : db.query(true, "message", new String[]{"count(*)"},
                    "type != 3 and state=1 and sendByMe=0 " +
                            "and chatUid not like 'MC\\_%' ESCAPE '\\' and chatUid != "
                            + quoteString(excludedUid), null, null, null, null, null);
            while (cursor.moveToNext()) {
                count = cursor.getInt(0);
            }
            return count;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return count;
    }

    /**
     * Counts a chat's messages whose sendProgress is 0 or more. Only non-group chats exclude type
     * 3.
     */
    public static int countPendingMessages(String chatUid, boolean isGroup) {
        SQLiteDatabase db = getDatabase();
        if (db == null) {
            return 0;
        }
        Cursor cursor = null;
        int count = 0;
        try {
            String where = "chatUid = ? and sendProgress >= 0";
            if (!isGroup) {
                where = "type != 3 and " + where;
            }
            cursor = db.query(true, "message", new String[]{"count(*)"},
                    where, new String[]{chatUid}, null, null, null, null);
            while (cursor.moveToNext()) {
                count = cursor.getInt(0);
            }
            return count;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return count;
    }

    /**
     * Inserts one message in its own transaction and returns insertMessage's result (-1 for a null
     * message, a missing user, a missing database, a duplicate or an error). Unlike saveMessages,
     * it posts no listener notification.
     */
    public synchronized static long saveMessage(Message message) {
        long row = -1;
        if (message == null || message.getUser() == null) {
            return row;
        }
        SQLiteDatabase db = getDatabase();
        if (db == null) {
            return row;
        }
        try {
            db.beginTransaction();
            row = insertMessage(db, message);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTransactionSafely(db);
        }
        return row;
    }

    @NonNull
    public static ArrayList<Message> getMessagesAfter(String chatUid, int size, long afterTime) {
        return queryChatMessages(chatUid, size, afterTime, true);
    }

    /**
     * Returns ids of every state 1 message in MC_ chats (isGroup) or in all other chats, newest
     * first, whether sent or received.
     */
    public static ArrayList<String> getUnreadMessageIds(boolean isGroup) {
        ArrayList<String> messages = new ArrayList<>();
        SQLiteDatabase db = getDatabase();
        if (db == null) {
            return messages;
        }
        Cursor cursor = null;
        try {
            String selection =  " message.state=1 and ";
            if (isGroup) {
                selection += "message.chatUid like 'MC\\_%' ESCAPE '\\'";
            } else {
                selection += "message.chatUid not like 'MC\\_%' ESCAPE '\\'";
            }
            cursor = db.query(true, "message", new String[]{"id"}, selection,
                    null, null, null, "message.createTime desc", null);
            while (cursor.moveToNext()) {
                messages.add(cursor.getString(0));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return messages;
    }

    /**
     * Keeps only the messages whose stored row has state 0, matched by id or dbID. An exception
     * stops the loop and returns the matches found so far.
     */
    @WorkerThread
    public static List<Message> filterPendingMessages(List<Message> messages) {
        ArrayList<Message> filtered = new ArrayList<>();
        if (messages == null || messages.size() <= 0) {
            return filtered;
        }
        SQLiteDatabase db = getDatabase();
        if (db == null) {
            return filtered;
        }
        try {
            for (Message message: messages) {
                if (hasPendingMessage(db, message)) {
                    filtered.add(message);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return filtered;
    }

    /**
     * Posts a task that reports the match chat's unread count to listeners.
     */
    public static void postTotalUnreadChanged() {
        handler.post(MessageDao::dispatchTotalUnread);
    }

    /**
     * Recomputes one chat's message_list row from the message table using the caller's db. It
     * opens no transaction and lets exceptions propagate, so callers run it inside their own. The
     * latest non-type-3 message supplies summary, state and time. unread_count and
     * gift_unread_count (type 4) are recounted. An empty uid drops the chat filter on the message
     * query, so the latest message of any chat is used.
     */
    public static void updateMessageListEntry(SQLiteDatabase db, String uid) {
        String userConst = !TextUtils.isEmpty(uid) ? " and chatUid=" + quoteString(uid) : "";
        Message message = null;
        Cursor cursor;
        String[] columns = new String[]{"content", "createTime", "type", "sendProgress", "sendByMe"};
        cursor = db.query(true, "message", columns,
                "type !=3" + userConst, null, null, null, " createTime desc", "1");
        // Only the newest row is read (LIMIT 1). The Message is rebuilt from these five columns
        // for getSummary and getMessageListState.
        while (cursor.moveToNext()) {
            message = Message.getInstance(cursor.getInt(findColumnIndex(columns, "type")));
            String content = cursor.getString(findColumnIndex(columns, "content"));
            message.setContent(JSON.parseObject(content));
            message.setSendProgress(cursor.getInt(findColumnIndex(columns, "sendProgress")));
            message.setCreateTime(cursor.getLong(findColumnIndex(columns, "createTime")));
            message.setSendByMe(cursor.getInt(findColumnIndex(columns, "sendByMe")) == 1);
        }
        cursor.close();
        cursor = db.query(true, "message_list", new String[]{"count(*)", "state"},
                " uid=" + quoteString(uid), null, null, null, null, "1");
        int count = 0;
        int state = 0;
        while (cursor.moveToNext()) {
            count = cursor.getInt(0);
            state = cursor.getInt(1);
        }
        cursor.close();
        int unread = countUnreadForChat(db, uid);
        int giftUnread = countUnreadOfType(db, uid, 4);

        // With no existing row, a new one is inserted. When the chat has no message left, the row
        // holds only uid and counts.
        if (count == 0) {
            ContentValues values = new ContentValues();
            values.put("uid", uid);
            values.put("unread_count", unread);
            values.put("gift_unread_count", giftUnread);
            if (message != null) {
                values.put("content", message.getSummary());
                values.put("state", message.getMessageListState());
                values.put("createTime", message.getCreateTime());
            }
            db.insert("message_list", null, values);
        } else {
            ContentValues values = new ContentValues();
            values.put("unread_count", unread);
            values.put("gift_unread_count", giftUnread);
            // Content and state are replaced only when the stored state is not 1, so a state 1
            // entry keeps its text while counts and time still update. With no message left, the
            // row is blanked to content "" and state "0".
            if (message == null) {
                if (state != 1) {
                    values.put("content", "");
                    values.put("state", "0");
                }
            } else {
                if (state != 1) {
                    values.put("content", message.getSummary());
                    values.put("state", message.getMessageListState());
                }
                values.put("createTime", message.getCreateTime());
            }
            db.update("message_list", values, "uid=" + quoteString(uid), null);
        }
    }

    /**
     * Removal is posted, so a dispatch already queued on handler can still reach this listener.
     */
    public static void unregisterListener(MessageListener listener) {
        handler.post(() -> removeListener(listener));
    }

    /**
     * Marks interrupted sends as failed. Every message with sendProgress from 0 to 99 becomes -1,
     * and message_list rows with state 2 become state 3. For example, 45 becomes -1, while 100 and
     * -1 are left alone. Returns true if either update changed a row.
     */
    @WorkerThread
    private static boolean markSendingFailed(SQLiteDatabase db) {
        boolean marked = false;
        int sendFailed = -1;
        // message
        ContentValues values = new ContentValues();
        values.put("sendProgress", String.valueOf(sendFailed));
        marked = db.update("message", values, "sendProgress > "+sendFailed
                +" and sendProgress < 100", null) > 0;
        // message_list
        values = new ContentValues();
        values.put("state", "3");
        marked |= db.update("message_list", values, "state = 2", null) > 0;
        return marked;
    }

    /**
     * Updates state, createTime, sendProgress and content of the row matched by id or dbID, then
     * refreshes the chat's list entry. Nothing is written when no row matches. The message needs
     * non-null content, and a non-null user once the update succeeds.
     */
    @WorkerThread
    private static boolean updateMessageRow(SQLiteDatabase db, Message message) {
        boolean updated = false;
        String condition = TextUtils.isEmpty(message.getId())
                ? "dbID=" + quoteLong(message.getDbID())
                : "id=" + quoteString(message.getId()) + " or dbID=" + quoteLong(message.getDbID());
        Cursor cursor = db.query(true, "message", new String[]{"count(*)"},
                condition, null, null, null, null, null);
        int count = 0;
        while (cursor.moveToNext()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        if (count > 0) {
            ContentValues values = new ContentValues();
            values.put("state", message.getState());
            values.put("createTime", message.getCreateTime());
            values.put("sendProgress", message.getSendProgress());
            values.put("content", message.getContent().toJSONString());
            Logger.debug("updateMessage id:%s dbID:%s", message.getId(), message.getDbID());
            updated = db.update("message", values, condition, null) > 0;
            if (updated) {
                updateMessageListEntry(db, message.getUser().getUid());
            }
        }
        return updated;
    }

    /**
     * Returns the message_list content for uid only while its state is 1, otherwise "".
     */
    public static String getLastMessageContent(String uid) {
        SQLiteDatabase db = getDatabase();
        if (db == null) {
            return "";
        }
        Cursor cursor = null;
        String content = "";
        try {
            cursor = db.query(true, "message_list", new String[]{"content"},
                    "state=1 and uid="+quoteString(uid), null, null, null, null, null);
            while (cursor.moveToNext()) {
                content = cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return content;
    }

    /**
     * Builds the chat list, newest activity first, from message_list joined to user. MC_ chats and
     * rows without a user or nick are skipped, as in getRecentUsers.
     */
    @WorkerThread
    public static ArrayList<MessageListItem> getMessageListItems() {
        SQLiteDatabase db = getDatabase();
        ArrayList<MessageListItem> items = new ArrayList<>();
        if (db == null) {
            return items;
        }
        Cursor cursor = null;
        try {
            String[] columns = new String[]{
                    "user.uid", "user.nick", "user.img_url", "message_list.content",
                    "message_list.createTime", "message_list.state",
                    "message_list.unread_count", "message_list.gift_unread_count"
            };
            cursor = db.query(true,
                    "message_list left join user on message_list.uid=user.uid and "
                            + "message_list.uid not like 'MC\\_%' ESCAPE '\\'",
                    columns, null, null, null, null, "message_list.createTime desc", null);
            while (cursor.moveToNext()) {
                MessageListItem item = new MessageListItem();
                User user = new User();
                user.setUid(cursor.getString(findColumnIndex(columns, "user.uid")));
                user.setImgUrl(cursor.getString(findColumnIndex(columns, "user.img_url")));
                user.setNick(cursor.getString(findColumnIndex(columns, "user.nick")));
                if (TextUtils.isEmpty(user.getUid()) || TextUtils.isEmpty(user.getNick())) {
                    continue;
                }
                item.setUser(user);
                item.setContent(cursor.getString(findColumnIndex(columns, "message_list.content")));
                item.setCreateTime(cursor.getLong(findColumnIndex(columns, "message_list.createTime")));
                item.setState(cursor.getInt(findColumnIndex(columns, "message_list.state")));
                item.setGiftUnreadCount(cursor.getInt(findColumnIndex(columns, "message_list.gift_unread_count")));
                item.setUnreadCount(cursor.getInt(findColumnIndex(columns, "message_list.unread_count")));
                items.add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return items;
    }

    /**
     * Removes the listener and then one null entry, if any. addListener never stores null, so the
     * second remove usually finds nothing.
     */
    private static void removeListener(MessageListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
        try {
            listeners.remove(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks whether the message exists with state 0. The parentheses keep the id/dbID alternative
     * inside the state filter. Without them, "state=0 and id=x or dbID=y" would match dbID y in
     * any state.
     */
    @WorkerThread
    private static boolean hasPendingMessage(SQLiteDatabase db, Message message) {
        String condition = "message.state=0";
        if (TextUtils.isEmpty(message.getId())) {
            condition += " and dbID=" + quoteLong(message.getDbID());
        } else {
            condition += " and (id=" + quoteString(message.getId())
                    + " or dbID=" + quoteLong(message.getDbID()) + ")";
        }
        Cursor cursor = db.query(true, "message", new String[]{"count(*)"},
                condition, null, null, null, null, "1");
        int count = 0;
        while (cursor.moveToNext()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        return count > 0;
    }

    /**
     * Deletes every message of a chat. Group chats also lose their message_list and user rows.
     * Other chats keep a blanked list row, which is then recounted. The result reflects the
     * message_list rows affected, not the messages deleted.
     */
    public static synchronized boolean clearChat(String chatUid, boolean isGroup) {
        SQLiteDatabase db = getDatabase();
        if (db == null) {
            return false;
        }
        boolean deleted = false;
        try {
            int count;
            db.beginTransaction();
            db.delete("message", "chatUid=" + quoteString(chatUid), null);
            if (isGroup) {
                count = db.delete("message_list", " uid=" + quoteString(chatUid), null);
                db.delete("user", " uid=" + quoteString(chatUid), null);
            } else {
                ContentValues values = new ContentValues();
                values.put("content", "");
                values.put("state", 0);
                count = db.update("message_list", values, " uid=" + quoteString(chatUid), null);
            }
            deleted = count > 0;
            // After the messages are gone, the rebuild finds no message and state 0, so it writes
            // zero counts and keeps content empty.
            if (deleted && !isGroup) {
                updateMessageListEntry(db, chatUid);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTransactionSafely(db);
        }
        return deleted;
    }

    @WorkerThread
    public synchronized static boolean updateMessage(Message message) {
        if (message == null) {
            return false;
        }
        SQLiteDatabase db = getDatabase();
        if (db == null) {
            return false;
        }
        try {
            db.beginTransaction();
            boolean marked = updateMessageRow(db, message);
            db.setTransactionSuccessful();
            return marked;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTransactionSafely(db);
        }
        return false;
    }

    /**
     * Always empties message_list. Messages are deleted only when deleteGroup is true, and then
     * only those outside MC_ chats. The return value reflects that message deletion alone.
     */
    public synchronized static boolean deleteAllMessages(boolean deleteGroup) {
        SQLiteDatabase db = getDatabase();
        if (db == null) {
            return false;
        }
        boolean deleted = false;
        try {
            db.beginTransaction();
            db.delete("message_list", null, null);
            int count = 0;
            if (deleteGroup) {
                count = db.delete("message", "chatUid not like 'MC\\_%' ESCAPE '\\'", null);
            }
            deleted = count > 0;
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTransactionSafely(db);
        }
        return deleted;
    }

    /**
     * Returns the ids of a chat's state 1 messages, newest first.
     */
    public static ArrayList<String> getMessageIdsForChat(String chatUid) {
        ArrayList<String> ids = new ArrayList<>();
        SQLiteDatabase db = getDatabase();
        if (db == null) {
            return ids;
        }
        Cursor cursor = null;
        try {
            cursor = db.query(true, "message", new String[]{"id"},
                    "message.chatUid=" + quoteString(chatUid) + " and message.state=1 ",
                    null, null, null, "message.createTime desc", null);
            while (cursor.moveToNext()) {
                ids.add(cursor.getString(0));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return ids;
    }

    /**
     * Skips a listener that is already registered, so repeated registerListener calls add it only
     * once.
     */
    private static void addListener(MessageListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @WorkerThread
    public synchronized static boolean resetSendingStates() {
        BaseActivity currentAct = AppManager.getInstance().getCurrentActivity();
        if (currentAct != null && !(currentAct instanceof HomeActivity)) {
            ErrorLogger.reportMessage("只能在程序启动前调用");
            return false;
        }
        SQLiteDatabase db = getDatabase();
        if (db == null) {
            return false;
        }
        try {
            db.beginTransaction();
            markSendingFailed(db);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            endTransactionSafely(db);
        }
        return true;
    }

    /**
     * Deletes a message by dbID, or by id or dbID when an id is present, and then refreshes its
     * chat's list entry. The message must be non-null, and its user non-null when a row was
     * deleted.
     */
    public static synchronized boolean deleteMessage(Message message) {
        SQLiteDatabase db = getDatabase();
        if (db == null) {
            return false;
        }
        boolean deleted = false;
        try {
            db.beginTransaction();
            StringBuilder constraints = new StringBuilder();
            if (!TextUtils.isEmpty(message.getId())) {
                constraints.append("id=").append(quoteString(message.getId()))
                        .append(" or ");
            }
            constraints.append("dbID=").append(quoteLong(message.getDbID()));
            int count = db.delete("message", constraints.toString(), null);
            deleted = count > 0;
            if (deleted) {
                updateMessageListEntry(db, message.getUser().getUid());
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTransactionSafely(db);
        }
        return deleted;
    }

    /**
     * Both outgoing and incoming messages passed through notifyNewMessage arrive here as
     * onMessageSent.
     */
    private static void dispatchNewMessage(Message message) {
        for (MessageListener l : listeners) {
            if (l != null) {
                l.onMessageSent(message);
            }
        }
    }

    /**
     * Zeroes unread_count on every list row and sets state 0 on all messages outside MC_ chats.
     * The result uses integer division of the combined row count. For example, 1 list row plus 0
     * messages gives 1/2 = 0 (false), while 1 plus 1 gives 1 (true).
     */
    public static synchronized boolean markAllRead() {
        SQLiteDatabase db = getDatabase();
        if (db == null) {
            return false;
        }
        boolean updated = false;
        try {
            db.beginTransaction();
            ContentValues values1 = new ContentValues();
            values1.put("unread_count", 0);
            int effected = db.update("message_list", values1, null, null);
            updated = effected > 0;
            ContentValues values2 = new ContentValues();
            values2.put("state", 0);
            effected += db.update("message", values2, "chatUid not like 'MC\\_%' ESCAPE '\\'", null);
            updated = (effected/2 > 0);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTransactionSafely(db);
        }
        return updated;
    }

    /**
     * Sets state 0 on every message of the chat. Only when some row changed is the list entry
     * recounted, which brings its unread counts to 0.
     */
    public static synchronized boolean markChatRead(String chatUid) {
        SQLiteDatabase db = getDatabase();
        if (db == null) {
            return false;
        }
        boolean updated = false;
        try {
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put("state", 0);
            int count = db.update("message", values, "chatUid=" + quoteString(chatUid), null);
            updated = count > 0;
            if (updated) {
                updateMessageListEntry(db, chatUid);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTransactionSafely(db);
        }
        return updated;
    }

    private static void dispatchMessageReceived(Message message) {
        for (MessageListener l : listeners) {
            if (l != null) {
                l.onMessageReceived(message);
            }
        }
    }

    /**
     * Reports the unread count of the chat whose uid MatchApi.getMatchTime returns, or 0 when it
     * returns null. The count is queried inside the posted task, on handler's thread.
     */
    private static void dispatchTotalUnread() {
        MatchTimeBean time = MatchApi.getMatchTime();
        int unread = 0;
        if (time != null) {
            unread = countUnreadForChat(time.getUid());
        }
        for (MessageListener l : listeners) {
            if (l != null) {
                l.onUnreadCountChanged(unread);
            }
        }
    }

    /**
     * Despite its name, this calls onListChanged. It is the task posted by postUnreadChanged.
     */
    private static void dispatchUnreadChanged() {
        for (MessageListener l : listeners) {
            if (l != null) {
                l.onListChanged();
            }
        }
    }

    /**
     * Calls onDataChanged. It is the task that notifyAllChanged always posts first.
     */
    private static void dispatchListChanged() {
        for (MessageListener l : listeners) {
            if (l != null) {
                l.onDataChanged();
            }
        }
    }
}
