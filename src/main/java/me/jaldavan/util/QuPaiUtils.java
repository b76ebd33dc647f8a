/*
 * Supplies the recorder and editor configuration for short video capture. A fixed export profile
 * and capture session are built once as static fields, and getEditorCreateInfo wraps them in a
 * single shared editor object whose output paths are replaced on every call.
 */
package me.jaldavan.util;

import com.duanqu.qupai.engine.session.MovieExportOptions;
import com.duanqu.qupai.engine.session.VideoSessionCreateInfo;
import com.duanqu.qupai.recorder.EditorCreateInfo;

public class QuPaiUtils {
	
	private static EditorCreateInfo editorInfo;
	
	private static MovieExportOptions movieOptions = new MovieExportOptions.Builder()
	.setVideoProfile("high")
	.setVideoBitrate(1024 * 1000)
	.setVideoPreset("medium")
	.setOutputVideoTune("zerolatency") //视频速度快，视频质量要注意
	.build();
	
	private static VideoSessionCreateInfo sessionInfo = new VideoSessionCreateInfo.Builder()
	.setOutputDurationLimit(6.0f)//视频最长时长6s
	.setOutputDurationMin(2.0)//视频最短时长2s
	.setMovieExportOptions(movieOptions)
	.setBeautyProgress(60)
	.setCameraFacing(1)
	.setVideoSize(480, 360)
	//设置UI
	.setCaptureHeight(Utils.d2p(118.0f))
	.setBeautySkinViewOn(true)
	.setFlashLightOn(true)
	.setHasEditorPage(true) // option
	.setTimelineTimeIndicator(true) // option
	.build();
	
	public static EditorCreateInfo getEditorCreateInfo(String videoPath, String thumbPath){
		// The same instance is returned every time, so a caller holding an earlier result sees its
		// paths change after the next call.
		if(editorInfo == null){
			editorInfo = new EditorCreateInfo();
			editorInfo.setSessionCreateInfo(sessionInfo);
			editorInfo.setNextIntent(null);
			editorInfo.setOutputThumbnailSize(480, 360);
		}
		editorInfo.setOutputVideoPath(videoPath);
		editorInfo.setOutputThumbnailPath(thumbPath);
		return editorInfo;
	}
}
