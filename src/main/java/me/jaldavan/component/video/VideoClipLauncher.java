/*
 * Opens VideoClipActivity for result with the source video path and optional duration limits, then
 * calls markLaunched on the caller. getPictureResult reads back the PictureMedia that the clip
 * screen stores under "result".
 */
package me.jaldavan.component.video;

import android.content.Intent;

import me.jaldavan.component.picture.model.PictureMedia;
import me.jaldavan.component.video.clip.ui.VideoClipActivity;
import me.jaldavan.ui.activity.base.BaseActivity;

public class VideoClipLauncher {

    public static void start(BaseActivity activity,String path, int reqCode){
        Intent intent = new Intent(activity, VideoClipActivity.class);
        intent.putExtra("path",path);
        activity.startActivityForResult(intent,reqCode);
        activity.markLaunched();
    }


    /**
     * maxDuration is sent only when positive and minDuration only when zero or more, so passing -1
     * for either leaves that extra out; minDuration goes under the key "minDuratino" exactly as
     * written.
     */
    public static void startForResult(BaseActivity activity,String path, int maxDuration, int minDuration, int requestCode) {
        Intent intent = new Intent(activity, VideoClipActivity.class);
        intent.putExtra("path", path);
        if (maxDuration > 0) {
            intent.putExtra("maxDuration", maxDuration);
        }
        if (minDuration >= 0) {
            intent.putExtra("minDuratino", minDuration);
        }
        activity.startActivityForResult(intent, requestCode);
        activity.markLaunched();
    }

    /**
     * Returns null when the result intent has no "result" extra, which is the case when the clip
     * screen finished without an output path; data itself must not be null.
     */
    public static PictureMedia getPictureResult(Intent data) {
        return data.getParcelableExtra("result");
    }

}
