/*
 * Adds a back button, an optional delete button and a page indicator to the base preview. The
 * indicator shows dots for up to 12 pages and "n / total" text above that. Deleting goes delete()
 * → confirm dialog 1 → deletePhoto, which calls the server; on success loadImage rebuilds the list
 * from the session user's photos and then refreshes the pager and indicator, or closes the preview
 * once the list is empty.
 */
package me.jaldavan.component.preview.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import java.util.List;
import java.util.Locale;

import me.jaldavan.R;
import me.jaldavan.api.UserApi;
import me.jaldavan.api.request.ApiResult;
import me.jaldavan.api.request.DefaultTaskListener;
import me.jaldavan.component.preview.model.PreviewInfo;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.model.bean.User;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.widget.PagerIndicator;
import me.jaldavan.widget.dialog.ConfirmDialog;
import me.jaldavan.widget.font.TextView;
import me.jaldavan.widget.toast.ToastManager;

public class PreviewCommonActivity extends PreviewBaseActivity {

    protected PagerIndicator pagerIndicator;
    protected TextView indicatorText;
    protected View backButton;
    private View deleteButton;
    private boolean deleteSupported;

    @Override
    public void onPageScroll(float progress, int alpha) {
        super.onPageScroll(progress, alpha);

        // Views are assigned in initData, so a drag before then skips the fades; indicatorText is
        // set in the same step as pagerIndicator.
        if (backButton == null || pagerIndicator == null) {
            return;
        }
        backButton.setAlpha(progress);
        pagerIndicator.setAlpha(progress);
        indicatorText.setAlpha(progress);

        if (deleteSupported) {
            deleteButton.setAlpha(progress);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_preview_common;
    }

    @Override
    public int getStartIndex(int position) {
        // After a server delete starts, every fragment gets start index 1 instead of the base
        // value.
        if (!useSingleLoad) {
            return 1;
        }
        return super.getStartIndex(position);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);

        deleteSupported = config.isSupportDelete();
        backButton = findViewById(R.id.btn_back);
        deleteButton = findViewById(R.id.btn_delete);
        pagerIndicator = (PagerIndicator) findViewById(R.id.indicator);
        indicatorText = (TextView) findViewById(R.id.tv_indicator);

        updateIndicator();

        deleteButton.setVisibility(deleteSupported ? View.VISIBLE : View.INVISIBLE);
    }

    protected void updateIndicator() {
        int count = previewInfos.size();

        // With 12 pages dots are used; with 13 pages at position 4 the text reads "5 / 13".
        if (count <= 12) {
            pagerIndicator.setVisibility(View.VISIBLE);
            indicatorText.setVisibility(View.INVISIBLE);
            pagerIndicator.setPagesCount(count);
            pagerIndicator.setCurIndex(position);
            return;
        }

        pagerIndicator.setVisibility(View.INVISIBLE);
        indicatorText.setVisibility(View.VISIBLE);
        indicatorText.setText(String.format(Locale.getDefault(), "%d / %d", position + 1, count));
    }

    public void delete(View view) {
        // When deleting is not supported, the tapped view is hidden and nothing else happens.
        if (!deleteSupported) {
            view.setVisibility(View.INVISIBLE);
            return;
        }

        // Blocks repeated taps for a short while so the dialog is not requested twice.
        ViewUtils.disableClickTemporarily(view);
        showDialog(1);
    }

    protected void deletePhoto() {
        useSingleLoad = false;
        // Deletes by the current page's URL; the list is refreshed only from onSuccess.
        new UserApi(this).deletePhotos(previewInfos.get(position).getUrl()).execute(new DefaultTaskListener() {
            @Override
            public void onSuccess(ApiResult response) {
                super.onSuccess(response);
                loadImage(position);
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        if (id == 1) {
            return new ConfirmDialog(activity, R.string.dialog_delete_photos) {
                @Override
                public void onConfirmClick(View view) {
                    super.onConfirmClick(view);
                    deletePhoto();
                }
            };
        }

        return super.onCreateDialog(id);
    }

    /**
     * Shows the success toast first, then returns without refreshing when no user is in session.
     */
    private void loadImage(final int position) {
        ToastManager.showRes(R.string.toast_album_delete_success);
        int curPosition;

        if (previewInfos.size() < 1 || position == 0) {
            curPosition = position;
        } else {
            curPosition = position - 1;
        }

        User user = UserSession.getUser();
        if (user == null) {
            return;
        }

        List<String> photos = user.getPhotos();

        removeDeletedPhotos(photos);

        if (previewInfos.size() == 0) {
            onBackPressed();
        } else if (pagerAdapter != null) {
            pagerAdapter.notifyDataSetChanged();
        }

        updateIndicator();
        notifyPageChanged(-1, -1);

    }

    boolean useSingleLoad = true;

    /**
     * Keeps only entries whose URL still appears in the session photo list; a null or empty list
     * clears everything. Walking backwards keeps removals from shifting entries not yet visited;
     * with URLs [a,b,c] and photos [a,c], only b is removed.
     */
    private void removeDeletedPhotos(List<String> photos) {
        if (photos == null || photos.size() == 0) {
            previewInfos.clear();
            return;
        }

        // 从后往前移除
        for (int i = previewInfos.size() - 1; i >= 0; i--) {

            PreviewInfo info = previewInfos.get(i);

            boolean isTargetDeleted = true;
            for (String uri : photos) {
                if (info.getUrl().equals(uri)) {
                    isTargetDeleted = false;
                    break;
                }
            }

            if (isTargetDeleted) {
                previewInfos.remove(info);
            }
        }
    }

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        // super.initData can call onPageSelected(0) before the indicator is looked up, so it may
        // still be null here.
        if (pagerIndicator == null) {
            return;
        }
        updateIndicator();
    }

}
