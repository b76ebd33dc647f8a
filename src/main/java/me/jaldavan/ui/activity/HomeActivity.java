/*
 * The launch screen (joined from activity.HomeActivity). Started as the main entry, it routes a
 * logged-in user after a delay to the first unfinished registration step, while a guest sees the
 * start and preview controls animate in. Started any other way (logout, a disabled account, the
 * end of an appeal), it puts the controls in their final places at once. The preview dialog opens
 * PreviewActivity with a "sex" extra chosen by which option is tapped, and the start button opens
 * RegActivity. onDestroy clears the app's top-activity reference.
 */
package me.jaldavan.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Checkable;
import android.widget.ImageView;

import com.nineoldandroids.animation.ValueAnimator;

import me.jaldavan.App;
import me.jaldavan.R;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.model.bean.RegStep;
import me.jaldavan.model.bean.User;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.ui.activity.register.AuthIDActivity;
import me.jaldavan.ui.activity.register.EditRegInfoActivity;
import me.jaldavan.ui.activity.register.PreviewActivity;
import me.jaldavan.ui.activity.register.RegActivity;
import me.jaldavan.ui.activity.self.PasswordSettingActivity;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.widget.dialog.BaseDialog;
import me.jaldavan.widget.font.TextView;

public class HomeActivity extends BaseActivity {
    private ImageView mIvLogo;//logo
    private ImageView mIvLabel;//标签
    private TextView btnStart;//开始
    private TextView btnPreview;//随便走走
    private final Handler mRouteHandler = new Handler();

    @Override
    protected boolean shouldCheckRegister() {
        return false;
    }

    @Override
    protected boolean shouldAbortCreate(Bundle savedInstanceState) {
        // If the intent carries the brought-to-front flag, this instance finishes at once, and
        // all the view setup and routing is skipped.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            return true;
        }
        setTransparentStatusBar(false);
        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_home;
    }

    @Override
    protected boolean hasTitleBar() {
        return false;
    }

    private boolean isMainEntry() {
        return Intent.ACTION_MAIN.equals(getIntent().getAction());
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        btnStart = (TextView) findViewById(R.id.main_btnStart);
        btnPreview = (TextView) findViewById(R.id.main_btnPreview);
        mIvLabel = (ImageView) findViewById(R.id.main_labelBg);
        mIvLogo = (ImageView) findViewById(R.id.main_CssLogo);
        btnStart.setOnClickListener(this::toReg);
        btnPreview.setOnClickListener(this::toPreview);

        if (isMainEntry()) {

            // Routing for a logged-in user runs after 1300 ms, checked in this order: no password
            // goes to PasswordSettingActivity, kept out of history; missing profile info or an
            // empty image URL goes to EditRegInfoActivity; ID check (state 1) and payment done goes to
            // MainActivity in a cleared task; anything else goes to AuthIDActivity. For example, a
            // user with a password and a complete profile who has not paid lands on
            // AuthIDActivity.
            if (UserSession.isLoggedIn()) {
                mRouteHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        RegStep regStep = UserSession.getRegStep();
                        User user = UserSession.getUser();
                        Intent intent;
                        if (!regStep.isPassword()) {
                            intent = new Intent(activity, PasswordSettingActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        } else if (!regStep.isUpdateInfo() || user == null || StringUtils.isEmpty(user.getImgUrl())) {
                            intent = new Intent(activity, EditRegInfoActivity.class);
                        } else if (regStep.getIdCardState() == 1 && regStep.isPay()) {
                            intent = new Intent(activity, MainActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        } else {
                            intent = new Intent(activity, AuthIDActivity.class);
                        }
                        // Every route, whichever branch chose it, carries the clearTop extra set
                        // to true.
                        intent.putExtra("clearTop", true);
                        startActivity(intent);
                        enterFromRight();
                    }
                }, 1300);
            }
        } else {
            // Not started as the main entry: the controls are shown at rest at once, without the
            // entrance animation.
            btnStart.setTranslationY(0);
            btnPreview.setVisibility(View.VISIBLE);
            mIvLabel.setVisibility(View.VISIBLE);
            mIvLogo.setTranslationY(0);
            mIvLogo.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onFirstFocus() {
        super.onFirstFocus();

        // Only guests get the entrance animation, 1500 ms after the window appears; logged-in
        // users are routed away by the delayed task set up in initData.
        if (isMainEntry()) {
            if (!UserSession.isLoggedIn()) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showButton(btnStart, 500);
                        showButton(mIvLogo, 500);
                        ViewUtils.fadeIn(mIvLogo, 500);
                        ViewUtils.fadeIn(btnPreview, 500);
                        ViewUtils.fadeIn(mIvLabel, 500);
                    }
                }, 1500);
            }
        }
    }

    /**
     * Animates the view's translationY from its current value to 0 on a slowing curve, so a view
     * shifted by the layout slides back into place; a duration of 0 or less leaves the animator's
     * default length.
     */
    private void showButton(final View view, int duration) {
        ValueAnimator animator = ValueAnimator.ofFloat(view.getTranslationY(), 0);
        animator.setInterpolator(new DecelerateInterpolator());
        if (duration > 0) {
            animator.setDuration(duration);
        }
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float v = (float) animation.getAnimatedValue();
                view.setTranslationY(v);
            }
        });
        animator.start();
    }

    public void toPreview(View v) {
        ViewUtils.disableClickTemporarily(v);
        BaseDialog dialog = new BaseDialog(activity) {
            @Override
            public View createContentView(ViewGroup parent) {
                return LayoutInflater.from(getContext()).inflate(R.layout.dialog_home_preview, parent, false);
            }

            @Override
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                // Set after the base class has bound the content, which would otherwise replace
                // these listeners with its own check handling.
                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v instanceof Checkable) {
                            ((Checkable) v).setChecked(true);
                        }
                        Intent intent = new Intent(activity, PreviewActivity.class);
                        // The sex extra is 1 when home_prevG was tapped and 0 for home_prevB, the
                        // only two views given this listener.
                        intent.putExtra("sex", v.getId() == R.id.home_prevG ? 1 : 0);
                        startActivity(intent);
                        overridePendingTransition(R.anim.fade_right_in, R.anim.fade_static_300);

                        // The dialog is cancelled 300 ms after the preview screen is started, so
                        // the checked option stays visible while the transition begins.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                cancel();
                            }
                        }, 300);
                    }
                };
                contentView.findViewById(R.id.home_prevG).setOnClickListener(onClickListener);
                contentView.findViewById(R.id.home_prevB).setOnClickListener(onClickListener);
            }
        };
        dialog.show();
    }

    public void toReg(View v) {
        ViewUtils.disableClickTemporarily(v);
        Intent intent = new Intent(this, RegActivity.class);
        startActivity(intent);
        enterFromTop();
    }

    @Override
    protected void onDestroy() {
        // Clears the app's top-activity reference before the superclass teardown.
        App.getInstance().setTopActivity(null);
        mRouteHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
