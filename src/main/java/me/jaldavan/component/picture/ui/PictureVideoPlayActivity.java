/*
 * Plays one video whose path comes from the "video_path" extra, with a MediaController and a
 * play-button overlay that hides on tap and reappears when playback completes. The lifecycle
 * drives playback: onStart sets the path and starts it, onPause records the position and pauses,
 * and onResume seeks back to that position.
 */
package me.jaldavan.component.picture.ui;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;

import com.allaren.widget.videoview.AdoreVideoView;

import me.jaldavan.R;

public class PictureVideoPlayActivity extends BaseActivity2
        implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{

    private ImageView playButton;
    private AdoreVideoView videoView;
    private String videoPath = "";
    private MediaController mediaController;
    /**
     * -1 means there is no position to restore; any other value is the position saved in onPause.
     */
    private int savedPosition = -1;

    @Override
    protected int getLayoutId()
    {
        return R.layout.activity_picture_video_play;
    }

    @Override
    protected void initData(Bundle savedInstanceState)
    {
        // Null when the extra is missing, which replaces the "" default.
        videoPath = getIntent().getStringExtra("video_path");
        videoView = (AdoreVideoView) findViewById(R.id.video_view);
        playButton = (ImageView) findViewById(R.id.iv_play);
        mediaController = new MediaController(this);

        videoView.setOnCompletionListener(this);
        videoView.setMediaController(mediaController);
        playButton.setOnClickListener(this::onPlayClick);
    }


    private void onPlayClick(View v)
    {
        videoView.start();
        playButton.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        exitWithAnimation();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer)
    {
        playButton.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        return false;
    }

    @Override
    public void onPause()
    {
        savedPosition = videoView.getCurrentPosition();
        videoView.pausePlayback();
        super.onPause();
    }

    @Override
    public void onResume()
    {
        // onStart runs before onResume, so the path is set and playback started before this seek.
        // The saved value is then reset so a later resume without a pause does not seek again.
        if (savedPosition >= 0)
        {
            videoView.seekTo(savedPosition);
            savedPosition = -1;
        }

        super.onResume();
    }

    @Override
    public void onStart()
    {
        // Runs on every start, so the video is loaded again each time the activity becomes
        // visible.
        videoView.setVideoPath(videoPath);
        videoView.start();

        super.onStart();
    }

}
