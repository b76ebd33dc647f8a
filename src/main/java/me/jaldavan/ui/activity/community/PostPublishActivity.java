/*
 * Lets the user compose and publish a community post in one of two modes: text mode (postType 0),
 * with a 1000 length limit and up to six reorderable pictures, or vote mode (postType 1), with a
 * 300 length limit and a list of vote options. Launch extras set the type and an optional
 * preselected label before the layout is built. initData then wires the views, loads labels from
 * the cache or the network, and sets up the shared RecyclerView for the chosen mode. On submit,
 * text posts with pictures first run an ImageUploadTask whose listener calls publish with the
 * uploaded media, while all other posts call publish directly. publish fills the shared
 * PostPublishRequest, validates it, sends it, and on success opens the new post and broadcasts a
 * PostChangeEvent.
 */
package me.jaldavan.ui.activity.community;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.jaldavan.R;
import me.jaldavan.api.PostRequestFactory;
import me.jaldavan.api.request.ApiResult;
import me.jaldavan.api.request.ApiTask;
import me.jaldavan.api.request.DefaultTaskListener;
import me.jaldavan.component.upload.ImageUploadTask;
import me.jaldavan.component.picture.PictureSelector;
import me.jaldavan.component.picture.model.PictureConfig;
import me.jaldavan.component.picture.model.PictureMedia;
import me.jaldavan.component.preview.AdoreImagePreview;
import me.jaldavan.data.cache.CacheManager;
import me.jaldavan.model.bean.common.MediaBean;
import me.jaldavan.model.bean.community.PostBean;
import me.jaldavan.model.bean.community.PostLabelBean;
import me.jaldavan.model.bean.community.PostPublishRequest;
import me.jaldavan.model.event.PostChangeEvent;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.ui.adapter.base.BaseRecyclerAdapter;
import me.jaldavan.ui.adapter.view.AlbumAdapter;
import me.jaldavan.ui.adapter.view.VoteAdapter;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.FileUtils;
import me.jaldavan.util.Logger;
import me.jaldavan.util.NetworkUtils;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.helper.KeyboardHeightHelper;
import me.jaldavan.util.helper.ThreadUtils;
import me.jaldavan.widget.FlowLayout;
import me.jaldavan.widget.ScrollView;
import me.jaldavan.widget.check.SmoothCheckBox;
import me.jaldavan.widget.dialog.ConfirmDialog;
import me.jaldavan.widget.filter.EmoticonWatcher;
import me.jaldavan.widget.filter.LengthLimitFilter;
import me.jaldavan.widget.font.EmoticonEditText;
import me.jaldavan.widget.font.TextView;
import me.jaldavan.widget.recyclerview.decoration.ItemDecorationBuilder;
import me.jaldavan.widget.recyclerview.decoration.divider.DividerBuilder;
import me.jaldavan.widget.recyclerview.snap.GravitySnapHelper;
import me.jaldavan.widget.recyclerview.manager.FixLinearLayoutManager;
import me.jaldavan.widget.recyclerview.manager.FullyLinearLayoutManager;
import me.jaldavan.widget.toast.ToastManager;

public class PostPublishActivity extends BaseActivity implements View.OnClickListener,
        BaseRecyclerAdapter.OnItemClickListener, KeyboardHeightHelper.KeyboardHeightListener,
        FlowLayout.OnItemClickListener {

    /**
     * Source-only marker for postType. It lists no allowed values; the code itself treats 0 as
     * text mode and 1 as vote mode.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface POST_TYPE {
    }

    /**
     * Created in shouldAbortCreate and used both to send the post and to fetch labels.
     */
    PostRequestFactory requestFactory;

    /**
     * Serves as the LengthLimitFilter limit and as the denominator of the counter text, so each
     * setup method assigns it before calling setCountText.
     */
    private int maxLength = 300;

    private ScrollView scrollView;
    /**
     * Built once with postType and reused across submit attempts. Each publish call overwrites all
     * of its fields, so photos or options from an earlier attempt are replaced, or set to null.
     */
    private PostPublishRequest publishRequest;
    private EmoticonEditText contentEdit;
    private TextView countView;

    private AlbumAdapter albumAdapter;
    private VoteAdapter voteAdapter;
    /**
     * One list instance is shared by the AlbumAdapter, the drag callback, the picker config and
     * each ImageUploadTask. It is changed in place and never reassigned, so every holder keeps
     * seeing the current selection.
     */
    private List<PictureMedia> pictures = new ArrayList<>();

    /**
     * The currently chosen label, or null for none. It is set from the launch extra, a flow click,
     * or the label screen result, and cleared by the delete button.
     */
    private PostLabelBean postLabel;
    private View labelLayout;
    private TextView labelView;
    private View selectLabelLayout;
    private FlowLayout labelFlow;
    /**
     * Filled first from the cache and then possibly replaced by a network fetch. Its order defines
     * the indices used by onItemClick.
     */
    private List<PostLabelBean> labelList = new ArrayList<>();

    private SmoothCheckBox anonymousCheck;
    private View submitView;
    private ImageUploadTask uploadTask;
    private RecyclerView recyclerView;

    private ValueAnimator scrollAnimator;
    /**
     * The scroll view's height with the keyboard hidden, captured once on first focus. It is the
     * baseline for all keyboard animations and stays 0 until then.
     */
    private int scrollHeight;

    /**
     * Values other than 0 and 1 match neither setup method, because setupVoteMode returns early
     * unless the value is exactly 1.
     */
    @POST_TYPE
    private int postType;

    // 上传图片任务监听, 上传完图片后发表帖子
    ApiTask.TaskListener uploadListener = new DefaultTaskListener() {
        // Receives the uploaded media under "webMedias" and publishes them as the post's photos,
        // with no vote options.
        @Override
        public void onSuccess(ApiResult result) {
            super.onSuccess(result);
            List<MediaBean> medias = result.getParcelableList("webMedias");
            Logger.log("所有图片上传完成：" + medias.size());
            publish(medias, null);
        }

        @Override
        public void onFailure(ApiResult result, boolean isCanceled) {
            // Only logs the error stored under "error" and does not publish. A later submit reuses
            // the task if it is still running, and otherwise creates a new one.
            super.onFailure(result, isCanceled);
            Logger.log("图片上传有误" + result.getParcelable("error"));
        }
    };

    @Override
    protected boolean shouldAbortCreate(Bundle savedInstanceState) {
        // Reading the extras here, before the layout is built, makes postType and postLabel
        // available to initData. A missing "post_type" defaults to 0, which means text mode.
        postLabel = getIntent().getParcelableExtra("post_label");
        postType = getIntent().getIntExtra("post_type", 0);
        publishRequest = new PostPublishRequest(postType);
        requestFactory = new PostRequestFactory(this);
        return super.shouldAbortCreate(savedInstanceState);
    }

    @Override
    protected void onFirstFocus() {
        super.onFirstFocus();
        // Measured on first focus rather than during creation, because before layout the height
        // would still be 0.
        scrollHeight = scrollView.getHeight();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_post_publish;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Views must be looked up first, since both setup methods and the keyboard callbacks use
        // contentEdit, countView, recyclerView and scrollView.
        initViews();
        KeyboardHeightHelper.attach(this, this);

        // Only 0 selects text mode; any other value goes to setupVoteMode.
        if (postType == 0) {
            setupTextMode();
        } else {
            setupVoteMode();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initViews() {
        scrollView = findViewById(R.id.scroll_view);
        recyclerView = findViewById(R.id.recycler_view);

        contentEdit = findViewById(R.id.et_content);
        contentEdit.addEmoticonTextWatcher(new EmoticonWatcher());
        countView = findViewById(R.id.tv_count);

        labelLayout = findViewById(R.id.layout_label);
        labelView = findViewById(R.id.tv_label);
        selectLabelLayout = findViewById(R.id.layout_select_label);
        labelFlow = findViewById(R.id.flow_labels);
        labelFlow.setOnItemClickLister(this);
        labelFlow.setHorizontalSpacing(DensityUtils.dp(15.0F));
        labelFlow.setVerticalSpacing(DensityUtils.dp(15.0F));

        anonymousCheck = findViewById(R.id.check_anonymous);
        // The checkbox ignores its own taps, so the only way to toggle it is a click on
        // layout_anonymous. This keeps each tap to a single toggle.
        anonymousCheck.setClickable(false);

        submitView = findViewById(R.id.submit);
        submitView.setOnClickListener(this);
        submitView.setEnabled(true);
        ViewUtils.setSelectableBackground(submitView, true);

        ViewUtils.setDefaultTouchFeedback(submitView);

        findViewById(R.id.layout_anonymous).setOnClickListener(this);
        findViewById(R.id.btn_more_babel).setOnClickListener(this);
        findViewById(R.id.btn_delete_label).setOnClickListener(this);

        // 使在edit中能够滚动
        contentEdit.setOnTouchListener((v, event) -> onEditTouch(v, event));

        // Runs last because setLabel and refreshLabelViews touch the label views found above.
        loadLabels();
    }

    private void setupTextMode() {
        if (postType != 0) return;
        maxLength = 1000;

        LengthLimitFilter contentFilter = new LengthLimitFilter(maxLength);
        contentFilter.setOnChangeListener(f -> onTextCountChanged(f));
        contentEdit.addInputFilter(contentFilter);

        setCountText(0);

        // 每个图片宽度为屏幕宽度减去间隙后的 1/4.1
        int maxWidth = ViewUtils.getScreenWidthDefault() - DensityUtils.dp(2.0F) * 5;
        // Passed to the adapter as the item count. It equals the picker's maximum of 6 set in
        // onClick.
        int totalItem = 6;

        maxWidth *= 1D;

        FixLinearLayoutManager manager = new FixLinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(manager);
        recyclerView.setHasFixedSize(true);
        recyclerView.getLayoutManager().setAutoMeasureEnabled(true);

        // 滚动结束时按 END 对齐
        GravitySnapHelper helper = new GravitySnapHelper(Gravity.END);
        helper.attachToRecyclerView(recyclerView);

        // Item width worked example: on a 1080 px screen where dp(2) is 6 px, maxWidth is 1080 -
        // 30 = 1050, and each item is (int)(1050 / 4.1) = 256 px. About four pictures fit, with a
        // sliver of the next one showing.
        albumAdapter = new AlbumAdapter(recyclerView, this, pictures, (int) (maxWidth / 4.1D), totalItem);
        albumAdapter.setItemClickListener(this);
        recyclerView.setAdapter(albumAdapter);

        ItemTouchHelper touchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, 0) {
            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Items of view type 0 cannot move. Every other item can be dragged left or right.
                // No swipe flags are ever given, so onSwiped is never reached.
                int type = albumAdapter.getItemViewType(viewHolder.getAdapterPosition());
                if (type == 0) {
                    return makeMovementFlags(0, 0);
                } else {
                    return makeMovementFlags(ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
                }
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // ItemTouchHelper reports each step as the dragged item passes a neighbour, so one
                // swap per call keeps pictures in the displayed order.
                int fromPosition = viewHolder.getAdapterPosition();
                int toPosition = target.getAdapterPosition();

                Logger.log("========onMove %d,%d", fromPosition, toPosition);
                // 拖拽到避免非法位置
                if (toPosition >= pictures.size()) return false;

                // 重新设置数据
                Collections.swap(pictures, fromPosition, toPosition);
                // The backing list is swapped before notifyItemMoved, so the adapter reads data
                // that already matches the new positions.
                albumAdapter.notifyItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());

                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {

            }

        });

        touchHelper.attachToRecyclerView(recyclerView);
    }

    private void setupVoteMode() {
        // Returns early unless postType is exactly 1, so no adapter is installed for any other
        // value.
        if (postType != 1) return;
        maxLength = 300;

        LengthLimitFilter contentFilter = new LengthLimitFilter(maxLength);
        contentFilter.setOnChangeListener(f -> onVoteCountChanged(f));
        contentEdit.addInputFilter(contentFilter);

        setCountText(0);

        // The separator line is shown only in vote mode.
        findViewById(R.id.view_vote_line).setVisibility(View.VISIBLE);

        FullyLinearLayoutManager manager = new FullyLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(manager);
        recyclerView.setHasFixedSize(true);

        // With nested scrolling off, the outer scroll view handles scrolling and the list does not
        // scroll on its own.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.addItemDecoration(new DividerBuilder(this)
                .setOrientation(ItemDecorationBuilder.VERTICAL)
                .setColor(getResources().getColor(R.color.gray_line))
                .setSize(DensityUtils.dp(15.0F))
                .build());

        // Unlike text mode, the adapter here owns its option list, which is read through getItems.
        voteAdapter = new VoteAdapter(activity, recyclerView);
        recyclerView.setAdapter(voteAdapter);

        // vote 的拖拽与滑动删除
        ItemTouchHelper touchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, 0) {
            @Override
            public boolean isLongPressDragEnabled() {
                // Long-press drag is disabled, so a drag must be started explicitly through the
                // helper that is stored as a tag on recyclerView below.
                return false;
            }

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                int type = voteAdapter.getItemViewType(viewHolder.getAdapterPosition());
                if (type == 0) {
                    return makeMovementFlags(0, 0);
                } else {
                    // Swipe-to-delete is offered only while more than two options exist. For
                    // example, with 3 options one swipe is allowed, leaving 2, and after that the
                    // swipe flags are 0. Dragging up or down is always allowed for items not of
                    // type 0.
                    int swipeFlags = voteAdapter.getItems().size() > 2
                            ? ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT
                            : 0;
                    return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, swipeFlags);
                }
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                List<String> items = voteAdapter.getItems();
                int fromPosition = viewHolder.getAdapterPosition();
                int toPosition = target.getAdapterPosition();

                // 拖拽到避免非法位置
                if (toPosition >= items.size()) return false;

                Collections.swap(items, fromPosition, toPosition);
                // 重新绑定文字
                voteAdapter.bindTitle(viewHolder, toPosition);
                voteAdapter.bindTitle(target, fromPosition);
                voteAdapter.notifyItemMoved(fromPosition, toPosition);

                return true;
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                super.onSelectedChanged(viewHolder, actionState);
                // If a swipe starts while two or fewer options remain, the user is told that at
                // least two options are required.
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE
                        && voteAdapter.getItems().size() <= 2) {
                    Logger.log("不能滑动删除了");
                    ToastManager.showError("投票数不能少于2项");
                }
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
                int from = viewHolder.getAdapterPosition();
                // The item is removed from the adapter's own list so that getItems and
                // getNonEmptyItems stop seeing it.
                voteAdapter.getItems().remove(from);
                voteAdapter.notifyItemRemoved(from);

                // 延时刷新全部条目
                ThreadUtils.runOnMainThread(() -> notifyChanged(), 300L);
            }

            private void notifyChanged() {
                voteAdapter.notifyDataSetChanged();
            }

        });

        touchHelper.attachToRecyclerView(recyclerView);
        // Stored on the RecyclerView under R.id.touch_helper, so code that holds only the view can
        // reach the helper.
        recyclerView.setTag(R.id.touch_helper, touchHelper);
    }

    private void loadLabels() {
        // A preselected label is shown at once, before the label list arrives. The cached list is
        // read asynchronously under PostLabelActivity's cache key and handed to onLabelsLoaded.
        if (postLabel != null) {
            setLabel(postLabel);
        }
        CacheManager.getInstance().getListAsync(PostLabelActivity.getCacheKey(),
                PostLabelBean.class, labels -> onLabelsLoaded(labels));
    }

    @Override
    public void onClick(View v) {
        // Briefly disables the tapped view so that a quick double tap cannot submit twice or open
        // the label screen twice.
        ViewUtils.disableClickTemporarily(v);
        switch (v.getId()) {
            case R.id.submit:
                onSubmit();
                break;
            case R.id.layout_anonymous:
                anonymousCheck.toggle();
                break;
            case R.id.btn_more_babel:
                Intent intent = new Intent(this, PostLabelActivity.class);
                // Passes the label last written into publishRequest, which only publish sets. The
                // chosen label comes back in onActivityResult under request code 102.
                intent.putExtra("extra_label", publishRequest.getPostLabel());
                startActivityForResult(intent, 102);
                enterFromRight();
                break;
            case R.id.btn_delete_label:
                clearLabel();
                break;
        }
    }

    private void onSubmit() {
        // In text mode with pictures, a running upload task is reused and a stopped one is
        // replaced with a task built for the current pictures. Without pictures, any running
        // upload is cancelled and the post is published at once. In vote mode, only the non-empty
        // options are sent.
        if (postType == 0) {
            if (pictures.size() > 0) {
                showLoading();

                // 上传任务不在运行时重新创建
                if (uploadTask == null || !uploadTask.isRunning()) {
                    if (uploadTask != null) {
                        uploadTask.cancelTask();
                    }

                    uploadTask = new ImageUploadTask(this, pictures);
                }

                // 上传结束回调同发表帖子
                uploadTask.execute(uploadListener);
            } else {
                if (uploadTask != null && uploadTask.isRunning()) {
                    uploadTask.cancelTask();
                }

                // 图片没有直接走发表流程
                publish(null, null);
            }
        } else if (postType == 1) {
            publish(null, voteAdapter.getNonEmptyItems());
        }
    }

    private void publish(@Nullable List<MediaBean> medias, @Nullable List<String> options) {
        // Every field is rewritten on each call. Anonymous is sent as 1 or 0, and the content is
        // normalized before it is set.
        publishRequest.setPostLabel(postLabel);
        publishRequest.setAnonymous(anonymousCheck.isChecked() ? 1 : 0);
        publishRequest.setContent(StringUtils.normalize(contentEdit.getText().toString()));
        publishRequest.setPhotos(medias);
        publishRequest.setVote(options);
        publishRequest.setPostLabel(postLabel);

        // Any non-empty validation message is shown and the request is not sent.
        String error = publishRequest.getErrorMessage();
        if (!TextUtils.isEmpty(error)) {
            ToastManager.showError(error);
            return;
        }

        requestFactory.createForum(publishRequest).startWithListener(new DefaultTaskListener() {

            @Override
            public void onSuccess(ApiResult result) {
                super.onSuccess(result);

                // When "postResult" holds a post, this screen finishes and opens the post's
                // details. It then broadcasts a PostChangeEvent with code 2 and this class's name,
                // and passes each non-empty compressed picture path to FileUtils.ensureCacheFile.
                PostBean post = result.getParcelable("postResult");
                if (post != null) {
                    finish();
                    PostDetailsActivity.launch(PostPublishActivity.this, post);
                    enterFromRight();
                    org.greenrobot.eventbus.EventBus.getDefault().post(new PostChangeEvent(post,
                            2,
                            PostPublishActivity.this.getClass().getName()));

                    if (pictures != null && pictures.size() > 0) {
                        for (PictureMedia item : pictures) {
                            String path = item.getCompressPath();
                            if (!TextUtils.isEmpty(path)) {
                                FileUtils.ensureCacheFile(new File(path));
                            }
                        }
                    }
                } else {
                    // A success response without a post is reported to the user with a short
                    // delay.
                    ToastManager.showDelayed("发布失败", 10L);
                }
            }

            @Override
            public void onFailure(ApiResult result, boolean isCanceled) {
                super.onFailure(result, isCanceled);
            }
        });
    }

    /**
     * A null cache result leaves labelList as it was. The raw List from the cache callback is
     * copied in without a type check.
     */
    private void onLabelsLoaded(List result) {
        if (result != null) {
            labelList.clear();
            //noinspection unchecked
            labelList.addAll(result);
            refreshLabelViews();
        }

        // Fetches from the network when no labels are known or the cache is older than 10 * 60 *
        // 1000 = 600000 ms, which is ten minutes.
        if (labelList.size() == 0
                || CacheManager.getInstance().isExpired(PostLabelActivity.getCacheKey(), 10 * 60 * 1000L)) {
            fetchLabels();
        }
    }

    private void fetchLabels() {
        // The task is kept in requestTasks while it runs and is removed in onFinish.
        ApiTask task = requestFactory.getLabels()
                .startWithListener(new DefaultTaskListener() {
                    @Override
                    public void onFinish(ApiTask task) {
                        super.onFinish(task);
                        requestTasks.remove(task);
                    }

                    @Override
                    public void onSuccess(ApiResult result) {
                        super.onSuccess(result);

                        List<PostLabelBean> labels = result.getParcelableList("labels");
                        // Only a non-empty response replaces the list; an empty or missing one
                        // keeps the cached labels. The views are refreshed either way.
                        if (labels != null && labels.size() > 0) {
                            labelList.clear();
                            labelList.addAll(0, labels);
                        }
                        refreshLabelViews();
                    }

                    @Override
                    public void onFailure(ApiResult result, boolean isCanceled) {
                        super.onFailure(result, true);
                        refreshLabelViews();
                    }
                });
        requestTasks.add(task);
    }

    @Override
    public void onItemClick(int position, View view) {
        // Maps the flow position onto labelList. An out-of-range position clears the label.
        setLabel(position >= 0 && position < labelList.size() ? labelList.get(position) : null);
    }

    /**
     * A null label hides the selected-label row. Refreshing the flow afterwards hides the newly
     * chosen label there and shows the previous one again.
     */
    private void setLabel(@Nullable PostLabelBean label) {
        postLabel = label;
        if (label == null) {
            selectLabelLayout.setVisibility(View.GONE);
        } else {
            selectLabelLayout.setVisibility(View.VISIBLE);
            labelView.setText(label.getContent());
        }
        refreshLabelViews();
    }

    private void clearLabel() {
        setLabel(null);
    }

    /**
     * Rebuilds the flow from scratch with at most the first 10 labels, and hides the whole section
     * when there are none. Labels with a score above 0 use tag style 3; the others use style 4.
     */
    private void refreshLabelViews() {
        labelFlow.removeAllViews();
        if (labelList.size() == 0) {
            labelLayout.setVisibility(View.GONE);
            return;
        }

        labelLayout.setVisibility(View.VISIBLE);

        for (int i = 0; i < labelList.size() && i < 10; i++) {
            PostLabelBean label = labelList.get(i);
            TextView button = ViewUtils.addTagView(labelFlow, label.getContent(),
                    label.getScore() > 0 ? 3 : 4);

            // 选中的标签隐藏
            if (this.postLabel != null && label.getId() == this.postLabel.getId() && button != null) {
                button.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(Object tag, View view, int pos) {
        // Handles taps from the album adapter and ignores them outside text mode. A null tag opens
        // the picker with the current selection: camera shown, compression to 1000 by 1000, at
        // most 6 items, request code 101. Any other tag previews the compressed paths, starting at
        // the tapped position.
        if (postType != 0) return;

        ViewUtils.disableClickTemporarily(view);
        if (tag == null) {
            PictureConfig config = new PictureConfig.Builder().setSelectMedia(pictures)
                    .setCompressFlag(1)
                    .setCompressH(1000).setCompressW(1000)
                    .setShowCamera(true).setCompress(true)
                    .setSelectMode(1)
                    .setMaxSelectNum(6).build();
            PictureSelector.open(this, config, 101);
        } else {
            ArrayList<String> paths = new ArrayList<>();
            for (PictureMedia item : pictures) {
                paths.add(item.getCompressPath());
            }

            AdoreImagePreview.showLocalUrls(this, paths, null, pos, true, albumAdapter);
        }
    }

    private boolean onEditTouch(View v, MotionEvent event) {
        // Returning false below lets the EditText still handle the touch itself. Only the parent's
        // interception is changed.
        if (contentEdit.isScrollable()) {
            // 不能滚则让父控件自己处理, 可以滚动先不交给父控件处理
            v.getParent().requestDisallowInterceptTouchEvent(true);
            // 抬起后交还给父控件处理
            if (event.getAction() == MotionEvent.ACTION_UP) {
                v.getParent().requestDisallowInterceptTouchEvent(false);
            }
        }

        return false;
    }

    private void onTextCountChanged(float f) {
        // Truncates the filter's count to an int before showing it.
        int count = (int) f;
        setCountText(count);
    }

    private void onVoteCountChanged(float f) {
        int count = (int) f;
        setCountText(count);
    }

    private void setCountText(int count) {
        // For example, in text mode before any typing this reads "0/1000".
        countView.setText(count + "/" + maxLength);
    }

    private void onPicturesPicked(Intent data) {
        // Clears and refills the same list instance, so the adapter and any new upload task see
        // the new selection.
        pictures.clear();
        for (PictureMedia media : PictureSelector.obtainResult(data)) {
            pictures.add(media);
        }

        refreshPictures();
    }

    private void refreshPictures() {
        albumAdapter.notifyDataSetChanged();
        // Scrolls to the slot after the last picture. For example, with 3 pictures it scrolls to
        // position 3.
        recyclerView.smoothScrollToPosition(pictures.size());

        // An earlier task was built for the old selection, so it is cancelled and dropped. A new
        // one is created only when there are pictures and the network is connected, and onSubmit
        // reuses it while it is running.
        if (uploadTask != null) {
            uploadTask.cancelTask();
            uploadTask = null;
        }

        if (pictures.size() <= 0 || !NetworkUtils.isConnected(this)) return;

        uploadTask = new ImageUploadTask(this, pictures);
        uploadTask.reLogin();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled results are ignored, so data is read only on RESULT_OK. Code 101 is the
        // picture picker and 102 is the label screen, where a null "label" clears the selection.
        if (resultCode != Activity.RESULT_OK) return;

        if (requestCode == 101) {
            onPicturesPicked(data);
        } else if (requestCode == 102) {
            PostLabelBean label = data.getParcelableExtra("label");
            setLabel(label);
        }
    }

    @Override
    public void onHeightChanged(int height) {
        // Cancels any running animation first so that two animations never drive the height at
        // once.
        if (scrollAnimator != null && scrollAnimator.isRunning()) {
            scrollAnimator.cancel();
        }
        // Always starts from the baseline height. For example, with scrollHeight 1600 and a
        // keyboard height of 700, the view animates from 1600 to 900 over 200 ms.
        int end = scrollHeight - height;
        scrollAnimator = ViewUtils.animateHeightBetween(scrollView, scrollHeight, end, 200);
    }

    @Override
    public void onKeyboardHidden() {
        if (scrollAnimator != null && scrollAnimator.isRunning()) {
            scrollAnimator.cancel();
        }
        // 键盘隐藏后让scrollView复位
        if (scrollHeight > 0) {
            // Restores the baseline height over 300 ms, but only once it has been measured on
            // first focus.
            scrollAnimator = ViewUtils.animateHeightTo(scrollView, scrollHeight, 300);
        }
    }

    @Override
    public void onBackPressed() {
        // With no pictures and empty text, the screen closes straight away. Otherwise a confirm
        // dialog must be accepted before finishing, and both paths use the exit-to-bottom
        // animation.
        if (pictures.size() <= 0
                && !StringUtils.isNotEmpty(contentEdit.getText().toString())) {
            super.onBackPressed();
            exitToBottom();
        } else {
            new ConfirmDialog(activity, R.string.community_publish_exit) {
                @Override
                public void onConfirmClick(View view) {
                    super.onConfirmClick(view);
                    finish();
                    exitToBottom();
                }
            }.show();
        }
    }

}
