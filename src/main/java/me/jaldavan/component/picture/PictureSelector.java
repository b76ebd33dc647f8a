/*
 * Starts the picker screen for a result and unpacks the chosen media from the Intent returned to
 * the caller's onActivityResult.
 */
package me.jaldavan.component.picture;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import me.jaldavan.component.picture.model.PictureConfig;
import me.jaldavan.component.picture.model.PictureMedia;
import me.jaldavan.component.picture.ui.PictureCameraActivity;
import me.jaldavan.component.picture.ui.PictureImageGridActivity;

/**
 * 图片选择器入口：打开选择界面，并从返回的 Intent 里读出选中的媒体
 */
public class PictureSelector {

    /**
     * The class holds only static helpers and is never instantiated.
     */
    private PictureSelector() {
    }

    /**
     * 打开选择界面（selectMode 3 直接拍照），结果通过 requestCode 回到 activity 的 onActivityResult
     */
    public static void open(Activity activity, PictureConfig config, int requestCode) {
        // Any selectMode other than 3 opens the grid screen.
        Intent intent = new Intent(activity, config.getSelectMode() == 3
                ? PictureCameraActivity.class : PictureImageGridActivity.class);
        intent.putExtra("function_config", config);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 选中的媒体；没有结果时是空列表
     */
    public static List<PictureMedia> obtainResult(Intent data) {
        // A null Intent, or one without the result extra, gives a fresh empty list, so callers
        // never get null.
        ArrayList<PictureMedia> result = data == null ? null
                : data.<PictureMedia>getParcelableArrayListExtra("result");
        return result != null ? result : new ArrayList<PictureMedia>();
    }
}
