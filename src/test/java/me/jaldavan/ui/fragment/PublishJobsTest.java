package me.jaldavan.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import me.jaldavan.JobTest;
import me.jaldavan.R;
import me.jaldavan.api.PostRequestFactory;
import me.jaldavan.model.bean.community.PostBean;
import me.jaldavan.ui.activity.community.PostDetailsActivity;
import me.jaldavan.ui.activity.community.PostPublishActivity;
import me.jaldavan.widget.toast.ToastReset;

/**
 * Job 58: a post with a photo and a vote post published from the community tab's panel (labels,
 * anonymous or not), shown in the feed; the panel, with its dim background, gone once it closes.
 */
public class PublishJobsTest extends JobTest {

    @Before
    public void device() {
        ToastReset.reset();
    }


    /** The community tab (Main may open on it: the tab kept from the last run), then a second tap on it: the publish panel. */
    private String panel() {
        if (!run("wait 2000", "screen").contains("#btn_my_post")) {
            run("tap tab_community", "wait 2000");
        }
        return run("tap tab_community", "wait 1000", "screen");
    }

    /** The newest post with this text, as the app's api classes read the feed. */
    private static PostBean feedPost(String content) throws Exception {
        List<PostBean> posts = call(new PostRequestFactory(RuntimeEnvironment.getApplication()).getForumList(0, 20, 0))
                .getParcelableList("postList");
        for (PostBean p : posts) {
            if (content.equals(p.getContent())) {
                return p;
            }
        }
        throw new AssertionError("not in the feed: " + content);
    }

    /** The server's feed is shared with the other community tests: the post goes once checked. */
    private static void removeFromFeed(PostBean post) throws Exception {
        call(new PostRequestFactory(RuntimeEnvironment.getApplication()).deleteForum(post.getId()));
    }

    @Test
    public void photoPostWithLabel() throws Exception {
        verifiedMember("13700016001");
        startApp();
        String p = panel();
        assertTrue(p, p.contains("#btn_pulish_default \"发帖\""));
        run("tap btn_pulish_default", "wait 1500");
        RecyclerView album = phone.current().findViewById(R.id.recycler_view);
        album.getChildAt(album.getChildCount() - 1).performClick();
        String preview = run("wait 1500", "screen");
        assertFalse(preview, preview.matches("(?s).*#(ll_check|id_ll_ok)[^\n]*\\[no size\\].*"));
        run("tap ll_check", "wait 500", "tap id_ll_ok", "wait 3000", "type et_content 山顶的日出");
        assertTrue(phone.current() instanceof PostPublishActivity);
        String shown = run("taptext 旅行", "wait 1500", "tap submit", "wait 3000", "screen");
        assertTrue(shown, phone.current() instanceof PostDetailsActivity && shown.contains("山顶的日出"));
        // the phone's newest photo, first in the grid
        assertEquals(1, logCount("IMG_0004.jpg"));

        String feed = run("back", "wait 1500", "screen");
        String row = feed.substring(Math.max(0, feed.indexOf("#tv_content \"山顶的日出\"") - 300));
        assertTrue(feed, row.contains("#layout_image") && row.contains("会员6001"));
        assertFalse(feed, feed.contains("#bg_view") || feed.contains("发帖"));
        PostBean post = feedPost("山顶的日出");
        assertEquals(0, post.getAnonymous());
        assertEquals("旅行", post.getLabels().get(0).getContent());
        assertTrue(post.getPhotos().get(0).getUrl().endsWith(".jpg"));
        // the older post with the same label still reads it
        assertEquals("旅行", feedPost("周末去爬山了，山顶的风景真好。").getLabels().get(0).getContent());
        removeFromFeed(post);
    }

    @Test
    public void anonymousVoteClosingThePanel() throws Exception {
        verifiedMember("13700016002");
        startApp();
        panel();
        String closed = run("tap bg_view", "wait 1000", "screen");
        assertFalse(closed, closed.contains("#bg_view") || closed.contains("发起投票"));
        run("tap tab_community", "wait 1000", "tap btn_pulish_vote", "wait 1500",
                "type et_content 周末去哪儿", "type et_vote_content 海边", "tap layout_anonymous", "tap submit", "wait 500");
        String refused = run("screen");
        assertTrue(refused, refused.contains("选项不少于两项") && phone.current() instanceof PostPublishActivity);

        run("type et_vote_content:2 山里", "tap btn_more_babel", "wait 1500", "taptext 情感", "wait 1500");
        String published = run("tap submit", "wait 3000", "screen");
        assertTrue(published, phone.current() instanceof PostDetailsActivity && published.contains("周末去哪儿"));
        String feed = run("back", "wait 1500", "screen");
        assertTrue(feed, feed.contains("\"周末去哪儿\"") && feed.contains("\"A. 海边\"") && feed.contains("\"B. 山里\""));
        assertFalse(feed, feed.contains("#bg_view"));

        PostBean post = feedPost("周末去哪儿");
        assertEquals(1, post.getType());
        assertEquals(1, post.getAnonymous());
        assertEquals("情感", post.getLabels().get(0).getContent());
        assertEquals("山里", post.getVotes().get(1).getContent());
        removeFromFeed(post);
    }
}
