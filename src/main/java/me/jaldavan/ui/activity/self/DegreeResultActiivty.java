/*
 * Screen reached after a degree check fails with an error flag, offering either a chat with
 * customer service or manual submission of the inland degree form.
 */
package me.jaldavan.ui.activity.self;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import me.jaldavan.R;
import me.jaldavan.model.bean.User;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.ui.activity.msg.ChatActivity;
import me.jaldavan.util.ViewUtils;

public class DegreeResultActiivty extends BaseActivity {
  @Override protected int getLayoutId() {
    return R.layout.activity_degree_result;
  }

  @Override protected boolean isSwipeBackEnabled() {
    return true;
  }

  @Override protected void initData(Bundle savedInstanceState) {
  }

  /**
   * Builds a throwaway User holding the fixed support uid and nickname and passes it as the "user"
   * extra to ChatActivity.
   */
  public void feedback(View v) {
    ViewUtils.disableClickTemporarily(v);
    User userCs = new User();
    userCs.setUid("A6UNX8894302203621GD");
    userCs.setNick("客服");
    Intent intent = new Intent(activity, ChatActivity.class);
    intent.putExtra("user", userCs);
    startActivity(intent);
    enterFromRight();
  }

  @Override public void onBackPressed() {
    super.onBackPressed();
    enterFromLeft();
  }

  /**
   * Opens the editor with type 3, the inland form, and finishes this screen so that backing out of
   * the editor skips it.
   */
  public void submit(View v) {
    ViewUtils.disableClickTemporarily(v);
    Intent intent = new Intent(activity, EditArtificialAuthActivity.class);
    intent.putExtra("type", 3);
    startActivity(intent);
    enterFromRight();
    finish();
  }
}
