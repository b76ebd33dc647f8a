package com.allaren.widget.videoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * A VideoView with release() to free the player and pausePlayback() for screens that leave.
 */
public class AdoreVideoView extends VideoView {

    public AdoreVideoView(Context context) {
        super(context);
    }

    public AdoreVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdoreVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void pausePlayback() {
        if (isPlaying()) {
            pause();
        }
    }

    public void release() {
        stopPlayback();
    }
}
