/*
 * Builds ApiTasks for chat calls and keeps local state in step with them. Each task posts to one
 * endpoint, lets applyResponse fill the task's result, and on success copies selected reply fields
 * into that result under fixed keys. Sending and fetching write through MessageDao and then fire
 * its change notifications, so listeners learn of new or updated messages from the DAO rather than
 * from the task. Static helpers insert local-only tip messages. The unread heart, system, comment
 * and up counts are kept through PrefsUtils under keys that end in the current uid.
 */
package me.jaldavan.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import me.jaldavan.App;
import me.jaldavan.ServerClock;
import me.jaldavan.api.request.ApiResult;
import me.jaldavan.api.request.ApiTask;
import me.jaldavan.api.request.BaseApi;
import me.jaldavan.api.request.RequestOptions;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.data.db.MessageDao;
import me.jaldavan.http.HttpResult;
import me.jaldavan.model.bean.GiftBean;
import me.jaldavan.model.bean.NoticeBean;
import me.jaldavan.model.bean.User;
import me.jaldavan.model.bean.common.NameValuePair;
import me.jaldavan.model.bean.message.GiftMessage;
import me.jaldavan.model.bean.message.GiftTipMessage;
import me.jaldavan.model.bean.message.ImageMessage;
import me.jaldavan.model.bean.message.Message;
import me.jaldavan.model.bean.message.TextMessage;
import me.jaldavan.model.bean.message.TipMessage;
import me.jaldavan.model.bean.message.VoiceMessage;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.PrefsUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 聊天消息接口：发送文字、图片、语音、礼物消息，拉取未读消息、通知和提醒数，已读回执，
 * 是否可以聊天，以及客服账号信息。未读的心动、系统、评论和点赞数保存在本地
 */
@SuppressLint("StaticFieldLeak")
public class MessageApi extends BaseApi {

    /**
     * Preference store name for the per-user unread counts. Each key is a count name followed by
     * the uid; for example, heart plus uid 123 gives heart123.
     */
    private static final String PREFS = "MessageApi";

    public MessageApi(Context context) {
        super(context);
    }

    /**
     * 发送一条消息。消息先存入本地库，带本地文件（图片、语音）时随请求一起上传；
     * 结果写回消息的发送进度（100 成功，-1 失败）并通知消息监听者
     */
    public ApiTask send(final Message message) {
        RequestOptions options = RequestOptions.create().setShowLoading(false);
        return new ApiTask(context, options) {
            @Override
            protected ApiResult request(ArrayList<NameValuePair> params) {
                // A message not yet in the database (dbID 0 or below) is saved first, so a retried
                // send reuses its row instead of inserting it again. A failed insert leaves dbID
                // unchanged.
                if (message.getDbID() <= 0) {
                    long row = MessageDao.saveMessage(message);
                    if (row > 0) {
                        message.setDbID(row);
                    }
                }
                params.add(new NameValuePair("destUid", message.getUser().getUid()));
                params.add(new NameValuePair("type", String.valueOf(message.getType())));
                // The content param carries the JSON text that the message content's toJSONString
                // returns.
                params.add(new NameValuePair("content", message.getContent().toJSONString()));
                String file = localFileOf(message);
                HttpResult httpResult;
                try {
                    // An image or voice message with a local file but no url is sent as a
                    // multipart upload with the file in the part named file; every other message
                    // is a plain post.
                    if (file != null) {
                        httpResult = newRequester(context).upload(buildUrl("message/send.json"), params,
                                new NameValuePair("file", file), null);
                    } else {
                        httpResult = newRequester(context).post(buildUrl("message/send.json"), params);
                    }
                    applyResponse(result, httpResult);
                    if (result.isSuccess() && httpResult.getJson() != null) {
                        JSONObject msg = httpResult.getJson().optJSONObject("msg");
                        if (msg != null) {
                            // The server's id and createTime replace the local values. A missing
                            // createTime keeps the local one, while a missing id sets it to an
                            // empty string.
                            message.setId(msg.optString("id"));
                            message.setCreateTime(msg.optLong("createTime", message.getCreateTime()));
                            JSONObject content = msg.optJSONObject("content");
                            // A returned url is written back, so a later resend no longer uploads
                            // the file, because localFileOf skips messages that have a url.
                            String url = content == null ? "" : content.optString("url");
                            if (!TextUtils.isEmpty(url)) {
                                if (message instanceof ImageMessage) {
                                    ((ImageMessage) message).setUrl(url);
                                } else if (message instanceof VoiceMessage) {
                                    ((VoiceMessage) message).setUrl(url);
                                }
                            }
                        }
                    }
                } finally {
                    // This runs even when the request throws, so a thrown request still ends with
                    // progress -1. Progress becomes 100 on success and -1 otherwise, then the row
                    // is updated and listeners are told.
                    message.setSendProgress(result.isSuccess() ? 100 : -1);
                    MessageDao.updateMessage(message);
                    MessageDao.notifyMessageReceived(message);
                }
                return result;
            }
        };
    }

    /**
     * 赠送礼物：giftId 为礼物，buyId 为已购买的那一件（免费礼物为 -1）。
     * 结果有 "msg"（礼物消息）和 "usableGifts"（剩余可用礼物）
     */
    public ApiTask sendGift(final User user, final int giftId, final int buyId) {
        RequestOptions options = RequestOptions.create().setShowLoading(false);
        return new ApiTask(context, options) {
            @Override
            protected ApiResult request(ArrayList<NameValuePair> params) {
                params.add(new NameValuePair("destUid", user.getUid()));
                params.add(new NameValuePair("giftId", String.valueOf(giftId)));
                // A buyId of -1 marks a free gift, as the method contract states.
                params.add(new NameValuePair("buyId", String.valueOf(buyId)));
                HttpResult httpResult = newRequester(context).post(buildUrl("message/sendGift.json"), params);
                applyResponse(result, httpResult);
                if (result.isSuccess() && httpResult.getJson() != null) {
                    JSONObject json = httpResult.getJson();
                    JSONArray usable = json.optJSONArray("usableGifts");
                    if (usable != null) {
                        // The server names the field giftId while GiftBean reads id, so the key is
                        // renamed in the text before parsing. The pattern matches the quoted key
                        // anywhere in the array text; for example, {"giftId":5} becomes {"id":5}.
                        List<GiftBean> gifts = JSON.parseArray(usable.toString()
                                .replaceAll("\"giftId\"", "\"id\""), GiftBean.class);
                        result.putParcelableList("usableGifts", DensityUtils.toSerializableList(gifts));
                    }
                    JSONObject msg = json.optJSONObject("msg");
                    if (msg != null) {
                        GiftMessage giftMessage = JSON.parseObject(msg.toString(), GiftMessage.class);
                        // The returned gift message is stamped as sent by me with progress 100 and
                        // saved, so it appears in the chat without a separate send.
                        giftMessage.setSendByMe(true);
                        giftMessage.setState(0);
                        giftMessage.setUser(user);
                        giftMessage.setSendProgress(100);
                        // The saved message, with its new dbID when the insert succeeds, is
                        // returned under msg.
                        long row = MessageDao.saveMessage(giftMessage);
                        if (row > 0) {
                            giftMessage.setDbID(row);
                        }
                        result.putParcelable("msg", giftMessage);
                    }
                }
                return result;
            }
        };
    }

    /**
     * 把与某人的聊天标为已读（本地和服务器）
     */
    public ApiTask setMessagesReadByIds(final String uid, boolean showLoading) {
        RequestOptions options = RequestOptions.create().setShowLoading(showLoading);
        return new ApiTask(context, options) {
            @Override
            protected ApiResult request(ArrayList<NameValuePair> params) {
                // The local chat is marked read and listeners are told before the request, so the
                // local unread state clears even when the server call fails.
                MessageDao.markChatRead(uid);
                MessageDao.notifyAllChanged(true);
                params.add(new NameValuePair("uid", uid));
                HttpResult httpResult = newRequester(context).post(buildUrl("message/setRead.json"), params);
                applyResponse(result, httpResult);
                return result;
            }
        };
    }

    /**
     * 是否可以和对方聊天：结果有 canChat、maxTimes、title、tips
     */
    public ApiTask checkCanChat(final String uid) {
        // Built without RequestOptions, so the ApiTask defaults apply.
        return new ApiTask(context) {
            @Override
            protected ApiResult request(ArrayList<NameValuePair> params) {
                params.add(new NameValuePair("destUid", uid));
                HttpResult httpResult = newRequester(context).post(buildUrl("message/checkCanChat.json"), params);
                applyResponse(result, httpResult);
                if (result.isSuccess() && httpResult.getJson() != null) {
                    JSONObject json = httpResult.getJson();
                    // canChat defaults to false when absent; maxTimes defaults to 0 and title to
                    // an empty string.
                    result.putBoolean("canChat", json.optBoolean("canChat", false));
                    result.putInt("maxTimes", json.optInt("maxTimes"));
                    result.putString("title", json.optString("title"));
                    ArrayList<String> tips = new ArrayList<>();
                    JSONArray array = json.optJSONArray("tips");
                    // A missing tips array yields an empty list, never null.
                    for (int i = 0; array != null && i < array.length(); i++) {
                        tips.add(array.optString(i));
                    }
                    result.putStringList("tips", tips);
                }
                return result;
            }
        };
    }

    /**
     * 拉取未收取的聊天消息并存入本地库
     */
    public ApiTask getUnreadChatMessageList(boolean showLoading) {
        RequestOptions options = RequestOptions.create().setShowLoading(showLoading);
        return new ApiTask(context, options) {
            @Override
            protected ApiResult request(ArrayList<NameValuePair> params) {
                HttpResult httpResult = newRequester(context).post(buildUrl("message/getUnreadMessages.json"), params);
                applyResponse(result, httpResult);
                if (result.isSuccess() && httpResult.getJson() != null) {
                    JSONArray array = httpResult.getJson().optJSONArray("messages");
                    List<Message> messages = new ArrayList<>();
                    for (int i = 0; array != null && i < array.length(); i++) {
                        JSONObject item = array.optJSONObject(i);
                        // The instance that Message.getInstance returns for the item's type only
                        // supplies the class that fastjson parses the item into.
                        Message type = Message.getInstance(item.optInt("type"));
                        Message message = JSON.parseObject(item.toString(), type.getClass());
                        // Fetched messages are marked as received with state 1, where locally
                        // created ones use 0.
                        message.setSendByMe(false);
                        message.setState(1);
                        messages.add(message);
                    }
                    // count is set even when it is 0; the DAO write and the change notification
                    // happen only when at least one message arrived.
                    result.putInt("count", messages.size());
                    if (messages.size() > 0) {
                        MessageDao.saveMessages(messages);
                        MessageDao.notifyAllChanged(true);
                    }
                }
                return result;
            }
        };
    }

    /**
     * 系统通知列表，cursor 为已加载的最早一条的时间（0 为最新一页），结果在 "notices"
     */
    public ApiTask getUnreadNoticeList(final long cursor, boolean isLoadMore) {
        RequestOptions options = RequestOptions.create().setShowLoading(false);
        return new ApiTask(context, options) {
            @Override
            protected ApiResult request(ArrayList<NameValuePair> params) {
                params.add(new NameValuePair("cursor", String.valueOf(cursor)));
                HttpResult httpResult = newRequester(context).post(buildUrl("message/getNoticeList.json"), params);
                applyResponse(result, httpResult);
                if (result.isSuccess() && httpResult.getJson() != null) {
                    JSONArray array = httpResult.getJson().optJSONArray("notices");
                    // A missing notices array gives an empty list, so the key is always set on
                    // success.
                    List<NoticeBean> notices = array == null ? new ArrayList<NoticeBean>()
                            : JSON.parseArray(array.toString(), NoticeBean.class);
                    result.putParcelableList("notices", DensityUtils.toSerializableList(notices));
                }
                return result;
            }
        };
    }

    /**
     * 拉取未读提醒数（心动、系统通知、社区评论和点赞）并保存
     */
    public ApiTask getUnreadRemind() {
        RequestOptions options = RequestOptions.create().setShowLoading(false);
        return new ApiTask(context, options) {
            @Override
            protected ApiResult request(ArrayList<NameValuePair> params) {
                HttpResult httpResult = newRequester(context).post(buildUrl("message/getUnreadRemind.json"), params);
                applyResponse(result, httpResult);
                if (result.isSuccess() && httpResult.getJson() != null) {
                    JSONObject json = httpResult.getJson();
                    // Each count missing from the reply is stored as 0 and overwrites the saved
                    // value. The counts go under the current uid, and one unread-changed event
                    // follows all four writes.
                    putCount("heart", json.optInt("heartCount"));
                    putCount("system", json.optInt("systemCount"));
                    putCount("comment", json.optInt("commentCount"));
                    putCount("up", json.optInt("upCount"));
                    MessageDao.postUnreadChanged();
                }
                return result;
            }
        };
    }

    /**
     * 客服账号的资料，结果在 "user"
     */
    public ApiTask requestServiceInfo() {
        RequestOptions options = RequestOptions.create().setShowLoading(false);
        return new ApiTask(context, options) {
            @Override
            protected ApiResult request(ArrayList<NameValuePair> params) {
                HttpResult httpResult = newRequester(context).post(buildUrl("message/getServiceInfo.json"), params);
                applyResponse(result, httpResult);
                if (result.isSuccess() && httpResult.getJson() != null) {
                    // A reply with no user object leaves user unset.
                    JSONObject user = httpResult.getJson().optJSONObject("user");
                    if (user != null) {
                        result.putParcelable("user", JSON.parseObject(user.toString(), User.class));
                    }
                }
                return result;
            }
        };
    }

    /**
     * 以自己的名义给对方发一条文字消息
     */
    public static void sendTextMessage(long createTime, User user, String text) {
        // A null user is ignored. Otherwise the text message is built as sent by me with state 0
        // and handed to send, which stores and posts it on its own task.
        if (user == null) return;
        TextMessage message = Message.getInstance(Message.MESSAGE_TYPE_TEXT);
        message.setText(text);
        message.setSendByMe(true);
        message.setState(0);
        message.setCreateTime(createTime);
        message.setUser(user);
        // Uses the application context because this static helper has no caller context.
        new MessageApi(App.appContext).send(message).start();
    }

    /**
     * 在与 uid 的聊天里插入一条本地提示
     */
    public static void sendTipMessageToUser(long createTime, String uid, String text) {
        User user = null;
        // Looks the uid up among all recent chat users, with Integer.MAX_VALUE as the limit. When
        // nothing matches, a bare User built from the uid is used.
        for (User recent : MessageDao.getRecentUsers(Integer.MAX_VALUE)) {
            if (recent.getUid().equals(uid)) {
                user = recent;
                break;
            }
        }
        TipMessage message = Message.getInstance(Message.MESSAGE_TYPE_TIP);
        message.setText(text);
        saveLocal(message, user != null ? user : new User(uid), createTime);
    }

    /**
     * 在与 user 的聊天里插入一条本地系统提示
     */
    public static void sendSystemTipMessage(String text, User user, long createTime) {
        if (user == null) return;
        TipMessage message = Message.getInstance(Message.MESSAGE_TYPE_TIP);
        message.setText(text);
        saveLocal(message, user, createTime);
    }

    /**
     * 在与 user 的聊天里插入一条“收到礼物”的本地提示
     */
    public static void sendGiftTipMessage(int count, User user, long createTime) {
        if (user == null) return;
        GiftTipMessage message = Message.getInstance(Message.MESSAGE_TYPE_TIP_GIFT);
        message.setCount(count);
        saveLocal(message, user, createTime);
    }

    public static int getUnreadCommentMsgCount() {
        return getCount("comment");
    }

    public static int getUnreadUpMsgCount() {
        return getCount("up");
    }

    public static int getUnreadHeartMsgCount() {
        return getCount("heart");
    }

    public static int getUnreadSystemMsgCount() {
        return getCount("system");
    }

    /**
     * Unlike getUnreadRemind, which posts unread-changed, these setters post the total-unread
     * event, and only when notify is true.
     */
    public static void setUnreadHeartMsgCount(int count, boolean notify) {
        putCount("heart", count);
        if (notify) MessageDao.postTotalUnreadChanged();
    }

    public static void setUnreadSystemMsgCount(int count, boolean notify) {
        putCount("system", count);
        if (notify) MessageDao.postTotalUnreadChanged();
    }

    /**
     * Shared path for local-only tips. The message is attributed to the other user as received
     * with state 0, saved through the DAO and announced with notifyNewMessage; it is never sent to
     * the server.
     */
    private static void saveLocal(Message message, User user, long createTime) {
        message.setUser(user);
        message.setSendByMe(false);
        message.setState(0);
        // A createTime of 0 or less falls back to the server clock, so the tip sorts with
        // server-stamped messages. For example, 0 becomes the device time plus the last measured
        // offset.
        message.setCreateTime(createTime > 0 ? createTime : ServerClock.getInstance().getServerTime());
        long row = MessageDao.saveMessage(message);
        if (row > 0) {
            message.setDbID(row);
        }
        MessageDao.notifyNewMessage(message, true);
    }

    /**
     * 需要随消息上传的本地文件：还没有网络地址的图片或语音
     */
    private static String localFileOf(Message message) {
        // Only image and voice messages can carry a file. A url that is already set means the file
        // was uploaded, so null is returned and send uses a plain post.
        if (message instanceof ImageMessage) {
            ImageMessage image = (ImageMessage) message;
            if (TextUtils.isEmpty(image.getUrl()) && !TextUtils.isEmpty(image.getFilePath())) {
                return image.getFilePath();
            }
        } else if (message instanceof VoiceMessage) {
            VoiceMessage voice = (VoiceMessage) message;
            if (TextUtils.isEmpty(voice.getUrl()) && !TextUtils.isEmpty(voice.getFilePath())) {
                return voice.getFilePath();
            }
        }
        return null;
    }

    private static int getCount(String name) {
        // Reads 0 when nothing is stored. The key uses the uid at call time, so the counts switch
        // with the logged-in account; with a null uid the key ends in the text null.
        return PrefsUtils.getInt2(PREFS, name + UserSession.getUid(), 0);
    }

    private static void putCount(String name, int count) {
        PrefsUtils.putInt(PREFS, name + UserSession.getUid(), count);
    }
}
