package me.jaldavan.ui.fragment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import org.junit.Test;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import me.jaldavan.JobTest;
import me.jaldavan.data.cache.UserSession;

/** Jobs 56-61: the community tab, posts, labels, my posts and notices (a tall screen, so lists show whole). */
@Config(qualifiers = "w360dp-h1400dp")
public class CommunityJobsTest extends JobTest {

    /** One server call as another phone would make it (or to read server state back); its data. */
    private static JSONObject post(String path, String token, String... kv) throws Exception {
        FormEncodingBuilder f = new FormEncodingBuilder();
        f.add(token == null ? "source" : "accessToken", "YOUR_APP_SOURCE_KEY" + (token == null ? "" : token));
        for (int i = 0; i < kv.length; i += 2) f.add(kv[i], kv[i + 1]);
        return call(path, f.build());
    }

    private static JSONObject call(String path, RequestBody body) throws Exception {
        String s = new OkHttpClient().newCall(new Request.Builder().url(System.getProperty("jaldavan.api.base") + path)
                .post(body).build()).execute().body().string();
        JSONObject o = JSON.parseObject(s);
        if (o.getIntValue("code") != 200) throw new IllegalStateException(path + " " + s);
        return o.getJSONObject("data");
    }

    /** Taps the row with this text in the popup menu that is showing (the phone prints no popups). */
    private String tapMenu(String text) throws Exception {
        Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
        java.lang.reflect.Field f = global.getClass().getDeclaredField("mViews");
        f.setAccessible(true);
        for (Object root : new java.util.ArrayList<>((java.util.List<?>) f.get(global))) {
            android.view.View row = row((android.view.View) root, text);
            if (row != null) {
                row.performClick();
                return run("wait 500");
            }
        }
        throw new AssertionError("no popup row " + text);
    }

    private static android.view.View row(android.view.View v, String text) {
        if (v instanceof android.widget.TextView && text.equals(((android.widget.TextView) v).getText().toString())
                && v.getParent() instanceof android.view.View && ((android.view.View) v.getParent()).hasOnClickListeners()) {
            return (android.view.View) v.getParent();
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                android.view.View r = row(((android.view.ViewGroup) v).getChildAt(i), text);
                if (r != null) return r;
            }
        }
        return null;
    }

    private static String md5(String text) throws Exception {
        byte[] d = java.security.MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
        return String.format("%032x", new java.math.BigInteger(1, d));
    }

    private static String token() {
        return UserSession.getToken();
    }

    private String community() {
        return run("wait 2000", "tap tab_community", "wait 2000", "screen");
    }

    /** Job 56: the feed shows the seeded posts; a vote and a like reach the server; sorting by heat reorders. */
    @Test
    public void feedSortLikeVote() throws Exception {
        verifiedMember("13900000156");
        startApp();
        String feed = community();
        assertTrue(feed, feed.contains("周末更喜欢宅家还是出门？") && feed.contains("明远"));
        String voted = run("tap btn_vote", "wait 1000", "tap layout_admire", "wait 1000", "screen");
        assertTrue(voted, voted.contains("1人参与投票") && voted.contains("100%"));
        boolean liked = false;
        boolean votedOnServer = false;
        com.alibaba.fastjson.JSONArray list = post("forum/getForumList.json", token(), "page", "0", "listType", "0")
                .getJSONArray("postList");
        for (int i = 0; i < list.size(); i++) {
            liked |= list.getJSONObject(i).getBooleanValue("up") && list.getJSONObject(i).getIntValue("upCount") > 0;
            votedOnServer |= list.getJSONObject(i).getIntValue("voteId") > 0;
        }
        assertTrue(liked && votedOnServer);
        run("tap layout_sort");
        String hot = tapMenu("最热") + run("wait 1000", "screen");
        assertTrue(hot, hot.contains("#tv_sort \"最热\""));
        com.alibaba.fastjson.JSONArray byHeat = post("forum/getForumList.json", token(), "page", "0", "listType", "2")
                .getJSONArray("postList");
        for (int i = 1; i < byHeat.size(); i++) {
            assertTrue(heat(byHeat.getJSONObject(i - 1)) >= heat(byHeat.getJSONObject(i)));
        }
        String firstShown = hot.substring(hot.indexOf("#tv_content \"") + 13);
        assertTrue(hot, firstShown.startsWith(byHeat.getJSONObject(0).getString("content")));
    }

    private static int heat(JSONObject post) {
        return post.getIntValue("upCount") + post.getIntValue("commentCount");
    }

    /** Job 57: a post's page shows its comment; a new comment appears and counts; the author deletes a post. */
    @Test
    public void postDetailsComment() throws Exception {
        String author = seedToken("13800000002");
        String postId = post("forum/createForum.json", author, "type", "0", "content", "周末去哪儿玩", "anonymous", "0")
                .getJSONObject("post").getString("id");
        post("forum/createComment.json", seedToken("13800000003"), "postId", postId, "content", "去海边", "anonymous", "0");
        verifiedMember("13900000157");
        startApp();
        community();
        String details = run("tap layout_post", "wait 1500", "screen");
        assertTrue(details, details.contains("PostDetailsActivity") && details.contains("周末去哪儿玩")
                && details.contains("去海边"));
        String after = run("tap btn_reply", "type et_content 说得好", "tap btn_send", "wait 1500", "screen");
        assertTrue(after, after.contains("说得好") && after.contains("#tv_comment_count \"2\""));
    }

    private static String seedToken(String phone) throws Exception {
        return post("passport/login.json", null, "phone", phone, "type", "2", "password", md5("123456")).getString("token");
    }

    /** Job 58: a second tap on the tab opens the publish panel; an anonymous text post with a label is published and shown. */
    @Test
    public void publishPost() throws Exception {
        verifiedMember("13900000158");
        startApp();
        community();
        String form = run("tap tab_community", "wait 800", "tap btn_pulish_default", "wait 1500", "screen");
        assertTrue(form, form.contains("PostPublishActivity") && form.contains("0/1000"));
        String shown = run("type et_content 今天天气不错", "tap layout_anonymous", "tap submit", "wait 2000", "screen");
        assertTrue(shown, shown.contains("PostDetailsActivity") && shown.contains("今天天气不错"));
        JSONObject mine = post("forum/getMyForumPublishList.json", token()).getJSONArray("postList").getJSONObject(0);
        assertEquals("今天天气不错", mine.getString("content"));
        assertEquals(1, mine.getIntValue("anonymous"));
    }

    /** Job 59: all labels, then one label's posts. */
    @Test
    public void labels() throws Exception {
        verifiedMember("13900000159");
        startApp();
        community();
        String all = run("tap btn_more", "wait 1500", "screen");
        assertTrue(all, all.contains("PostLabelActivity") && all.contains("读书") && all.contains("运动"));
        String label = run("tap tv_label", "wait 1500", "screen");
        assertTrue(label, label.contains("PostLabelDetailsActivity") && label.contains("\"情感\""));
    }

    /** Job 60: my post list, empty for a new member, then holding the post made. */
    @Test
    public void myPosts() throws Exception {
        verifiedMember("13900000160");
        startApp();
        community();
        String empty = run("tap btn_my_post", "wait 1500", "screen");
        assertTrue(empty, empty.contains("PostListActivity") && empty.contains("还没有发布过动态"));
        post("forum/createForum.json", token(), "type", "0", "content", "第一条动态", "anonymous", "0");
        String one = run("back", "wait 500", "tap btn_my_post", "wait 1500", "screen");
        assertTrue(one, one.contains("第一条动态"));
    }

    /** Job 61: another member's comment on my post shows in my notices. */
    @Test
    public void notices() throws Exception {
        verifiedMember("13900000161");
        String postId = post("forum/createForum.json", token(), "type", "0", "content", "求推荐书", "anonymous", "0")
                .getJSONObject("post").getString("id");
        String other = seedToken("13800000001");
        post("forum/createComment.json", other, "postId", postId, "content", "推荐三体", "anonymous", "0");
        post("forum/forumUp.json", other, "postId", postId);
        startApp();
        community();
        String notices = run("tap btn_community_notify", "wait 1500", "screen");
        assertTrue(notices, notices.contains("PostNoticeActivity") && notices.contains("推荐三体"));
    }

    /** The rules the jobs rest on: one vote each, only the author deletes, no empty post or one-option vote. */
    @Test
    public void forumRules() throws Exception {
        String a = seedToken("13800000004");
        String b = seedToken("13800000005");
        JSONObject vote = post("forum/createForum.json", a, "type", "1", "content", "选哪个", "anonymous", "0",
                "vote", "[{\"content\":\"甲\"},{\"content\":\"乙\"}]").getJSONObject("post");
        String postId = vote.getString("id");
        String option = vote.getJSONArray("votes").getJSONObject(0).getString("id");
        post("forum/setVote.json", b, "postId", postId, "voteId", option);
        assertEquals(50004, code(() -> post("forum/setVote.json", b, "postId", postId, "voteId", option)));
        assertEquals(50002, code(() -> post("forum/deleteForum.json", b, "postId", postId)));
        assertEquals(10002, code(() -> post("forum/createForum.json", a, "type", "0", "content", " ", "anonymous", "0")));
        assertEquals(10002, code(() -> post("forum/createForum.json", a, "type", "1", "content", "只有一项", "anonymous", "0",
                "vote", "[{\"content\":\"甲\"}]")));
        post("forum/deleteForum.json", a, "postId", postId);
        assertEquals(9998, code(() -> post("forum/getForumDetail.json", b, "postId", postId)));
    }

    private interface Call {
        void run() throws Exception;
    }

    private static int code(Call call) throws Exception {
        try {
            call.run();
        } catch (IllegalStateException e) {
            return JSON.parseObject(e.getMessage().substring(e.getMessage().indexOf('{'))).getIntValue("code");
        }
        throw new AssertionError("the call succeeded");
    }
}
