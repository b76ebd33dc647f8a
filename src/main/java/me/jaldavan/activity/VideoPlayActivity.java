/*
 * Plays the URI passed in the "video" intent extra in a loop, in a full-width area whose height is
 * set from its width. onCreate only reads the extra and looks up the views. Sizing, the source and
 * playback all start in onWindowVisible, once the window has been laid out. The loading background
 * and spinner stay visible until the player reports it is prepared.
 */
package me.jaldavan.activity;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.VideoView;

import me.jaldavan.R;
import me.jaldavan.activity.base.BaseActivity;
import me.jaldavan.util.ViewUtils;

public class VideoPlayActivity extends BaseActivity {

    private VideoView videoView;
    private String video;
    private ProgressBar progressLoading;
    private View layoutBg;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_play);

        video = getIntent().getStringExtra("video");
        videoView = (VideoView) findViewById(R.id.videoView);
        progressLoading = (ProgressBar) findViewById(R.id.progressLoading);
        layoutBg = findViewById(R.id.layoutBg);
    }

    @Override
    protected void onWindowVisible() {
        super.onWindowVisible();

        // Runs here rather than in onCreate because it reads the measured width of the video area,
        // which is still zero before the first layout.
        setVideoSize();

        Uri uri = Uri.parse(video);
        if(videoView != null) {
            videoView.setVideoURI(uri);
        }

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer mp) {
                layoutBg.setVisibility(View.GONE);
                progressLoading.setVisibility(View.GONE);
            }
        });

        // Loop the video
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            public void onCompletion(MediaPlayer mp)
            {
                mp.start();
            }
        });

        // Shown just before start so the area stays covered while the video buffers; the prepared
        // listener set above hides both again.
        layoutBg.setVisibility(View.VISIBLE);
        progressLoading.setVisibility(View.VISIBLE);
        videoView.start();
    }

    // Keeps a 480:360 aspect ratio for the video area
    private void setVideoSize() {
        View v = findViewById(R.id.videoLayout);
        ViewGroup.LayoutParams params = v.getLayoutParams();
        // For a width of 1080 px this gives 1080 * 360 / 480 = 810 px; the float arithmetic keeps
        // the fraction until the final cast truncates it.
        params.height = (int)((v.getWidth() * 360f) / 480);
        v.setLayoutParams(params);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransitionBottomBack();
    }

    @Override
    protected void transparentStatusBar(int statusBarH) {
        super.transparentStatusBar(statusBarH);
        // Pushes the title bar down by the status bar height so it is not drawn under the
        // transparent status bar.
        ViewUtils.addTopPaddingAndHeight(findViewById(R.id.layoutTitleBar), statusBarH);
    }
}
