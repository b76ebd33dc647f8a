/*
 * Shows the login user's degree verifications as one inflated row per `Degree`, and hides the add
 * button for each type the user already has (type 0 hides `btnId`, type 1 hides `btnOverseas`).
 * The screen is rebuilt on every resume and again after `authDegreeById` completes. A row's
 * re-auth button shows managed dialog 1 with the degree type and count in a bundle.
 * `onCreateDialog` builds the `ConfirmDialog`, whose confirm action depends on the type, and
 * `onPrepareDialog` fills in the text using the count.
 */
package me.jaldavan.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import me.jaldavan.R;
import me.jaldavan.activity.base.BaseActivity;
import me.jaldavan.api.ApiResult;
import me.jaldavan.api.BaseCallBack;
import me.jaldavan.api.UserApi;
import me.jaldavan.entity.Degree;
import me.jaldavan.util.DataUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.view.ConfirmDialog;
import me.jaldavan.view.font.TextView;

public class DegreeActivity extends BaseActivity {
    private View btnId, btnOverseas, layoutBg;
    private UserApi userApi;
    private ViewGroup layoutDegree;
    private List<Degree> degrees;
    private int reAuthType;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTransparentStatusBarVersion(Build.VERSION_CODES.M);
        setContentView(R.layout.activity_degree);
        userApi = new UserApi(mContext);
        initLayout();
    }

    private void initLayout() {
        btnId = findViewById(R.id.btn_id);
        btnOverseas = findViewById(R.id.btn_overseas);
        layoutBg = findViewById(R.id.layout_bg);
        layoutDegree = (ViewGroup) findViewById(R.id.layout_degree);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshLayout();
    }

    /**
     * `removeAllViews` runs before the rows are re-added, so repeated refreshes do not duplicate
     * them. When the list is null or empty, only the background changes; existing rows and button
     * visibility are left as they were.
     */
    private void refreshLayout() {
        degrees = UserApi.getLoginUser().getDegreeList();
        if (degrees != null && degrees.size() > 0) {
            layoutBg.setBackgroundResource(R.drawable.shape_round_rect_auth_user);
            layoutDegree.removeAllViews();
            for (Degree degree : degrees) {
                // Types other than 0 and 1 still get a row but hide no button.
                if (degree.getDegreeType() == 0) {
                    btnId.setVisibility(View.GONE);
                } else if (degree.getDegreeType() == 1) {
                    btnOverseas.setVisibility(View.GONE);
                }
                createDegreeView(degree);
            }
        } else {
            layoutBg.setBackgroundResource(R.drawable.shape_round_rect_not_auth_user);
        }
    }

    private void createDegreeView(final Degree degree) {
        // Inflated with the container as parent but not attached, so the container's layout params
        // apply; `addView` at the end attaches the row.
        ViewGroup view = (ViewGroup) getLayoutInflater().inflate(R.layout.layout_degree_item, layoutDegree, false);
        TextView tvType = (TextView) view.findViewById(R.id.tv_type);
        TextView tvSchool = (TextView) view.findViewById(R.id.tv_school);
        TextView tvDegree = (TextView) view.findViewById(R.id.tv_degree);
        TextView btnReAuth = (TextView) view.findViewById(R.id.btn_reauth);
        tvType.setText(DataUtils.getDegreeType(degree.getDegreeType()));
        // Only state 1 shows school and degree text. Any other state shows the `text_auth` string,
        // and `tvDegree` keeps its layout default.
        if (degree.getState() == 1) {
            tvSchool.setText(degree.getSchool());
            tvDegree.setText(DataUtils.getDegree(degree.getDegree()));
        } else
            tvSchool.setText(R.string.text_auth);
        // Re-auth is offered only for a verified degree (state 1) with a count above 0. Example:
        // number 0 or state 2 hides the button.
        if (degree.getNumber() <= 0 || degree.getState() != 1) btnReAuth.setVisibility(View.GONE);
        btnReAuth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putInt("type", degree.getDegreeType());
                bundle.putInt("times", degree.getNumber());
                // `showDialog` with a bundle calls `onCreateDialog` once per id; later shows reuse
                // that dialog and pass only through `onPrepareDialog`.
                showDialog(1, bundle);
            }
        });
        layoutDegree.addView(view);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        if (id == 1) {
            // Runs before every show, so the count in the text is refreshed each time; it defaults
            // to 1 when the bundle has no `times`.
            int times = args.getInt("times", 1);
            reAuthType = args.getInt("type", 0);
            ConfirmDialog confirmDialog = (ConfirmDialog) dialog;
            confirmDialog.setText(getString(R.string.text_dialog_reauth, times + ""));
        }
        super.onPrepareDialog(id, dialog, args);
    }

    @Nullable
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog;
        if (id == 1) {
            // The type is read from the bundle each time the dialog is prepared: 0 runs `authDegreeById`, 1 opens
            // `EditArtificialAuthActivity`, and any other value does nothing on confirm.
            dialog = new ConfirmDialog(mContext, R.string.text_dialog_reauth) {
                @Override
                public void onConfirm(View view) {
                    super.onConfirm(view);
                    if (reAuthType == 0) authDegreeById(view);
                    else if (reAuthType == 1) toEditOverseasDegree(view);
                }
            };
        } else
            dialog = super.onCreateDialog(id, args);
        return dialog;
    }

    public void toEditOverseasDegree(View v) {
        ViewUtils.preventMultipleClicks(v);
        startActivity(new Intent(mContext, EditArtificialAuthActivity.class));
        overridePendingTransitionEnter();
    }

    public void authDegreeById(View v) {
        ViewUtils.preventMultipleClicks(v);
        userApi.authDegreeById().exec(new BaseCallBack() {
            @Override
            public void onComplete(ApiResult apiResult) {
                super.onComplete(apiResult);
                // Re-reads the login user's degrees once the call completes, so the rows and
                // buttons reflect the result.
                refreshLayout();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransitionBack();
    }

    @Override
    protected void transparentStatusBar(int statusBarH) {
        super.transparentStatusBar(statusBarH);
        ViewUtils.addTopPaddingAndHeight(findViewById(R.id.status_bar), statusBarH);
    }

    @Override
    protected int swipeBackMode() {
        return 1;
    }
}
