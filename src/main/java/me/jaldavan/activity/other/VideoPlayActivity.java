/*
 * Plays the video whose path arrives in the "video" intent extra, inside a box sized to a 480:360
 * ratio. onCreate reads that extra and looks up the video view, the loading bar and the background
 * layer. startPlayback is an override driven by the base activity and must run after onCreate,
 * because it uses those fields. It sizes the box, sets the URI, attaches the prepared and
 * completion listeners, shows the loading layers and starts playback.
 */
package me.jaldavan.activity.other;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.VideoView;

import me.jaldavan.BaseActivity;
import me.jaldavan.R;
import me.jaldavan.util.ViewUtils;

/**
 * 视频播放页
 */
public class VideoPlayActivity extends BaseActivity {
	private VideoView videoView;
	ProgressBar loadingBar;
	View bgLayout;

	private String videoPath;

	/**
	 * 按 480:360 的比例设置视频区域高度
	 */
	private void adjustVideoHeight() {
		View videoLayout = findViewById(R.id.layout_video);
		ViewGroup.LayoutParams layoutParams = videoLayout.getLayoutParams();
		// Height comes from the box's current measured width, e.g. 720 px wide gives 720 * 360 /
		// 480 = 540 px tall.
		layoutParams.height = (int) (videoLayout.getWidth() * 360.0F / 480.0F);
		videoLayout.setLayoutParams(layoutParams);
	}

	@Override
	protected void setStatusBarHeight(int height) {
		super.setStatusBarHeight(height);
		// Pushes the title bar down by the status bar height that the base class reports, so its
		// content is not drawn under the status bar.
		ViewUtils.setTopPadding(findViewById(R.id.title_bar), height);
	}

	@Override
	protected boolean isTitleBarDisabled() {
		return false;
	}

	@Override
	protected void startPlayback() {
		super.startPlayback();

		adjustVideoHeight();

		//初始化播放器
		Uri uri = Uri.parse(videoPath);
		if(videoView!= null){
			videoView.setVideoURI(uri);
		}

		//设置视频监听器
		videoView.setOnPreparedListener(new LoginFocusListener(this));
		videoView.setOnCompletionListener(new LoginPasswordCallback(this));

		//显示加载界面
		bgLayout.setVisibility(View.VISIBLE);
		loadingBar.setVisibility(View.VISIBLE);

		videoView.start();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The closing transition runs after the base back handling, on every back press.
		finishAnimation();
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_play);

		videoPath = getIntent().getStringExtra("video");
		videoView = (VideoView) findViewById(R.id.video_view);
		loadingBar = (ProgressBar) findViewById(R.id.progress_loading);
		bgLayout = findViewById(R.id.layout_bg);
	}

}
