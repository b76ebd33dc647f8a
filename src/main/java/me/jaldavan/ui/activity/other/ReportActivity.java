/*
 * Collects a report against a user or a post: a reason picked from the report string array, up to
 * four pictures and optional text. reportType and targetId come from the launching intent; type 0
 * is sent through UserApi and any other value through PostRequestFactory. The reason dialog opens
 * by itself on first focus, and picked pictures come back with request code 101 and replace
 * mediaList. While the keyboard is up the scroll view's height is animated to the height measured
 * at first focus minus the keyboard height, and back to the full height when it hides. Leaving
 * with pictures or text asks for confirmation first.
 */
package me.jaldavan.ui.activity.other;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.jaldavan.R;
import me.jaldavan.api.PostRequestFactory;
import me.jaldavan.api.UserApi;
import me.jaldavan.api.request.ApiResult;
import me.jaldavan.api.request.ApiTask;
import me.jaldavan.api.request.DefaultTaskListener;
import me.jaldavan.component.picture.PictureSelector;
import me.jaldavan.component.picture.model.PictureConfig;
import me.jaldavan.component.picture.model.PictureMedia;
import me.jaldavan.component.preview.AdoreImagePreview;
import me.jaldavan.ui.adapter.base.BaseRecyclerAdapter;
import me.jaldavan.ui.adapter.view.AlbumAdapter;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.helper.KeyboardHeightHelper;
import me.jaldavan.util.helper.KeyboardUtils;
import me.jaldavan.widget.ScrollView;
import me.jaldavan.widget.dialog.BottomListDialog;
import me.jaldavan.widget.dialog.ConfirmDialog;
import me.jaldavan.widget.filter.EmoticonWatcher;
import me.jaldavan.widget.filter.LengthLimitFilter;
import me.jaldavan.widget.font.EmoticonEditText;
import me.jaldavan.widget.font.TextView;
import me.jaldavan.widget.recyclerview.snap.GravitySnapHelper;
import me.jaldavan.widget.recyclerview.manager.FixLinearLayoutManager;
import me.jaldavan.widget.toast.ToastManager;

public class ReportActivity extends BaseActivity implements View.OnClickListener, BaseRecyclerAdapter.OnItemClickListener, KeyboardHeightHelper.KeyboardHeightListener {

    private TextView reasonText;
    private ScrollView scrollView;
    private RecyclerView recyclerView;
    private EmoticonEditText contentEdit;
    private View submitView;
    private int reportType;
    private String targetId;
    /**
     * Shared with AlbumAdapter and handed to the picker as the current selection; dragging swaps
     * entries in place, so picture order follows the cells.
     */
    private List<PictureMedia> mediaList = new ArrayList<>();
    /**
     * -1 means no reason chosen yet, which onSubmit refuses.
     */
    private int reasonIndex = -1;
    private AlbumAdapter adapter;
    /**
     * Full scroll view height measured at first focus; it stays 0 before that, so onKeyboardHidden
     * skips the animation.
     */
    private int scrollHeight;
    private ValueAnimator scrollAnimator;

    /**
     * Returns false so the edit text still handles the touch; asking the parent not to intercept
     * until the finger lifts keeps a drag scrolling the text instead of the page.
     */
    private boolean interceptTouch(View view, MotionEvent motionEvent) {
        // let the edit text scroll its own content instead of the parent
        if (contentEdit.isScrollable()) {
            view.getParent().requestDisallowInterceptTouchEvent(true);
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                view.getParent().requestDisallowInterceptTouchEvent(false);
            }
        }
        return false;
    }

    private void showReason(Resources resources, int clickPosition) {
        // The clicked index refers to the same array the dialog shows, and that index is what gets
        // submitted as the reason.
        reasonText.setText(resources.getStringArray(R.array.report)[clickPosition]);
        reasonIndex = clickPosition;
    }

    private void addPickedMedia(Intent data) {
        // Cleared first so the picker's result replaces the old selection rather than being
        // appended to it.
        mediaList.clear();
        List<PictureMedia> pictureMediaList = PictureSelector.obtainResult(data);
        mediaList.addAll(pictureMediaList);
        refreshMediaList();
    }

    private void hideInputMethod(View view) {
        KeyboardUtils.hideKeyboard(this, view);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initViews() {
        reasonText = findViewById(R.id.tv_reason);
        scrollView = findViewById(R.id.scroll_view);
        recyclerView = findViewById(R.id.recycler_view);
        contentEdit = findViewById(R.id.et_content);
        contentEdit.addEmoticonTextWatcher(new EmoticonWatcher());
        contentEdit.addInputFilter(new LengthLimitFilter(500));

        submitView = findViewById(R.id.submit);
        submitView.setOnClickListener(this);
        submitView.setEnabled(true);
        ViewUtils.setSelectableBackground(submitView, true);
        ViewUtils.setDefaultTouchFeedback(submitView);

        findView(R.id.layout_report_reason).setOnClickListener(this);
        findView(R.id.layout_input).setOnClickListener(this::hideInputMethod);
        contentEdit.setOnTouchListener(this::interceptTouch);
    }

    private void initMediaList() {
        LengthLimitFilter lengthLimitFilter = new LengthLimitFilter(1000);
        contentEdit.addInputFilter(lengthLimitFilter);

        // Screen width minus five 2dp gaps, divided by 4.1: on a 1080 px screen where 2dp is 6 px,
        // (1080 - 30) / 4.1 is about 256.1, cast to 256 px per cell.
        double itemWidth = (ViewUtils.getScreenWidthDefault() - DensityUtils.dipToPx(2) * 5) * 1.0 / 4.1;
        recyclerView.setLayoutManager(new FixLinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setHasFixedSize(true);
        recyclerView.getLayoutManager().setAutoMeasureEnabled(true);

        GravitySnapHelper snapHelper = new GravitySnapHelper(Gravity.END);
        snapHelper.attachToRecyclerView(recyclerView);
        adapter = new AlbumAdapter(recyclerView, this, mediaList, (int) itemWidth, 4);
        adapter.setItemClickListener(this);
        recyclerView.setAdapter(adapter);

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, 0) {
            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Cells of view type 0 get no movement flags, so they can't be dragged.
                if (adapter.getItemViewType(viewHolder.getAdapterPosition()) == 0) {
                    return 0;
                }

                // Only sideways drags are allowed and swiping is off, which is why onSwiped is
                // empty.
                int dragFlags = ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
                int swipeFlags = 0;
                return makeMovementFlags(dragFlags, swipeFlags);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                int fromPosition = viewHolder.getAdapterPosition();
                int toPosition = target.getAdapterPosition();

                // Rejects a drop target past the last picture: with 3 pictures, a target at
                // position 3 returns false and nothing moves.
                if (toPosition >= mediaList.size()) {
                    return false;
                }
                // The backing list is swapped before the adapter is told, so the moved cell shows
                // the picture that now sits at its position.
                Collections.swap(mediaList, fromPosition, toPosition);
                adapter.notifyItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            }
        });

        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    private void refreshMediaList() {
        adapter.notifyDataSetChanged();
        // Scrolls to index mediaList.size(), one past the last picture.
        recyclerView.smoothScrollToPosition(mediaList.size());
    }

    private DefaultTaskListener createSubmitCallback() {
        return new DefaultTaskListener() {
            @Override
            public void onSuccess(ApiResult result) {
                super.onSuccess(result);

                // On success the screen closes, and the confirmation toast is delayed 300 ms.
                finish();
                enterFromLeft();
                ToastManager.showResDelayed(R.string.toast_others_center_report_success, 300L);
            }

            @Override
            public void onFinish(ApiTask task) {
                super.onFinish(task);

                requestTasks.remove(task);
            }
        };
    }

    private void submitReport(@Nullable List<PictureMedia> mediaList) {
        ApiTask apiTask = null;
        // Type 0 sends a user report; every other value, including the -1 default, sends a post
        // report with the type passed through.
        if (reportType == 0) {
            apiTask = new UserApi(this).reportUserWithPictures(targetId,
                    reasonIndex,
                    mediaList,
                    contentEdit.getText().toString()
            );
        } else {
            apiTask = new PostRequestFactory(this).reportWithImages(
                    targetId,
                    reasonIndex,
                    reportType,
                    mediaList,
                    contentEdit.getText().toString()
            );
        }

        apiTask.startWithListener(createSubmitCallback());
    }

    private void onSubmit() {
        // Pictures are checked before the reason, so with neither present only the picture error
        // shows.
        if (mediaList.isEmpty()) {
            ToastManager.showError("请上传举报图片");
            return;
        }
        if (reasonIndex < 0) {
            ToastManager.showError("请选择理由");
            return;
        }
        showLoading();
        submitReport(mediaList);
    }

    @Override
    public void onHeightChanged(int height) {
        // With scrollHeight 1600 and a 700 px keyboard the view animates to 900 px over 200 ms.
        if (scrollAnimator != null && scrollAnimator.isRunning()) {
            scrollAnimator.cancel();
        }
        // Cancels any running animation so the height is not animated by two animators at
        // once; the targets both come from scrollHeight.
        scrollAnimator = ViewUtils.animateHeightTo(scrollView, scrollHeight - height, 200);
    }

    @Override
    protected boolean shouldAbortCreate(Bundle savedInstanceState) {
        // Missing extras leave the type at -1 and the id null.
        reportType = getIntent().getIntExtra("KEY_TYPE", -1);
        targetId = getIntent().getStringExtra("KEY_ID");

        return super.shouldAbortCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_report;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        initViews();
        // Registers this activity for onHeightChanged and onKeyboardHidden.
        KeyboardHeightHelper.attach(this, this);
        initMediaList();
    }

    @Override
    protected void onFirstFocus() {
        super.onFirstFocus();

        // Measured on first focus, once layout has run and before any keyboard has shrunk the
        // view.
        scrollHeight = scrollView.getHeight();
        // Opens the reason dialog straight away by simulating a tap on the reason row.
        findView(R.id.layout_report_reason).performClick();
    }

    @Override
    public void onKeyboardHidden() {
        if (scrollAnimator != null && scrollAnimator.isRunning()) {
            scrollAnimator.cancel();
        }

        // Skips the animation while the height is still unmeasured, which would otherwise collapse
        // the view to 0.
        if (scrollHeight > 0) {
            scrollAnimator = ViewUtils.animateHeightTo(scrollView, scrollHeight, 300);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            // 101 is the request code used when opening the picker.
            case 101:
                addPickedMedia(data);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // With no pictures and empty text the screen closes at once; anything entered triggers the
        // confirm dialog.
        if (mediaList.size() <= 0 && !StringUtils.isNotEmpty(contentEdit.getText().toString())) {
            super.onBackPressed();

            exitToBottom();
        } else {
            new ConfirmDialog(activity, R.string.community_publish_exit) {
                @Override
                public void onConfirmClick(View v) {
                    super.onConfirmClick(v);

                    ReportActivity.this.finish();
                    ReportActivity.this.exitToBottom();
                }
            }.show();
        }
    }

    @Override
    public void onClick(View view) {
        // Blocks repeated taps, so one press opens only one dialog or starts only one submit.
        ViewUtils.disableClickTemporarily(view);

        switch (view.getId()) {
            case R.id.layout_report_reason:
                BottomListDialog bottomListDialog = new BottomListDialog(activity);
                Resources resources = getResources();
                bottomListDialog.setItems(resources.getStringArray(R.array.report));
                bottomListDialog.setItemClickListener(clickPosition -> showReason(resources, clickPosition));
                // The dialog can't be dismissed by back or an outside tap, so the user has to
                // choose a reason to close it.
                bottomListDialog.setCancelable(false);
                bottomListDialog.setCanceledOnTouchOutside(false);
                bottomListDialog.show();
                break;
            case R.id.submit:
                onSubmit();
                break;
        }
    }

    @Override
    public void onClick(Object data, View itemView, int position) {
        ViewUtils.disableClickTemporarily(itemView);

        // a null item is the "add picture" cell
        if (data == null) {
            // The picker starts with the current selection, allows up to 4 items with the camera
            // shown, compresses to 1000 by 1000, and returns under request code 101.
            PictureSelector.open(this, new PictureConfig.Builder()
                    .setSelectMedia(mediaList)
                    .setCompressFlag(1)
                    .setCompressH(1000)
                    .setCompressW(1000)
                    .setShowCamera(true)
                    .setCompress(true)
                    .setSelectMode(1)
                    .setMaxSelectNum(4)
                    .build(), 101);
            return;
        }
        // The preview uses each picture's compressed path and opens at the tapped position.
        ArrayList<String> picList = new ArrayList<>();
        for (PictureMedia media : mediaList) {
            picList.add(media.getCompressPath());
        }
        AdoreImagePreview.showLocalUrls(this, picList, null, position, true, adapter);
    }
}
