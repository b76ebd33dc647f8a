/*
 * Collects a feedback text, a contact phone, a contact name and a set of picked pictures, then
 * posts them with AppApi.feedback. initData binds the views, builds a horizontal picture strip and
 * prefills the phone from the session. The strip works on selectedMedia, the same list that is
 * handed to the adapter and to the picker config. The picker reports back through onActivityResult
 * with request code 101; that replaces the selection and refreshes the strip, while tapping a
 * picture opens a preview instead. Keyboard callbacks animate the scroll area against the height
 * captured in onFirstFocus.
 */
package me.jaldavan.ui.activity.register;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.jaldavan.R;
import me.jaldavan.api.AppApi;
import me.jaldavan.api.request.ApiResult;
import me.jaldavan.api.request.ApiTask;
import me.jaldavan.api.request.DefaultTaskListener;
import me.jaldavan.component.picture.PictureSelector;
import me.jaldavan.component.picture.model.PictureConfig;
import me.jaldavan.component.picture.model.PictureMedia;
import me.jaldavan.component.preview.AdoreImagePreview;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.model.bean.User;
import me.jaldavan.ui.adapter.base.BaseRecyclerAdapter;
import me.jaldavan.ui.adapter.view.AlbumAdapter;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.helper.KeyboardHeightHelper;
import me.jaldavan.widget.font.EditText;
import me.jaldavan.widget.recyclerview.snap.GravitySnapHelper;
import me.jaldavan.widget.recyclerview.manager.FixLinearLayoutManager;
import me.jaldavan.widget.toast.ToastManager;

public class FeedBackActivity extends BaseActivity implements BaseRecyclerAdapter.OnItemClickListener,
        KeyboardHeightHelper.KeyboardHeightListener {
    private EditText editContent;
    private EditText editContactPhone;
    private EditText editContact;
    private View scrollView;
    private RecyclerView recyclerView;

    private AlbumAdapter pictureAdapter;
    /**
     * One list instance is kept and changed in place (clear, addAll, swap), because the same
     * reference is passed to the adapter and to the picker config.
     */
    private List<PictureMedia> selectedMedia = new ArrayList<>();

    private ValueAnimator scrollAnimator;
    /**
     * Stays 0 until onFirstFocus records the laid-out height; onKeyboardHidden skips restoring
     * while it is still 0.
     */
    private int scrollViewHeight;


    /**
     * The picker result is taken as the whole selection, so the old list is cleared rather than
     * appended to; the picker was opened with the current selection via setSelectMedia.
     */
    private void handlePickedPictures(Intent data) {
        selectedMedia.clear();
        List<PictureMedia> list = PictureSelector.obtainResult(data);
        selectedMedia.addAll(list);
        refreshPictureList();
    }

    private void setupPictureList() {
        recyclerView.setLayoutManager(new FixLinearLayoutManager(
                this, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setHasFixedSize(true);
        recyclerView.getLayoutManager().setAutoMeasureEnabled(true);

        GravitySnapHelper snapHelper = new GravitySnapHelper(Gravity.END);
        snapHelper.attachToRecyclerView(recyclerView);

        // Five 2dp gaps are taken off the screen width and the rest is divided by 4.1. For
        // example, at 3x density on a 1080px screen: (1080 - 5*6) / 4.1 = 1050 / 4.1, which
        // truncates to 256px per tile.
        int availableWidth = (int) ((ViewUtils.getScreenWidthDefault() - DensityUtils.dpToPx(2.0F) * 5)
                * 1.0 / (4 + 0.1));
        pictureAdapter = new AlbumAdapter(
                recyclerView, this, selectedMedia, availableWidth, 4);
        pictureAdapter.setItemClickListener(this);
        recyclerView.setAdapter(pictureAdapter);

        ItemTouchHelper touchHelper = new ItemTouchHelper(
                new ItemTouchHelper.SimpleCallback(0, 0) {
                    @Override
                    public int getMovementFlags(RecyclerView recyclerView,
                                                RecyclerView.ViewHolder viewHolder) {
                        // Items of view type 0 get no movement flags and cannot be dragged. Every
                        // other item may be dragged left or right, and swiping stays off because
                        // the swipe flags are 0.
                        int position = viewHolder.getAdapterPosition();
                        int type = pictureAdapter.getItemViewType(position);
                        if (type == 0) {
                            return 0;
                        }
                        return makeMovementFlags(
                                ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
                    }

                    @Override
                    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                          RecyclerView.ViewHolder target) {
                        int from = viewHolder.getAdapterPosition();
                        int to = target.getAdapterPosition();
                        // Drops on adapter positions at or past the media count are refused. With
                        // 3 pictures, a target of 3 or more returns false, so nothing moves
                        // outside the list.
                        if (to >= selectedMedia.size()) {
                            return false;
                        }
                        // The backing list is swapped before notifying, so the adapter's data
                        // already matches the moved views when it rebinds.
                        Collections.swap(selectedMedia, from, to);
                        pictureAdapter.notifyItemMoved(
                                viewHolder.getAdapterPosition(), target.getAdapterPosition());
                        return true;
                    }

                    @Override
                    public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
                    }
                });
        touchHelper.attachToRecyclerView(recyclerView);
    }

    /**
     * The logged-in user's non-empty phone takes precedence over the number saved in the session.
     * A "+86" prefix is stripped, so the field holds the bare number. If both sources yield null,
     * the field is left untouched.
     */
    private void fillContactPhone() {
        User user = UserSession.getUser();
        String phone = UserSession.getPhoneNumber();
        if (user != null && !TextUtils.isEmpty(user.getPhone())) {
            phone = user.getPhone();
        }
        if (phone != null) {
            phone = phone.replace("+86", "");
            editContactPhone.setText(phone);
        }
    }

    private void refreshPictureList() {
        pictureAdapter.notifyDataSetChanged();
        // Index selectedMedia.size() is the adapter position just after the last picture.
        recyclerView.smoothScrollToPosition(selectedMedia.size());
    }


    @Override
    public void onHeightChanged(int height) {
        // A running animator is cancelled first so two animations never drive the padding at once.
        // The new one goes from scrollViewHeight to scrollViewHeight - height over 200ms; for
        // example, 1600 and a 700px keyboard give 1600 to 900.
        if (scrollAnimator != null && scrollAnimator.isRunning()) {
            scrollAnimator.cancel();
        }
        scrollAnimator = ViewUtils.animatePaddingBottom(
                scrollView, scrollViewHeight, scrollViewHeight - height, 200);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_feedback;
    }

    @Override
    protected void initData(Bundle bundle) {
        editContent = findViewById(R.id.edit_content);
        editContactPhone = findViewById(R.id.edit_contact_phone);
        editContact = findViewById(R.id.edit_contact);
        scrollView = findViewById(R.id.scroll_view);
        recyclerView = findViewById(R.id.recycler_view);

        View view = findViewById(R.id.submit);
        ViewUtils.setSelectableBackground(view, true);
        ViewUtils.setDefaultTouchFeedback(view);

        KeyboardHeightHelper.attach(this, this);

        setupPictureList();
        fillContactPhone();
    }

    @Override
    protected void onFirstFocus() {
        super.onFirstFocus();
        // The view's height is only known after layout, so it is read here rather than in
        // initData.
        scrollViewHeight = scrollView.getHeight();
    }

    @Override
    public void onKeyboardHidden() {
        if (scrollAnimator != null && scrollAnimator.isRunning()) {
            scrollAnimator.cancel();
        }
        // If no height has been captured yet, nothing is animated back.
        if (scrollViewHeight > 0)
            scrollAnimator = ViewUtils.animateHeightTo(scrollView, scrollViewHeight, 300);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed picker result leaves the current selection as it was.
        if (resultCode != RESULT_OK) {
            return;
        }

        if (requestCode == 101) {
            handlePickedPictures(data);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        exitToBottom();
    }

    @Override
    public void onClick(Object tag, View view, int position) {
        ViewUtils.disableClickTemporarily(view);
        // A null tag opens the picker preloaded with the current selection. It compresses to
        // 1000x1000, offers the camera and allows at most 4 items. Request code 101 is the one
        // onActivityResult checks.
        if (tag == null) {  // select picture button
            PictureSelector.open(this, new PictureConfig.Builder()
                    .setSelectMedia(selectedMedia)
                    .setCompressFlag(1).setCompressH(1000).setCompressW(1000)
                    .setShowCamera(true).setCompress(true).setSelectMode(1).setMaxSelectNum(4).build(),
                    101);
        } else {
            // The preview receives the compressed paths in the current list order (after any
            // drags) and opens at the tapped position.
            ArrayList<String> list = new ArrayList<>();
            for (PictureMedia media : selectedMedia) {
                list.add(media.getCompressPath());
            }
            AdoreImagePreview.showLocalUrls(this, list, null, position, true, pictureAdapter);
        }
    }

    @Override
    protected boolean shouldCheckRegister() {
        return false;
    }

    /**
     * Content, phone and contact are checked in that order. The first failure shows its toast and
     * returns before any request is made.
     */
    public void submit(View view) {
        ViewUtils.disableClickTemporarily(view);
        String content = StringUtils.trim(editContent.getText().toString());
        if (StringUtils.isEmpty(content)) {
            ToastManager.showErrorRes(R.string.toast_feedback_content_null);
            return;
        }
        String phone = StringUtils.trim(editContactPhone.getText().toString());
        // An 11-character number selects the regional check in isPhone; any other length is
        // validated in the other mode.
        boolean regionalPhone = phone.length() == 11;
        if (!StringUtils.isPhone(phone, regionalPhone)) {
            ToastManager.showErrorRes(R.string.toast_reg_phone_invalid);
            return;
        }
        String contact = StringUtils.trim(editContact.getText().toString());
        if (StringUtils.isEmpty(contact)) {
            ToastManager.showErrorRes(R.string.toast_feedback_contact_null);
            return;
        }
        // The task is tracked in requestTasks until onFinish removes it, whether it succeeded or
        // failed. On success, the server message is toasted after 500ms and the screen closes
        // through onBackPressed, so exitToBottom still runs.
        ApiTask task = new AppApi(activity).feedback(content, phone, contact, selectedMedia)
                .startWithListener(new DefaultTaskListener() {
                    @Override
                    public void onSuccess(ApiResult result) {
                        super.onSuccess(result);
                        ToastManager.showDelayed(result.getMessage(), 500L);
                        FeedBackActivity.this.onBackPressed();
                    }

                    @Override
                    public void onFinish(ApiTask task) {
                        super.onFinish(task);
                        requestTasks.remove(task);
                    }
                });
        requestTasks.add(task);
    }
}
