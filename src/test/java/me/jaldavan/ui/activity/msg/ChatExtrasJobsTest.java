package me.jaldavan.ui.activity.msg;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import me.jaldavan.JobTest;
import me.jaldavan.R;
import me.jaldavan.api.SearchApi;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.model.bean.User;
import me.jaldavan.model.bean.third.biaioqing.ThirdGifBean;
import me.jaldavan.stub.server.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 33 (a GIF searched and sent in the chat), job 34 (buying a gift) and job 62 (no push after logout). */
@Config(qualifiers = "w400dp-h1000dp")
public class ChatExtrasJobsTest extends JobTest {

    /** Two members, the other one first; the phone is left logged in as "me", in the chat with the other. */
    private User[] inChat(String other, String me) throws Exception {
        User b = verifiedMember(other);
        UserSession.logout();
        User a = verifiedMember(me);
        ApiServer.callAs(other, "message/send.json", "destUid", a.getUid(), "type", "0",
                "content", "{\"text\":\"你好\"}");
        startApp();
        run("wait 1000", "tap tab_msg", "wait 1000", "tap layout_item", "wait 1000");
        assertTrue(phone.current() instanceof ChatActivity);
        return new User[]{a, b};
    }

    private static String unreadOf(String phone) {
        return ApiServer.callAs(phone, "message/getUnreadMessages.json").toJSONString();
    }

    private RecyclerView list(int parent) {
        return phone.current().findViewById(parent).findViewById(R.id.recycler_view);
    }

    private static List<ThirdGifBean> searchGifs(int page, int limit, String q) throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        return call(new SearchApi(c).searchGiphy(page, limit, q)).getParcelableList("list");
    }

    /** Job 33: the hot GIFs, a search for "猫", a found GIF sent and received by the other member. */
    @Test
    public void gifSearchedAndSent() throws Exception {
        inChat("13700014002", "13700014001");
        run("tap btn_search_gif", "wait 1500");
        assertTrue(phone.current() instanceof HotGifActivity);
        assertEquals(6, list(android.R.id.content).getAdapter().getItemCount() - 1);

        run("tap et_keyword", "wait 500");
        assertTrue(phone.current() instanceof GifSearchActivity);
        run("type et_keyword 猫", "tap btn_search", "wait 1500");
        assertEquals(2, list(android.R.id.content).getAdapter().getItemCount() - 1);
        String preview = run("tapin recycler_view 2", "wait 300", "screen");
        assertTrue(preview, preview.contains("#btn_confirm"));
        run("tap btn_confirm", "wait 2000");
        assertTrue(phone.current() instanceof ChatActivity);
        String sent = searchGifs(1, 100, "猫").get(1).getMain();
        String got = unreadOf("13700014002");
        assertTrue(got, got.contains("\"type\":1") && got.contains(sent));

        // The search's rules: matches paged by offset, none for what no GIF is tagged with.
        assertEquals(sent, searchGifs(2, 1, "猫").get(0).getMain());
        assertNull(searchGifs(3, 1, "猫"));
        assertNull(searchGifs(1, 100, "火箭"));
    }

    /** Job 34: the gift grid, a VIP gift refused to a non-member, a paid gift's order left unpaid, a free gift sent. */
    @Test
    public void giftBoughtStaysUnpaid() throws Exception {
        inChat("13700014012", "13700014011");
        String panel = run("tap btn_gift", "wait 1000", "screen");
        assertTrue(panel, panel.contains("#tv_gift_name \"巧克力\"") && panel.contains("#tv_gift_name \"跑车\""));
        assertEquals(4, list(R.id.layout_gift).getChildCount());

        String vip = run("taptext 钻戒", "tap btn_send_gift", "wait 500", "screen");
        assertTrue(vip, vip.contains("即可赠送礼物"));
        run("back", "wait 300");

        long orders = logCount("新订单（未支付）");
        long chocolate = logCount("weixin 巧克力");
        String pay = run("taptext 巧克力", "wait 300", "tap btn_send_gift", "wait 500", "screen");
        assertTrue(pay, pay.contains("送TA巧克力礼物一件") && pay.contains("确认支付"));
        String after = run("tap btn_confirm", "wait 500", "screen");
        assertTrue(after, after.contains("请先安装微信"));
        assertEquals(orders + 1, logCount("新订单（未支付）"));
        assertEquals(chocolate + 1, logCount("weixin 巧克力"));
        // Nothing was granted and nothing reached the other member.
        assertEquals("[]", ApiServer.callAs("13700014011", "gift/getUsableGifts.json").getString("usableGifts"));
        assertFalse(unreadOf("13700014012").contains("\"type\":4"));
        // A free gift goes out and the message list shows it sent.
        run("tap layout_item", "wait 1000", "tap btn_gift", "wait 1000");
        list(R.id.layout_gift).getChildAt(0).performClick();
        String sent = run("wait 300", "tap btn_send_gift", "wait 1500", "back", "wait 300", "screen");
        assertTrue(sent, sent.contains("#tv_summary \"[礼物]\""));
    }

    /** Job 62: the device's push id is unbound at logout; the other member's message pushes no more. */
    @Test
    public void noPushAfterLogout() throws Exception {
        // A fresh process: the push SDK (one instance for all tests) has not started yet.
        com.igexin.sdk.PushManager.getInstance().stopService(RuntimeEnvironment.getApplication());
        verifiedMember("13700014021");
        UserSession.logout();
        verifiedMember("13700014022");
        startApp();
        run("wait 2000");
        String me = UserSession.getUid();
        Context c = RuntimeEnvironment.getApplication();
        String cid = c.getSharedPreferences("getui_stand_in", 0).getString("cid", null);
        assertEquals(1, logCount("\"pushId\":\"" + cid + "\",\"uid\":\"" + me + "\",\"kind\":\"device\""));
        ApiServer.callAs("13700014021", "message/send.json", "destUid", me, "type", "0",
                "content", "{\"text\":\"在吗？\"}");
        assertEquals(1, ApiServer.pushesTo(cid).size());

        run("tap tab_m", "wait 1500", "tap btn_settings", "wait 1500", "tap item_logoff", "wait 500",
                "tap btn_confirm", "wait 2000");
        assertFalse(UserSession.isLoggedIn());
        ApiServer.callAs("13700014021", "message/send.json", "destUid", me, "type", "0",
                "content", "{\"text\":\"人呢？\"}");
        assertEquals(1, ApiServer.pushesTo(cid).size());
        assertTrue(unreadOf("13700014022").contains("人呢？"));
    }
}
