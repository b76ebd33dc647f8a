/*
 * Shows the signed-in user's degree records and starts degree verification, either through a
 * server check or through the manual photo form in EditArtificialAuthActivity. Entry goes through
 * startDegreeAuth, which decides the "hasAutoVerify" extra before launching. initData reads the
 * cached user's degreeNumber and binds views, and onResume rebuilds the list from UserSession each
 * time the screen returns. The degreeNumber field selects which dialog the main button shows. Each
 * server reply writes a new degreeNumber and redraws the list.
 */
package me.jaldavan.ui.activity.self;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import me.jaldavan.R;
import me.jaldavan.api.UserApi;
import me.jaldavan.api.request.ApiResult;
import me.jaldavan.api.request.ApiTask;
import me.jaldavan.api.request.DefaultTaskListener;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.model.bean.DegreeBean;
import me.jaldavan.model.bean.User;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.util.UserDataUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.widget.dialog.ConfirmDialog;
import me.jaldavan.widget.dialog.TipDialog;
import me.jaldavan.widget.font.TextView;
import me.jaldavan.widget.toast.ToastManager;

public class DegreeActivity extends BaseActivity {
  /**
   * Read from the "hasAutoVerify" extra, defaulting to true when absent; when false, the main
   * button opens the manual inland form instead of the server check.
   */
  private boolean autoVerify;
  private ViewGroup degreeLayout;
  private TextView authDegreeButton;
  private View overseasButton;
  private View titleHint;
  /**
   * Selects the dialog in showAuthDialog; starts at 2, is overwritten by the cached user in
   * initData and by every auth response, and falls back to 2 when the response lacks
   * "degreeNumber".
   */
  private int degreeNumber = 2;
  /**
   * Per-instance flag so that, at number 1, the first click only shows a tip and the next click
   * actually sends the request.
   */
  private boolean hintShown;
  private UserApi authLoader;

  /**
   * Negative numbers do nothing; 0 offers the manual form; 1 shows the tip once, then requests; 2
   * or more asks for confirmation with the number in the message, then requests. Example: with
   * degreeNumber 3 the dialog text is formatted with 3, and confirming calls requestAuthDegree.
   */
  private void showAuthDialog(int number) {
    if (number < 0) return;

    if (number == 0) {
      new ConfirmDialog(activity, R.string.dialog_degree_auth_end) {
        @Override public View createContentView(ViewGroup parent) {
          View container = super.createContentView(parent);
          // Relabels the confirm button, so it must run after super has created the dialog's
          // views.
          confirmButton.setText("提交学历");
          return container;
        }

        @Override public void onConfirmClick(View v) {
          super.onConfirmClick(v);
          openOverseasEditor();
        }
      }.show();
    } else if (number == 1) {
      if (! hintShown) {
        hintShown = true;
        new TipDialog(this, getString(R.string.dialog_degree_auth_hint), getString(R.string.str_close), null).show();
      } else {
        requestAuthDegree();
      }
    } else {
      new ConfirmDialog(activity, getString(R.string.dialog_degree_auth_times, number)) {
        @Override public void onConfirmClick(View v) {
          super.onConfirmClick(v);
          requestAuthDegree();
        }
      }.show();
    }
  }

  @Override protected int getLayoutId() {
    return R.layout.activity_degree;
  }

  @Override protected void initData(@Nullable Bundle savedInstanceState) {
    authLoader = new UserApi(activity);

    User self = UserSession.getUser();
    if (self != null) {
      degreeNumber = self.getDegreeNumber();
    }

    bindViews();
  }

  @Override protected boolean shouldAbortCreate(Bundle savedInstanceState) {
    autoVerify = getIntent().getBooleanExtra("hasAutoVerify", true);
    return super.shouldAbortCreate(savedInstanceState);
  }

  @Override public void onBackPressed() {
    super.onBackPressed();
    enterFromLeft();
  }

  /**
   * Type 0 (inland) re-enters the server flow with that record's own number; type 1 opens the
   * overseas form; any other type does nothing.
   */
  private void onDegreeReAuthClick(DegreeBean bean, View v) {
    if (bean.getDegreeType() == 0) {
      // 国内学历
      showAuthDialog(bean.getNumber());
    } else if (bean.getDegreeType() == 1) {
      // 国外学历
      toEditOverseasDegree(v);
    }
  }

  /**
   * Record state 1 shows school and degree name, and an inland record whose number is 0 or less
   * hides its re-verify button. Any other state shows the in-progress text and always hides the
   * button. The click listener is attached even when the button is hidden.
   */
  private void addDegreeItem(DegreeBean degree) {
    ViewGroup v = (ViewGroup) getLayoutInflater().inflate(R.layout.item_degree,
        degreeLayout, false);
    TextView tvType = (TextView) v.findViewById(R.id.tv_type);
    TextView tvSchool = (TextView) v.findViewById(R.id.tv_school);
    TextView tvDegree = (TextView) v.findViewById(R.id.tv_degree);
    TextView btnReAuth = (TextView) v.findViewById(R.id.btn_reAuth);
    ViewUtils.setSelectableBackground(btnReAuth, true);
    tvType.setText(UserDataUtils.getRegionText(degree.getDegreeType()));

    if (degree.getState() == 1) { // already auth
      tvSchool.setText(degree.getSchool());
      tvDegree.setText(UserDataUtils.getDegreeName(degree.getDegree()));

      if (degree.getDegreeType() == 0) {
        if (degree.getNumber() <= 0) {
          btnReAuth.setVisibility(View.GONE);
        }
      }
    } else {
      tvSchool.setText(R.string.degree_auth_ing);
      btnReAuth.setVisibility(View.GONE);
    }

    btnReAuth.setOnClickListener(vv -> onDegreeReAuthClick(degree, vv));
    degreeLayout.addView(v);
  }

  /**
   * This only binds views; it must run before refreshDegreeViews, which onResume calls after
   * initData.
   */
  private void bindViews() {
    authDegreeButton = (TextView) findViewById(R.id.btn_authdegree);
    overseasButton = findViewById(R.id.btn_overseas);
    degreeLayout = (ViewGroup) findViewById(R.id.layout_degree);
    titleHint = findViewById(R.id.title_hint);
  }

  /**
   * Children are replaced only when the user has at least one degree; with an empty or null list,
   * the layout keeps whatever it held. The two add buttons are only ever set to GONE here, never
   * back to VISIBLE, so a button hidden once stays hidden while this activity lives.
   */
  private void refreshDegreeViews() {
    User self = UserSession.getUser();
    if (self == null) return;

    List<DegreeBean> userDegrees = self.getDegreeList();
    if (userDegrees != null && userDegrees.size() > 0) {
      degreeLayout.removeAllViews();

      for (DegreeBean d : userDegrees) {
        if (d.getDegreeType() == 0) {
          authDegreeButton.setVisibility(View.GONE);
        } else if (d.getDegreeType() == 1) {
          overseasButton.setVisibility(View.GONE);
        }

        addDegreeItem(d);
      }
    }

    if (degreeLayout.getChildCount() == 0) {
      degreeLayout.setVisibility(View.GONE);
    } else {
      degreeLayout.setVisibility(View.VISIBLE);
    }

    // A non-zero idCardType also hides the inland button, even when the user has no inland degree.
    if (self.getIdCardType() != 0) {
      authDegreeButton.setVisibility(View.GONE);
    }

    // The section hint is shown only while at least one add button remains visible.
    if (overseasButton.getVisibility() == View.GONE
        && authDegreeButton.getVisibility() == View.GONE) {
      titleHint.setVisibility(View.GONE);
    } else {
      titleHint.setVisibility(View.VISIBLE);
    }

    if (! autoVerify) {
      authDegreeButton.setText(R.string.degree_auth_submit);
    }
  }

  /**
   * Sends no "type" extra, so the editor falls back to type 0, the overseas degree form.
   */
  public void toEditOverseasDegree(View v) {
    ViewUtils.disableClickTemporarily(v);
    Intent intent = new Intent(activity, EditArtificialAuthActivity.class);
    startActivity(intent);
    enterFromRight();
  }

  /**
   * Passes type 3, which opens the editor's inland-degree form with two example images.
   */
  private void openOverseasEditor() {
    Intent intent = new Intent(activity, EditArtificialAuthActivity.class);
    intent.putExtra("type", 3);
    startActivity(intent);
    enterFromRight();
  }

  /**
   * Both callbacks refresh degreeNumber and the list before anything else, so the list reflects
   * the server even on failure.
   */
  private void requestAuthDegree() {
    ApiTask task = authLoader.authDegreeById().startWithListener(new DefaultTaskListener() {
      @Override public void onSuccess(ApiResult result) {
        super.onSuccess(result);

        degreeNumber = result.getIntWithDefault("degreeNumber", 2);
        refreshDegreeViews();
      }

      @Override public void onFailure(ApiResult result, boolean handled) {
        degreeNumber = result.getIntWithDefault("degreeNumber", 2);
        refreshDegreeViews();

        int duration = 0;
        // For code 21017 the failure switches to the number-0 dialog offering manual submission
        // and returns before any toast.
        if (result.getCode() == 21017) {
          showAuthDialog(0);
          return;
        } else if (result.getBooleanWithDefault("AuthError", false)) {
          duration = 500;
          startActivity(new Intent(DegreeActivity.this, DegreeResultActiivty.class));
          enterFromRight();
        }

        String msg = result.getMessage();
        if (! TextUtils.isEmpty(msg)) {
          ToastManager.showErrorDelayed(msg, duration);
        }
      }

      @Override public void onFinish(ApiTask task) {
        super.onFinish(task);
        // The task is removed on finish and added after start, keeping requestTasks limited to
        // in-flight requests.
        requestTasks.remove(task);
      }
    });
    requestTasks.add(task);
  }

  /**
   * Guards against double taps, then routes by autoVerify.
   */
  public void authDegreeById(View v) {
    ViewUtils.disableClickTemporarily(v);
    if (autoVerify) {
      showAuthDialog(degreeNumber);
    } else {
      openOverseasEditor();
    }
  }

  @Override protected void onResume() {
    super.onResume();
    refreshDegreeViews();
  }

  /**
   * A user who already has an inland degree skips the config fetch and opens with autoVerify true.
   * Otherwise the server's "hasAutoVerify" flag decides, defaulting to false, and a failed fetch
   * still opens the screen with false.
   */
  public static void startDegreeAuth(final BaseActivity activity) {
    if (hasInlandDegree()) {
      launch(activity, true);
    } else {
      activity.addRequest(new UserApi(activity)
          .fetchDegreeConfig()
          .startWithListener(new DefaultTaskListener() {
        @Override public void onSuccess(ApiResult result) {
          super.onSuccess(result);
          launch(activity, result.getBooleanWithDefault("hasAutoVerify", false));
        }

        @Override public void onFailure(ApiResult result, boolean handled) {
          // Passes false as handled regardless of the incoming value before launching anyway.
          super.onFailure(result, false);
          launch(activity, false);
        }
      }));
    }
  }

  private static void launch(BaseActivity activity, boolean autoVerify) {
    Intent intent = new Intent(activity, DegreeActivity.class);
    intent.putExtra("hasAutoVerify", autoVerify);
    activity.startActivity(intent);
    activity.enterFromRight();
  }

  /**
   * Returns true on the first degree of type 0; a missing user or an empty or null list gives
   * false.
   */
  private static boolean hasInlandDegree() {
    User self = UserSession.getUser();
    if (self != null) {
      List<DegreeBean> beans = self.getDegreeList();
      if (beans != null && beans.size() > 0) {
        for (DegreeBean degree : beans) {
          if (degree.getDegreeType() == 0) {
            return true;
          }
        }
      }
    }

    return false;
  }

  @Override protected boolean isSwipeBackEnabled() {
    return true;
  }
}
