/*
 * Binds a vote widget with two options, starts a vote, then rebinds it with three options while
 * that vote is still animating, and checks that the widget ends with one child per new option.
 */
package me.jaldavan.widget;

import static org.junit.Assert.assertEquals;

import android.view.LayoutInflater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import me.jaldavan.R;
import me.jaldavan.model.bean.community.PostVoteBean;

/**
 * A post's vote rows, as the feed binds them: a row is reused for another post while its vote still animates.
 */
@RunWith(RobolectricTestRunner.class)
public class VoteLayoutTest {

    /**
     * Makes count options with ids, vote counts and labels numbered 1 to count, so options(3)
     * gives ids 1, 2 and 3.
     */
    private static List<PostVoteBean> options(int count) {
        List<PostVoteBean> options = new ArrayList<>();
        for (int i = 1; i <= count; i++) {
            options.add(new PostVoteBean().setId(i).setContent("选项" + i).setCount(i));
        }
        return options;
    }

    @Test
    public void aLongerPostBoundWhileTheVoteAnimates() {
        VoteLayout vote = LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(R.layout.item_post_vote, null).findViewById(R.id.vl_vote);
        vote.setItems(options(2), -1, 1);
        vote.vote(1, true);
        // This rebind comes right after vote(1, true), so the old vote's animation has not run
        // yet.
        vote.setItems(options(3), -1, 2);
        assertEquals(3, vote.getChildCount());
    }
}
