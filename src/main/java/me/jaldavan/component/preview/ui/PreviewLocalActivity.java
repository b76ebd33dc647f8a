/*
 * Deletes photos locally without any server call. The current entry is removed from the list, then
 * the pager and indicator are refreshed, or the preview closes when no entries remain. A listener
 * that also implements PreviewDeleteListener then receives the removed URL and the position to
 * show next.
 */
package me.jaldavan.component.preview.ui;

import me.jaldavan.R;
import me.jaldavan.component.preview.AdoreImagePreview;
import me.jaldavan.component.preview.model.PreviewInfo;
import me.jaldavan.widget.toast.ToastManager;

public class PreviewLocalActivity extends PreviewCommonActivity {

    @Override
    protected void deletePhoto() {
        ToastManager.showRes(R.string.toast_album_delete_success);
        int curPosition;

        PreviewInfo info = previewInfos.get(position);

        int oldSize = previewInfos.size();
        previewInfos.remove(position);

        // The next position is the previous page, or 0 when the first page was removed; deleting
        // at position 3 reports 2.
        if (oldSize < 1 || position == 0) {
            curPosition = position;
        } else {
            curPosition = position - 1;
            if (curPosition < 0) {
                curPosition = 0;
            }
        }

        if (previewInfos.size() == 0) {
            onBackPressed();
        } else {
            pagerAdapter.notifyDataSetChanged();
        }

        updateIndicator();
        notifyPageChanged(-1, -1);

        AdoreImagePreview.PreviewClickListener listener = AdoreImagePreview.getClickListener();
        // Only a click listener that also implements PreviewDeleteListener hears about the
        // deletion.
        if (listener != null && listener instanceof AdoreImagePreview.PreviewDeleteListener) {
            AdoreImagePreview.PreviewDeleteListener deleteListener = (AdoreImagePreview.PreviewDeleteListener) listener;
            deleteListener.onPhotoDeleted(info.getUrl(), curPosition);
        }
    }
}
