/*
 * Runs the community tab's jobs on a tall screen by default, or on a 320 by 470 screen where a
 * test overrides `@Config`. Each job mixes scripted app use with direct server calls. `post` and
 * `call` send form posts through OkHttp to the base URL in the system property jaldavan.api.base,
 * acting as any member by token. `seedToken` logs in seeded members with the MD5 of their
 * password. `call` throws IllegalStateException for any code other than 200, and `code()` turns
 * that back into the server's error code, so rule tests can assert refusals. The jobs seed posts
 * and comments on the server, start the app, check the screens, then read server state back.
 */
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
        // With no token the field is "source" and holds only the prefix. With a token the field is
        // "accessToken" and holds the prefix followed by the token.
        f.add(token == null ? "source" : "accessToken", "YOUR_APP_SOURCE_KEY" + (token == null ? "" : token));
        // `kv` must have an even length, names at even indexes and values after them; an odd
        // length throws at kv[i + 1].
        for (int i = 0; i < kv.length; i += 2) f.add(kv[i], kv[i + 1]);
        return call(path, f.build());
    }

    private static JSONObject call(String path, RequestBody body) throws Exception {
        // A new client is made for each call. The path is appended to the base URL as it stands.
        String s = new OkHttpClient().newCall(new Request.Builder().url(System.getProperty("jaldavan.api.base") + path)
                .post(body).build()).execute().body().string();
        JSONObject o = JSON.parseObject(s);
        // The message starts with the path, then the raw body, so `code()` can find the JSON at
        // the first '{'.
        if (o.getIntValue("code") != 200) throw new IllegalStateException(path + " " + s);
        return o.getJSONObject("data");
    }

    private static String md5(String text) throws Exception {
        // The digest is taken over UTF-8 bytes. `BigInteger` with signum 1 reads it as positive,
        // and %032x pads it to 32 hex digits, so a digest starting 0x0f prints "0f", not "f".
        byte[] d = java.security.MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
        return String.format("%032x", new java.math.BigInteger(1, d));
    }

    private static String token() {
        // This is the token of the member logged in to the app, the one `verifiedMember` or
        // `registeredMember` left there.
        return UserSession.getToken();
    }

    /** The community tab (Main may open on it, the tab kept from the last test: a second tap would open the publish panel). */
    private String community() {
        // The tab is tapped only when btn_my_post is missing from the dump.
        if (!run("wait 2000", "screen").contains("#btn_my_post")) {
            run("tap tab_community");
        }
        return run("wait 2000", "screen");
    }

    /** Job 56: the feed shows the seeded posts; a vote and a like reach the server; sorting by heat reorders. */
    @Test
    public void feedSortLikeVote() throws Exception {
        verifiedMember("13900000156");
        startApp();
        String feed = community();
        assertTrue(feed, feed.contains("周末更喜欢宅家还是出门？") && feed.contains("明远"));
        // One vote and one like are given. With a single voter, the chosen option shows 100%.
        String voted = run("tap btn_vote", "wait 1000", "tap layout_admire", "wait 1000", "screen");
        assertTrue(voted, voted.contains("1人参与投票") && voted.contains("100%"));
        boolean liked = false;
        boolean votedOnServer = false;
        // Page 0 with listType 0 is read as the app's member. The loop ORs over every post, so any
        // one liked post and any one voted post are enough.
        com.alibaba.fastjson.JSONArray list = post("forum/getForumList.json", token(), "page", "0", "listType", "0")
                .getJSONArray("postList");
        for (int i = 0; i < list.size(); i++) {
            liked |= list.getJSONObject(i).getBooleanValue("up") && list.getJSONObject(i).getIntValue("upCount") > 0;
            votedOnServer |= list.getJSONObject(i).getIntValue("voteId") > 0;
        }
        assertTrue(liked && votedOnServer);
        // The sort popup must list both options in this order. "back" must close it and leave the
        // sort row in place.
        String menu = run("tap layout_sort", "screen");
        assertTrue(menu, menu.matches("(?s).*\\[popup\\].*\"最新回复\".*\"最热\".*"));
        String closed = run("back", "wait 300", "screen");
        assertTrue(closed, !closed.contains("[popup]") && closed.contains("#layout_sort"));
        String hot = run("tap layout_sort", "taptext 最热", "wait 1000", "screen");
        assertTrue(hot, !hot.contains("[popup]"));
        assertTrue(hot, hot.contains("#tv_sort \"最热\""));
        // The listType 2 list must not increase in heat from one post to the next; for example, 3
        // likes and 2 comments (5) may come before 4.
        com.alibaba.fastjson.JSONArray byHeat = post("forum/getForumList.json", token(), "page", "0", "listType", "2")
                .getJSONArray("postList");
        for (int i = 1; i < byHeat.size(); i++) {
            assertTrue(heat(byHeat.getJSONObject(i - 1)) >= heat(byHeat.getJSONObject(i)));
        }
        // 13 is the length of `#tv_content "`. The text after the first content quote must start
        // with the server's top post by heat.
        String firstShown = hot.substring(hot.indexOf("#tv_content \"") + 13);
        assertTrue(hot, firstShown.startsWith(byHeat.getJSONObject(0).getString("content")));
        // A reply brings the vote post to the top by newest reply; the posts after it show too, as the server lists them.
        String votePost = null;
        // Every post with a vote overwrites `votePost`, so the last one in the list is chosen.
        for (int i = 0; i < list.size(); i++) {
            if (list.getJSONObject(i).getIntValue("voteId") > 0) votePost = list.getJSONObject(i).getString("id");
        }
        // A seeded member's comment gives that post the newest reply.
        post("forum/createComment.json", seedToken("13800000001"), "postId", votePost, "content", "出门走走", "anonymous", "0");
        String replied = run("tap layout_sort", "taptext 最新回复", "wait 1000", "screen");
        com.alibaba.fastjson.JSONArray byReply = post("forum/getForumList.json", token(), "page", "0", "listType", "1")
                .getJSONArray("postList");
        // listType 1 must put the replied post first.
        assertEquals(votePost, byReply.getJSONObject(0).getString("id"));
        // The limit -1 keeps trailing empty pieces, so occurrences equal pieces minus one; two
        // rows give three pieces.
        int rows = replied.split("#layout_post", -1).length - 1;
        assertTrue(replied, rows > 1);
        // Each shown row's content must appear in the dump as one of the server's first rows. Only
        // presence is checked here; order is not.
        for (int i = 0; i < rows; i++) {
            assertTrue(replied, replied.contains("#tv_content \"" + byReply.getJSONObject(i).getString("content") + "\""));
        }
    }

    private static int heat(JSONObject post) {
        // Heat is likes plus comments, as the sort check above uses it.
        return post.getIntValue("upCount") + post.getIntValue("commentCount");
    }

    /** The touched controls in that screen, none without a size (the phone refuses those). */
    private static void sized(String screen, String ids) {
        // [^\n]* keeps each match within one line, and \b stops one id from matching a longer one.
        // `ids` is a regex alternation such as "a|b".
        assertTrue(screen, !screen.matches("(?s).*#(" + ids + ")\\b[^\n]*\\[no size\\].*"));
    }

    /**
     * Jobs 56 and 57 on the Start's screen: a vote in the feed; the post's page shows its comment; a new comment
     * appears and counts.
     */
    @Test
    @Config(qualifiers = "w320dp-h470dp")
    public void postDetailsComment() throws Exception {
        // The author posts a two-option vote, and a second seeded member comments, so the details
        // page has a comment to show.
        String author = seedToken("13800000002");
        String postId = post("forum/createForum.json", author, "type", "1", "content", "周末去哪儿玩", "anonymous", "0",
                "vote", "[{\"content\":\"海边\"},{\"content\":\"山里\"}]").getJSONObject("post").getString("id");
        post("forum/createComment.json", seedToken("13800000003"), "postId", postId, "content", "去海边", "anonymous", "0");
        verifiedMember("13900000157");
        startApp();
        String feed = community();
        sized(feed, "tv_content|tv_vote_count|vl_vote|btn_vote|tv_title");
        // The :1 suffix picks one of several btn_vote views on the screen.
        String voted = run("tap btn_vote:1", "wait 1000", "screen");
        assertTrue(voted, voted.contains("1人参与投票"));
        sized(voted, "tv_vote_count|vl_vote|tv_title|tv_percent|iv_tick");
        // Two pieces means one #iv_tick, since split drops trailing empty pieces and text follows
        // the tick.
        assertEquals(voted, 2, voted.split("#iv_tick").length);
        // The vote must be recorded on the server, not only shown.
        assertTrue(post("forum/getForumDetail.json", token(), "postId", postId).getJSONObject("postDetail").getIntValue("voteId") > 0);
        // the author's avatar, and a commenter's, open their cards with age, height, sign and city
        String card = run("tap iv_photo", "wait 800", "screen", "back");
        assertTrue(card, card.matches("(?s).*#tv_age \"[1-9].*") && card.contains("#tv_height \"168cm\"") && card.contains("处女座"));
        // once her page has cached her big picture, the card keeps every row in sight
        card = run("tap iv_photo", "wait 800", "tap btn_other_center", "wait 1500", "back", "tap iv_photo", "wait 800", "back",
                "tap iv_photo", "wait 800", "screen", "back");
        assertTrue(card, card.contains("#tv_nick \"安然\""));
        sized(card, "btn_other_center|iv_head|tv_age|tv_constellation|tv_district|tv_height|tv_nick");
        // Scrolling to the end brings the seeded comment into view.
        String details = run("tap layout_post", "wait 1500", "scroll recycler_view end", "screen");
        assertTrue(details, details.contains("PostDetailsActivity") && details.contains("去海边"));
        // The second iv_photo is the commenter's avatar.
        card = run("tap iv_photo:2", "wait 800", "screen", "back");
        assertTrue(card, card.matches("(?s).*#tv_age \"[1-9].*") && card.contains("#tv_height \"160cm\"") && card.contains("射手座"));
        String typed = run("tap btn_reply", "type et_content 说得好", "screen");
        sized(typed, "btn_reply|et_content|btn_send|layout_bottom");
        // Scrolling up returns to the head, where the count must reach 2: the seeded comment plus
        // the new one.
        String after = run("tap btn_send", "wait 1500", "scroll recycler_view up", "screen");
        assertTrue(after, after.contains("#tv_comment_count \"2\""));
        assertTrue(post("forum/getCommentList.json", author, "postId", postId).toJSONString().contains("说得好"));
    }

    private static String seedToken(String phone) throws Exception {
        // Seeded members log in with type 2 and an MD5 password. Only the token is kept.
        return post("passport/login.json", null, "phone", phone, "type", "2", "password", md5("123456")).getString("token");
    }

    /** Job 58: a second tap on the tab opens the publish panel; an anonymous text post with a label is published and shown. */
    @Test
    public void publishPost() throws Exception {
        verifiedMember("13900000158");
        startApp();
        community();
        // The community tab is already open, so this tap is the second one, which opens the
        // publish panel. The counter starts at 0/1000.
        String form = run("tap tab_community", "wait 800", "tap btn_pulish_default", "wait 1500", "screen");
        assertTrue(form, form.contains("PostPublishActivity") && form.contains("0/1000"));
        // layout_anonymous is tapped before submit, so the server must store anonymous as 1.
        String shown = run("type et_content 今天天气不错", "tap layout_anonymous", "tap submit", "wait 2000", "screen");
        assertTrue(shown, shown.contains("PostDetailsActivity") && shown.contains("今天天气不错"));
        // The first post in the member's list is taken as the one just made.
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
        String label = run("tap tv_label 旅行", "wait 1500", "screen");
        // The label page must hold its own post and not the vote post from the feed.
        assertTrue(label, label.contains("PostLabelDetailsActivity") && label.contains("\"旅行\"")
                && label.contains("周末去爬山了") && !label.contains("周末更喜欢宅家还是出门？"));
    }

    /** Job 60 on the Start's screen: my post list, empty for a new member, then holding the vote post made, which takes a vote. */
    @Test
    @Config(qualifiers = "w320dp-h470dp")
    public void myPosts() throws Exception {
        verifiedMember("13900000160");
        startApp();
        community();
        String empty = run("tap btn_my_post", "wait 1500", "screen");
        // A new member's list must show the empty text.
        assertTrue(empty, empty.contains("PostListActivity") && empty.contains("还没有发布过动态"));
        // The post is made through the server with the app's own token, and retry_view reloads the
        // list to show it.
        post("forum/createForum.json", token(), "type", "1", "content", "第一条动态", "anonymous", "0",
                "vote", "[{\"content\":\"海边\"},{\"content\":\"山里\"}]");
        String one = run("tap retry_view", "wait 1500", "screen");
        assertTrue(one, one.contains("第一条动态"));
        sized(one, "tv_content|tv_nick|tv_vote_count|vl_vote|btn_vote|tv_title");
        String voted = run("tap btn_vote:1", "wait 1000", "screen");
        assertTrue(voted, voted.contains("1人参与投票"));
    }

    /** Job 61 on the Start's screen: another member's comment on my post lights the tab's badge and shows in my notices; I reply from there. */
    @Test
    @Config(qualifiers = "w320dp-h470dp")
    public void notices() throws Exception {
        // A fresh process: the push SDK (one instance for all tests) binds this member's device when the app starts.
        com.igexin.sdk.PushManager.getInstance().stopService(org.robolectric.RuntimeEnvironment.getApplication());
        verifiedMember("13900000161");
        // The post exists before the app starts, so the feed shows it with no notice badge.
        String postId = post("forum/createForum.json", token(), "type", "0", "content", "求推荐书", "anonymous", "0")
                .getJSONObject("post").getString("id");
        startApp();
        String feed = community();
        assertTrue(feed, feed.contains("求推荐书") && !feed.contains("#tv_community_notify_count"));
        sized(feed, "tv_content|tv_nick|layout_admire|btn_more|tv_comment_count");
        String other = seedToken("13800000001");
        // Another member's comment must raise the badge to 1 within the wait, with no tap in
        // between.
        post("forum/createComment.json", other, "postId", postId, "content", "推荐三体", "anonymous", "0");
        String badge = run("wait 2000", "screen");
        assertTrue(badge, badge.contains("#tv_community_notify_count \"1\""));
        // A like is added too, so the notice page has something on its likes tab as well.
        post("forum/forumUp.json", other, "postId", postId);
        String notices = run("tap btn_community_notify", "wait 1500", "screen");
        assertTrue(notices, notices.contains("PostNoticeActivity") && notices.contains("推荐三体"));
        assertTrue(notices, notices.contains("#tab_comment \"评论\"") && notices.contains("#tab_admire \"点赞\""));
        // The member's own comment menu offers a reply, which is typed into et_content.
        String typed = run("tap tv_comment 推荐三体", "wait 500", "tap tv_text 回复", "wait 500", "type et_content 谢谢推荐", "screen");
        sized(typed, "et_content|btn_send|layout_bottom");
        run("tap btn_send", "wait 1500");
        // The reply must be stored on the server as part of the post's comments.
        assertTrue(post("forum/getCommentList.json", other, "postId", postId).toJSONString().contains("谢谢推荐"));
    }

    /** Another member, made through the app's api classes; the app is left logged out. Its token. */
    private String otherMember(String phone) throws Exception {
        registeredMember(phone);
        // The token is read before logout, while the session still holds this member.
        String t = token();
        UserSession.logout();
        return t;
    }

    /** Job 57 from the post's menus: like the post and another's comment, reply to it, delete my reply, then my post. */
    @Test
    public void postDetailsMenus() throws Exception {
        // The other member is made and logged out first, so `verifiedMember` leaves the app on
        // 13700017001.
        String other = otherMember("13700017002");
        verifiedMember("13700017001");
        String postId = post("forum/createForum.json", token(), "type", "0", "content", "家附近有好吃的吗", "anonymous", "0")
                .getJSONObject("post").getString("id");
        post("forum/createComment.json", other, "postId", postId, "content", "楼下的面馆", "anonymous", "0");
        startApp();
        community();
        run("tap tv_content 家附近有好吃的吗", "wait 1500");
        String menu = run("tap tv_content 楼下的面馆", "wait 500", "screen");
        assertTrue(menu, menu.contains("\"回复\"") && menu.contains("\"举报\""));
        // The reply goes through the comment's menu and raises the count to 2.
        String replied = run("tap tv_text 回复", "wait 500", "type et_content 哪一家", "tap btn_send", "wait 1500", "screen");
        assertTrue(replied, replied.contains("哪一家") && replied.contains("#tv_comment_count \"2\""));
        // the post's like (its head) and the first comment's, each a "赞" with a size on the screen
        String liked = run("tap layout_admire", "tap layout_admire:2", "wait 800", "screen");
        assertTrue(liked, liked.contains("#layout_admire \"赞\"") && !liked.matches("(?s).*#layout_admire[^\n]*\\[no size\\].*"));
        // Exactly one like must reach the server for the post and one for the comment.
        assertEquals(1, post("forum/getForumDetail.json", other, "postId", postId).getJSONObject("postDetail").getIntValue("upCount"));
        JSONObject seen = post("forum/getCommentList.json", other, "postId", postId).getJSONObject("post")
                .getJSONArray("comments").getJSONObject(0);
        assertEquals(1, seen.getIntValue("upCount"));
        // The reply is stored as the first child of that comment, and the comment's author gets a
        // notice of it.
        assertEquals("哪一家", seen.getJSONArray("child").getJSONObject(0).getString("content"));
        assertTrue(post("forum/getCommentNoticeList.json", other).toJSONString().contains("哪一家"));
        String mine = run("tap tv_content 哪一家", "wait 500", "screen");
        // The member's own reply shows a "我: " prefix, and its menu offers deletion.
        assertTrue(mine, mine.contains("我: 哪一家") && mine.contains("\"删除\""));
        String gone = run("tap tv_text 删除", "wait 500", "tap btn_confirm", "wait 1500", "screen");
        assertTrue(gone, !gone.contains("哪一家") && gone.contains("#tv_comment_count \"1\""));
        // After deletion, the server's count for the comment's children must be 0.
        assertEquals(0, post("forum/getCommentList.json", other, "postId", postId).getJSONObject("post")
                .getJSONArray("comments").getJSONObject(0).getIntValue("childCount"));
        // The post menu deletes the post. The details activity must close, and the feed must drop
        // the post.
        String closed = run("tap btn_more", "wait 500", "tap tv_text 删除", "wait 500", "tap btn_confirm", "wait 1500", "screen");
        assertTrue(closed, !(phone.current() instanceof me.jaldavan.ui.activity.community.PostDetailsActivity)
                && !closed.contains("家附近有好吃的吗"));
        // Reading the deleted post must fail with code 9998.
        assertEquals(9998, code(() -> post("forum/getForumDetail.json", other, "postId", postId)));
    }

    /** Job 61: notices of a comment and of likes; one deleted from its menu, the likes cleared from the page's menu. */
    @Test
    public void noticesDelete() throws Exception {
        String other = otherMember("13700017004");
        verifiedMember("13700017003");
        String postId = post("forum/createForum.json", token(), "type", "0", "content", "晚饭吃什么", "anonymous", "0")
                .getJSONObject("post").getString("id");
        // The member comments on their own post, which gives a comment the other member can like.
        String commentId = post("forum/createComment.json", token(), "postId", postId, "content", "想吃火锅", "anonymous", "0")
                .getJSONObject("comment").getString("id");
        post("forum/createComment.json", other, "postId", postId, "content", "吃饺子", "anonymous", "0");
        post("forum/forumUp.json", other, "postId", postId);
        post("forum/commentUp.json", other, "commentId", commentId);
        startApp();
        community();
        String comments = run("tap btn_community_notify", "wait 1500", "screen");
        assertTrue(comments, comments.contains("吃饺子") && comments.contains("评论了你的帖子"));
        String menu = run("tap tv_comment 吃饺子", "wait 500", "screen");
        assertTrue(menu, menu.contains("\"查看动态\"") && menu.contains("\"删除\""));
        String deleted = run("tap tv_text 删除", "wait 500", "tap btn_confirm", "wait 1500", "screen");
        assertTrue(deleted, !deleted.contains("吃饺子"));
        // Deleting the one comment notice in the app must empty the server's comment notice list.
        assertEquals(0, post("forum/getCommentNoticeList.json", token()).getJSONArray("noticeList").size());
        String likes = run("tap tab_admire", "wait 1500", "screen");
        assertTrue(likes, likes.contains("赞了你的帖子") && likes.contains("赞了你的评论"));
        // The page menu clears all likes, and the server's like notice list must then be empty.
        String cleared = run("tap btn_msg_box", "wait 500", "tap tv_text 清空点赞列表", "wait 500", "tap btn_confirm",
                "wait 1500", "screen");
        assertTrue(cleared, !cleared.contains("赞了你的"));
        assertEquals(0, post("forum/getUpNoticeList.json", token()).getJSONArray("noticeList").size());
    }

    /** Comment and notice rules: only the author deletes a comment, only the owner a notice; a second like counts once. */
    @Test
    public void commentNoticeRules() throws Exception {
        // Both members are made through `otherMember`, so the app is left logged out.
        String a = otherMember("13700017005");
        String b = otherMember("13700017006");
        String postId = post("forum/createForum.json", a, "type", "0", "content", "周末爬山", "anonymous", "0")
                .getJSONObject("post").getString("id");
        String mine = post("forum/createComment.json", a, "postId", postId, "content", "有人去吗", "anonymous", "0")
                .getJSONObject("comment").getString("id");
        post("forum/replyComment.json", b, "postId", postId, "parentId", mine, "content", "我去", "anonymous", "0");
        // The comment is liked twice, but only one like notice may come from it.
        post("forum/commentUp.json", b, "commentId", mine);
        post("forum/commentUp.json", b, "commentId", mine);
        post("forum/forumUp.json", b, "postId", postId);
        // The reply's writer cannot delete the other member's comment; the server returns 50002.
        assertEquals(50002, code(() -> post("forum/deleteComment.json", b, "commentId", mine)));
        com.alibaba.fastjson.JSONArray likes = post("forum/getUpNoticeList.json", a).getJSONArray("noticeList");
        // Two like notices remain, one for the comment and one for the post, and their types must
        // sum to 5.
        assertEquals(2, likes.size());
        assertEquals(5, likes.getJSONObject(0).getIntValue("type") + likes.getJSONObject(1).getIntValue("type"));
        JSONObject reply = post("forum/getCommentNoticeList.json", a).getJSONArray("noticeList").getJSONObject(0);
        assertEquals(1, reply.getIntValue("type"));
        // A notice that belongs to a can't be deleted by b; the server returns 9998.
        assertEquals(9998, code(() -> post("forum/deleteNotice.json", b, "id", reply.getString("id"))));
        post("forum/deleteComment.json", a, "commentId", mine);
        // After a deletes the comment, the post's commentCount must be 0.
        assertEquals(0, post("forum/getCommentList.json", b, "postId", postId).getJSONObject("post").getIntValue("commentCount"));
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
        // The first vote succeeds. The same vote again returns 50004.
        post("forum/setVote.json", b, "postId", postId, "voteId", option);
        assertEquals(50004, code(() -> post("forum/setVote.json", b, "postId", postId, "voteId", option)));
        // A member who is not the author can't delete the post.
        assertEquals(50002, code(() -> post("forum/deleteForum.json", b, "postId", postId)));
        // A blank post and a vote with one option are both refused with 10002.
        assertEquals(10002, code(() -> post("forum/createForum.json", a, "type", "0", "content", " ", "anonymous", "0")));
        assertEquals(10002, code(() -> post("forum/createForum.json", a, "type", "1", "content", "只有一项", "anonymous", "0",
                "vote", "[{\"content\":\"甲\"}]")));
        // The author's delete succeeds, and then the post can no longer be read.
        post("forum/deleteForum.json", a, "postId", postId);
        assertEquals(9998, code(() -> post("forum/getForumDetail.json", b, "postId", postId)));
    }

    /**
     * Lets lambdas that throw checked exceptions be passed to `code()`.
     */
    private interface Call {
        void run() throws Exception;
    }

    /**
     * Only IllegalStateException from `call` is caught; any other exception reaches the test. A
     * call that succeeds fails the test, so each use asserts a refusal.
     */
    private static int code(Call call) throws Exception {
        try {
            call.run();
        } catch (IllegalStateException e) {
            // The message is the path followed by the body, so parsing starts at the first '{'.
            return JSON.parseObject(e.getMessage().substring(e.getMessage().indexOf('{'))).getIntValue("code");
        }
        throw new AssertionError("the call succeeded");
    }
}
