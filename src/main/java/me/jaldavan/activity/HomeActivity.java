/*
 * Serves as the launch screen. Started as the main entry, it routes a logged-in user after a delay
 * to the first unfinished registration step, while a guest sees the start and preview controls
 * animate in. Started any other way, it puts the controls in their final places at once. The
 * preview dialog opens PreviewActivity with a "sex" extra chosen by which option is tapped, and
 * the start button opens RegActivity. onDestroy clears the app's top-activity reference and the
 * image loader's memory.
 */
package me.jaldavan.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.nineoldandroids.animation.ValueAnimator;

import me.jaldavan.App;
import me.jaldavan.R;
import me.jaldavan.activity.base.BaseActivity;
import me.jaldavan.api.UserApi;
import me.jaldavan.entity.RegStep;
import me.jaldavan.entity.User;
import me.jaldavan.loader.ImageLoader;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.view.AlertDialog;
import me.jaldavan.view.font.CheckedTextView;
import me.jaldavan.view.font.TextView;

public class HomeActivity extends BaseActivity {
    private ImageView mIvLogo;//logo
    private ImageView mIvLabel;//标签
    private TextView btnStart;//开始
    private TextView btnPreview;//随便走走
    private final Handler mRouteHandler = new Handler();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the intent carries the brought-to-front flag, this instance finishes at once; the
        // return skips all the view setup and routing below.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }
        setTransparentStatusBar(false);
        setContentView(2130903083);

        btnStart = (TextView) findViewById(R.id.main_btnStart);
        btnPreview = (TextView) findViewById(R.id.main_btnPreview);
        mIvLabel = (ImageView) findViewById(R.id.main_labelBg);
        mIvLogo = (ImageView) findViewById(R.id.main_CssLogo);

        if (getIntent().getAction() == Intent.ACTION_MAIN) {

            // Routing for a logged-in user runs after 1300 ms, checked in this order: no password
            // goes to PasswordSettingActivity, kept out of history; missing profile info or an
            // empty image URL goes to EditRegInfoActivity; ID card and payment both done goes to
            // MainActivity in a cleared task; anything else goes to AuthIDActivity. For example, a
            // user with a password and a complete profile who has not paid lands on
            // AuthIDActivity.
            if (UserApi.isLogin()) {
                mRouteHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        RegStep regStep = UserApi.getRegStep();
                        User user = UserApi.getLoginUser();
                        Intent intent;
                        if (!regStep.isPassword()) {
                            intent = new Intent(mContext, PasswordSettingActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        } else if (!regStep.isUpdateInfo() || StringUtils.isEmpty(user.getImgUrl())) {
                            intent = new Intent(mContext, EditRegInfoActivity.class);
                        } else if (regStep.isIdCard() && regStep.isPay()) {
                            intent = new Intent(mContext, MainActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        } else {
                            intent = new Intent(mContext, AuthIDActivity.class);
                        }
                        // Every route, whichever branch chose it, carries the clearTop extra set
                        // to true.
                        intent.putExtra("clearTop", true);
                        startActivity(intent);
                        overridePendingTransitionEnter();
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
    protected void onWindowVisible() {
        super.onWindowVisible();

        // Only guests get the entrance animation, 1500 ms after the window appears; logged-in
        // users are routed away by the delayed task set up in onCreate.
        if (getIntent().getAction() == Intent.ACTION_MAIN) {
            if (!UserApi.isLogin()) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showButton(btnStart, 500);
                        showButton(mIvLogo, 500);
                        ViewUtils.visibleAnimator(mIvLogo, 500);
                        ViewUtils.visibleAnimator(btnPreview, 500);
                        ViewUtils.visibleAnimator(mIvLabel, 500);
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
        ViewUtils.preventMultipleClicks(v);
        AlertDialog alertDialog = new AlertDialog(mContext) {
            @Override
            public View onCreateView(ViewGroup parent) {
                View v = getLayoutInflater().inflate(2130903117, parent, false);

                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((CheckedTextView) v).setChecked(true);
                        Intent intent = new Intent(HomeActivity.this.mContext, PreviewActivity.class);
                        // The sex extra is 1 when home_prevG was tapped and 0 for home_prevB, the
                        // only two views given this listener.
                        intent.putExtra("sex", v.getId() == R.id.home_prevG ? 1 : 0);
                        HomeActivity.this.startActivity(intent);
                        HomeActivity.this.overridePendingTransition(2130968591, 2130968593);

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

                v.findViewById(R.id.home_prevG).setOnClickListener(onClickListener);
                v.findViewById(R.id.home_prevB).setOnClickListener(onClickListener);
                return v;
            }
        };
        alertDialog.show();
    }

    public void toReg(View v) {
        ViewUtils.preventMultipleClicks(v);
        Intent intent = new Intent(this, RegActivity.class);
        startActivity(intent);
        overridePendingTransitionBottomEnter();
    }

    @Override
    protected void onDestroy() {
        // Clears the app's top-activity reference and drops image loader memory before the
        // superclass teardown.
        mRouteHandler.removeCallbacksAndMessages(null);
        App.getInstance().setTopActivity(null);
        ImageLoader.clearRam();
        super.onDestroy();
    }
}
