/*
 * Records microphone audio to a uniquely named AMR file in the disk cache, one recording at a
 * time, through static state shared by start, cancle and end. start builds a new MediaRecorder
 * capped at MAX_DURATION seconds. When a listener is set, start reports onStart and delivers a
 * tick every second through a Timer and a Handler. cancle stops the recorder and deletes the file.
 * end stops it and passes the elapsed milliseconds and the file to the listener, and reaching the
 * duration cap calls end automatically. The listener must be set before start for any ticks to be
 * produced.
 */
package me.jaldavan.voice;

import android.media.MediaRecorder;
import android.media.MediaRecorder.OnInfoListener;
import android.os.Handler;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import me.jaldavan.App;
import me.jaldavan.cache.Cache;

public class Recorder {
	/**
	 * Seconds; for example 60 becomes 60000 ms for setMaxDuration.
	 */
	public static int MAX_DURATION = 60;//s
	public static int STATE;//0:未录音 1:录音中
	private static MediaRecorder mRecorder;
	private static File recordingFile;
	static RecorderListener listener;
	private static Timer timer;
	/**
	 * Seconds counted by the Timer thread and read in the posted runnable.
	 */
	private static int duration;
	private static long startTime;

	public static void start() {
		try {
			// Only one recorder is kept, so any previous one is released before a new one is
			// built.
			if (mRecorder != null) {
				mRecorder.release();
			}
			mRecorder = new MediaRecorder();
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			mRecorder.setMaxDuration(MAX_DURATION * 1000);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mRecorder.setAudioChannels(1);
			mRecorder.setAudioEncodingBitRate(6);
			mRecorder.setAudioSamplingRate(8000);
			mRecorder.setOnInfoListener(new OnInfoListener() {

				@Override
				public void onInfo(MediaRecorder mr, int what, int extra) {
					if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
						Recorder.end();
					}
				}
			});
			recordingFile = new File(Cache.getFileDiskCacheDir(App.appContext).getAbsolutePath() + File.separator
					+ UUID.randomUUID() + ".amr");
			mRecorder.setOutputFile(recordingFile.getAbsolutePath());
			mRecorder.prepare();
			mRecorder.start();
			startTime = System.currentTimeMillis();
			STATE = 1;
			// The Handler belongs to the thread calling start, so durationChange runs there and
			// not on the Timer thread.
			final Handler handler = new Handler();
			if (listener != null) {
				listener.onStart();
				if (timer != null) {
					timer.cancel();
				}

				timer = new Timer();
				duration = 0;
				// The first tick comes after 1000 ms, so the listener sees 1, 2, 3 and so on.
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						duration++;
						handler.post(new Runnable() {
							@Override
							public void run() {
								listener.durationChange(duration);
							}
						});

					}
				}, 1000, 1000);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// On failure the recorder is released and cleared; STATE is set only after a
			// successful start.
			if (mRecorder != null) {
				mRecorder.release();
				mRecorder = null;
			}
		}
	}

	public static void cancle() {
		try {
			STATE = 0;
			// stop can throw a RuntimeException when no valid audio was captured, for example
			// right after start, so it is caught here and release still runs.
			try {
				mRecorder.stop();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			mRecorder.release();
			mRecorder = null;
			duration = 0;
			// The file is deleted so a cancelled recording leaves nothing in the cache.
			if (recordingFile != null && recordingFile.exists()) {
				recordingFile.delete();
			}
			if (listener != null) {
				listener.onCancel();
			}
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void end() {
		try {
			STATE = 0;
			try {
				mRecorder.stop();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			mRecorder.release();
			mRecorder = null;

			// The timer exists only when a listener was set at start, which is why it is cancelled
			// inside this branch.
			if (listener != null) {
				timer.cancel();
				timer = null;
				// Milliseconds since start: 10000 to 10700 gives 700, which is under 1000, so the
				// file is deleted but is still passed to onEnd.
				int time = (int) (System.currentTimeMillis() - startTime);
				if (time < 1000 && recordingFile != null && recordingFile.exists()) {
					recordingFile.delete();
				}
				listener.onEnd(time, recordingFile);
			}
			duration = 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void setListener(RecorderListener l) {
		Recorder.listener = l;
	}

	public static interface RecorderListener {
		public void onStart();

		public void onCancel();

		public void durationChange(int duration);

		public void onEnd(int duration, File file);
	}
}
