package me.jaldavan.ui.activity.msg;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.igexin.sdk.PushManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import me.jaldavan.JobTest;
import me.jaldavan.R;
import me.jaldavan.api.MatchApi;
import me.jaldavan.component.picture.ui.PictureImageGridActivity;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.data.db.MessageDao;
import me.jaldavan.host.Gallery;
import me.jaldavan.model.bean.User;
import me.jaldavan.model.bean.message.Message;
import me.jaldavan.model.bean.message.MessageListItem;
import me.jaldavan.model.bean.message.TextMessage;
import me.jaldavan.service.push.PushManager2;
import me.jaldavan.stub.server.ApiServer;
import me.jaldavan.ui.activity.other.ImageSendPreviewActivity;
import me.jaldavan.ui.activity.other.ShareReceiverActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 32-36, 62 and 64: conversations, chat, gifts, notices, sharing, push and resync. */
@Config(qualifiers = "w400dp-h1000dp")
public class MsgJobsTest extends JobTest {

    /** Two members, the other one first; the phone is left logged in as "me". */
    private User[] members(String other, String me) throws Exception {
        User b = verifiedMember(other);
        UserSession.logout();
        return new User[]{verifiedMember(me), b};
    }

    /** The other member's phone sends a text to "to". */
    private static void sendAs(String phone, User to, String text) {
        ApiServer.callAs(phone, "message/send.json", "destUid", to.getUid(), "type", "0",
                "content", "{\"text\":\"" + text + "\"}");
    }

    private static String unreadOf(String phone) {
        return ApiServer.callAs(phone, "message/getUnreadMessages.json").toJSONString();
    }

    /** Jobs 32 and 33: the conversation list with its unread count, the chat, text and emoji. */
    @Test
    public void conversationListAndChat() throws Exception {
        User a = members("13911000002", "13911000001")[0];
        sendAs("13911000002", a, "你好，周末有空吗？");
        startApp();
        String list = run("wait 1000", "tap tab_msg", "wait 1000", "screen");
        assertTrue(list, list.contains("#tv_nick \"会员0002\"") && list.contains("#tv_count \"1\"")
                && list.contains("你好，周末有空吗？"));

        String chat = run("tap layout_item", "wait 1000", "screen");
        assertTrue(phone.current() instanceof ChatActivity);
        assertTrue(chat, chat.contains("#tv_title \"会员0002\"") && chat.contains("#tv_text \"你好，周末有空吗？\""));
        String emoji = run("tap btn_expression", "screen");
        assertTrue(emoji, emoji.contains("EmoticonPanel #layout_expression") && emoji.contains("#btn_delete"));

        // The first cell of the emoji page puts its emoji after the text.
        run("type et_content 好的", "tapin viewpager 1", "tap btn_send", "wait 1000");
        String got = unreadOf("13911000002");
        assertTrue(got, got.contains("好的\uD83D\uDE00") && got.contains(a.getUid()));
        // Opening the chat read the message: no unread left for it.
        assertEquals(0, MessageDao.getMessageListItems().get(0).getUnreadCount());
    }

    /** Job 34: a free gift sent in the chat, and its giver seen by the receiver. */
    @Test
    public void gifts() throws Exception {
        User[] ab = members("13911000012", "13911000011");
        sendAs("13911000012", ab[0], "你好");
        startApp();
        run("wait 1000", "tap tab_msg", "wait 1000", "tap layout_item", "wait 1000");
        String panel = run("tap btn_gift", "wait 1000", "screen");
        assertTrue(panel, panel.contains("送TA玫瑰礼物一件"));
        run("tap btn_send_gift", "wait 1000");
        String got = unreadOf("13911000012");
        assertTrue(got, got.contains("\"type\":4") && got.contains("玫瑰"));
        // The sent gift's play button shows the gift over the chat.
        String played = run("tap btn_play", "screen");
        assertTrue(played, played.contains("#layout_foreground_gift"));
        JSONObject givers = ApiServer.callAs("13911000012", "gift/getGiftGivers.json", "giftId", "1");
        assertTrue(givers.toJSONString(), givers.toJSONString().contains(ab[0].getUid()));
    }

    /** Job 35: the system notices from the message tab. */
    @Test
    public void notices() throws Exception {
        verifiedMember("13911000021");
        startApp();
        String tab = run("wait 1000", "tap tab_msg", "wait 1000", "screen");
        String notices = run("tap layout_notice", "wait 1000", "screen");
        assertTrue(tab, tab.contains("#tv_notice_count \"3\""));
        assertTrue(phone.current() instanceof NoticeActivity);
        assertTrue(notices, notices.contains("#tv_content \"实名认证已通过。\""));
        // Read: the count is gone when the tab shows again.
        String back = run("back", "wait 500", "screen");
        assertFalse(back, back.contains("#tv_notice_count \"3\""));
    }

    /** Job 36: text and a picture shared from other apps go to a recent contact's chat. */
    @Test
    public void shareIntoChat() throws Exception {
        User a = members("13911000032", "13911000031")[0];
        sendAs("13911000032", a, "你好");
        startApp();
        String share = run("wait 1000", "tap tab_msg", "wait 1000", "share text 看看这个", "wait 500", "screen");
        assertTrue(phone.current() instanceof ShareReceiverActivity);
        assertTrue(share, share.contains("会员0032"));
        String confirm = run("tap layout_item", "screen");
        assertTrue(confirm, confirm.contains("#tv_text_title \"发送给会员0032\"") && confirm.contains("看看这个"));
        run("tap btn_confirm", "wait 1000");
        assertTrue(phone.current() instanceof ChatActivity);
        String got = unreadOf("13911000032");
        assertTrue(got, got.contains("看看这个"));

        // A picture shared from the gallery (the phone's newest photo) goes up as an image message.
        java.io.File picture = Gallery.files().stream().filter(f -> f.getName().endsWith(".jpg")).findFirst().get();
        run("share image " + picture.getPath(), "wait 500", "tap layout_item", "tap btn_confirm", "wait 3000");
        assertTrue(phone.current() instanceof ChatActivity);
        got = unreadOf("13911000032");
        assertTrue(got, got.contains("\"type\":1") && got.contains("/files/"));
    }

    /** Jobs 62 and 64: the device bound at login, a push shown in the app, missed messages pulled on reconnect. */
    @Test
    public void pushAndResync() throws Exception {
        User a = members("13911000042", "13911000041")[0];
        startApp();
        run("wait 2000"); // Main is up and has fetched what was unread
        Context c = RuntimeEnvironment.getApplication();
        String cid = c.getSharedPreferences("getui_stand_in", 0).getString("cid", null);
        assertEquals(1, logCount("\"pushId\":\"" + cid + "\",\"uid\":\"" + a.getUid() + "\",\"kind\":\"device\""));

        sendAs("13911000042", a, "在吗？");
        assertEquals(1, ApiServer.pushesTo(cid).size());
        // The phone's push service hands it to the app, which handles it off the main thread and
        // stores the message it carries (only the push can have brought it: the message tab, which
        // fetches, was never opened).
        List<MessageListItem> items = MessageDao.getMessageListItems();
        for (int i = 0; i < 50 && items.isEmpty(); i++) {
            run("wait 100");
            items = MessageDao.getMessageListItems();
        }
        assertEquals(1, items.size());
        assertEquals("在吗？", items.get(0).getContent());
        // A heart is pushed too (type 3), and shows its toast.
        ApiServer.callAs("13911000042", "user/addHeart.json", "destUid", a.getUid());
        String toast = run("wait 1000", "screen");
        assertTrue(toast, toast.contains("\"会员0042 对你心动了\""));

        // Missed while offline (the push service's connection gone): pulled when the network
        // comes back, and push starts again.
        PushManager.getInstance().stopService(c);
        sendAs("13911000042", a, "网络好了吗？");
        run("wait 500");
        assertEquals("在吗？", MessageDao.getMessageListItems().get(0).getContent());
        String list = run("network wifi", "wait 1000", "tap tab_msg", "wait 500", "screen");
        assertTrue(list, list.contains("网络好了吗？"));
        assertTrue(PushManager2.getInstance().isStarted());
        // When that pull fails (the server out of reach), push starts again all the same.
        String api = System.getProperty("jaldavan.api.base");
        System.setProperty("jaldavan.api.base", "http://127.0.0.1:1/");
        run("network wifi", "wait 1000");
        System.setProperty("jaldavan.api.base", api);
        assertTrue(PushManager2.getInstance().isStarted());
    }

    /** The rules the chat rests on: what the server refuses, and which incoming messages the app keeps. */
    @Test
    public void messageRules() throws Exception {
        User a = members("13911000052", "13911000051")[0];
        String to = a.getUid();
        String[][] refused = {
                {"10002", "message/send.json", "destUid", to, "type", "0", "content", "{\"text\":\" \"}"},
                {"10001", "message/send.json", "destUid", to, "type", "1", "content", "{}"},
                {"60001", "message/sendGift.json", "destUid", to, "giftId", "2", "buyId", "-1"},
                {"60001", "message/sendGift.json", "destUid", to, "giftId", "1", "buyId", "99"}};
        for (String[] r : refused) {
            try {
                ApiServer.callAs("13911000052", r[1], java.util.Arrays.copyOfRange(r, 2, r.length));
                throw new AssertionError("accepted " + String.join(" ", r));
            } catch (IllegalStateException e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith(r[0]));
            }
        }
        // A message from a person is kept; one from a match uid with no match running is dropped.
        TextMessage fromPerson = Message.getInstance(Message.MESSAGE_TYPE_TEXT);
        fromPerson.setUser(new User("U1"));
        TextMessage fromMatch = Message.getInstance(Message.MESSAGE_TYPE_TEXT);
        fromMatch.setUser(new User("MC_U1"));
        assertFalse(MatchApi.isMatchMessage(fromPerson));
        assertTrue(MatchApi.isMatchMessage(fromMatch));
    }

    /** Job 33: a picture from the album, one from the camera and a voice message, each reaching the other member. */
    @Test
    public void mediaMessages() throws Exception {
        User a = members("13700013002", "13700013001")[0];
        sendAs("13700013002", a, "发张照片看看");
        startApp();
        run("wait 1000", "tap tab_msg", "wait 1000", "tap layout_item", "wait 1000");

        // A picture from the phone's gallery.
        String grid = run("tap btn_seletephoto", "wait 1500", "screen");
        assertTrue(grid, phone.current() instanceof PictureImageGridActivity);
        phone.current().findViewById(R.id.ll_check).performClick();
        String chat = run("tap id_ll_ok", "wait 3000", "screen");
        assertTrue(chat, phone.current() instanceof ChatActivity);
        String got = unreadOf("13700013002");
        assertTrue(got, got.contains("\"type\":1") && got.contains("/files/"));

        // A picture from the phone's camera app, seen once more before it goes.
        String preview = run("tap btn_takephoto", "wait 3000", "screen");
        assertTrue(preview, phone.current() instanceof ImageSendPreviewActivity);
        run("tap send", "wait 3000");
        assertTrue(phone.current() instanceof ChatActivity);
        got = unreadOf("13700013002");
        assertTrue(got, got.contains("\"type\":1") && got.contains("/files/"));

        // A voice message: hold to talk, let go to send.
        String talking = run("tap btn_voice", "hold btn_record 2500");
        assertTrue(talking, talking.contains("#tv_record_time \"0:02\""));
        String sent = run("wait 3000", "screen");
        assertTrue(sent, sent.contains("#tv_voice \"2\"\""));
        got = unreadOf("13700013002");
        assertTrue(got, got.contains("\"type\":2") && got.contains(".amr"));

        // Slid off the button before letting go: nothing is sent.
        String cancel = run("hold btn_record 1500 off", "wait 2000");
        assertTrue(cancel, cancel.contains("#btn_record \"松开手指，取消发送\"") && cancel.contains("#tv_record_time \"0:01\""));
        assertEquals("{\"messages\":[]}", unreadOf("13700013002"));
    }
}
