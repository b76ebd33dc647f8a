/*
 * Records voice clips with the shared AudioRecorder into randomly named .amr files in the cache
 * directory, reporting to one static listener. Start, stop and cancel work is posted to the audio
 * thread, a one-second timer reports the running duration, and callbacks go out through
 * ThreadUtils.post. stopAndSave and a listener swap delete the file; cancel reports the duration
 * and file, deleting the file only if the clip is under one second.
 */
package me.jaldavan.service.audio;

import android.media.MediaRecorder;

import com.allaren.sound.record.AudioRecorder;

import java.io.File;
import java.util.UUID;

import me.jaldavan.App;
import me.jaldavan.data.cache.CacheUtil;
import me.jaldavan.util.helper.CountDownTimer;
import me.jaldavan.util.helper.ThreadUtils;

public class VoiceRecorder extends AudioWorker {

  /**
   * Empty implementations, so a caller overrides only the callbacks it needs.
   */
  public static class RecordListenerAdapter implements RecordListener {

    @Override
    public void onStart() {

    }

    @Override
    public void onAmplitude(int mills) {

    }

    @Override
    public void onFinished(long mills, File file) {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onCancel() {

    }
  }

  public interface RecordListener {

    void onStart();

    void onAmplitude(int mills);

    void onFinished(long mills, File file);

    void onStop();

    void onCancel();
  }

  static {
    // Every recorder state change, whatever the state, is reported as a cancel; dispatchCancelled
    // drops it while no output file exists.
    AudioRecorder.getInstance().setStateListener(new AudioRecorder.StateListener() {
      @Override
      public void onStateChanged(int state) {
        notifyCancelled();
      }
    });
  }

  public static int maxDurationSeconds = 60;

  private static RecordListener listener;

  private static File outputFile;

  private static boolean cancelled;

  /**
   * 360*24*3600*1000 ms is 31,104,000,000 ms, so the timer ticks every second until stopped; the
   * long factor keeps the product from overflowing int.
   */
  private static CountDownTimer timer = new CountDownTimer(360 * 24 * 3600 * 1000L, 1000L) {
    @Override
    public void onFinish() {

    }

    @Override
    public void onTick(long l) {
      // A tick that finds the recorder stopped reports a finish of 0 ms for the current file and
      // stops the timer.
      if (!isRecording()) {
        notifyAmplitude(0);
        stopTimer();
        return;
      }

      if (cancelled) {
        VoiceRecorder.cancel();
        return;
      }

      if (listener != null) {
        int mills = AudioRecorder.getInstance().getDuration();
        listener.onAmplitude(mills);
      }
    }
  };

  public static int getSampleRate(boolean isHighQuality) {
    return isHighQuality ? 16000 : 8000;
  }

  public static void start() {
    startRecording(maxDurationSeconds, false);
  }

  protected static void notifyAmplitude(int mills) {
    // The file is captured now, so a later start that replaces outputFile cannot change what this
    // report carries.
    final File file = outputFile;
    ThreadUtils.post(() -> dispatchFinished(mills, file));
  }

  public static void startRecording(int durationSeconds, boolean isHighQuality) {

    // A running recording is discarded first; its stop task is queued ahead of the new start on
    // the same handler.
    if (isRecording()) {
      stopAndSave();
    }

    cancelled = false;

    handler.post(() -> startRecorderInternal(isHighQuality, durationSeconds));
  }

  private static void onRecorderError(MediaRecorder mediaRecorder, int what, int extra) {
    // Only the max-duration-reached code leads to cancel(); other codes are ignored. With the
    // default 60 s, the limit passed is 60000 ms.
    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
      cancel();
    }
  }

  public static void setListener(RecordListener listener) {
    // Swapping one non-null listener for another stops the recording and deletes its file; the new
    // listener is stored at once, so the posted onStop reaches it.
    if (VoiceRecorder.listener != null && VoiceRecorder.listener != listener) {
      handler.post(() -> cancelOnNewListener());
    }

    VoiceRecorder.listener = listener;
  }

  private static void startRecorderInternal(boolean isHighQuality, int durationSeconds) {
    outputFile = new File(CacheUtil.getFilesCacheDir(App.appContext).getAbsolutePath() + File.separator + UUID.randomUUID() + ".amr");

    int audioSource = isHighQuality ? 0 : 3;
    int sampleRate = getSampleRate(isHighQuality);
    int bitRate = getBitRate(isHighQuality);

    AudioRecorder.getInstance().start(
        1,
        audioSource,
        1,
        sampleRate,
        bitRate,
        1,
        outputFile,
        durationSeconds * 1000,
        (mediaRecorder, what, extra) -> onRecorderError(mediaRecorder, what, extra)
    );

    if (AudioRecorder.getInstance().isStarted()) {
      notifyStarted();
      timer.start();
    } else {
      notifyCancelled();
    }
  }

  private static int getBitRate(boolean isHighQuality) {
    return isHighQuality ? 16 : 6;
  }

  /**
   * Stops the timer and, if recording, posts discardRecording, which sends onStop, stops the
   * recorder and deletes the output file.
   */
  public static void stopAndSave() {
    stopTimer();

    if (isRecording()) {
      handler.post(() -> discardRecording());
    }
  }

  private static void dispatchFinished(int mills) {
    dispatchFinished(mills, outputFile);
  }

  private static void dispatchFinished(int mills, File file) {
    if (listener != null) {
      listener.onFinished(mills, file);
    }
  }

  /**
   * stopAndFinish is posted only while recording; the cancelled flag stays set until the next
   * startRecording.
   */
  public static void cancel() {
    cancelled = true;
    stopTimer();

    if (isRecording()) {
      handler.post(() -> stopAndFinish());
    }
  }

  public static boolean isRecording() {
    return AudioRecorder.getInstance().isRecording();
  }

  protected static void stopTimer() {
    if (timer.isRunning()) {
      timer.cancel();
    }
  }

  protected static void notifyStarted() {
    ThreadUtils.post(() -> dispatchStarted());
  }

  protected static void notifyCancelled() {
    ThreadUtils.post(() -> dispatchCancelled());
  }

  protected static void notifyStopping() {
    ThreadUtils.post(() -> dispatchStopped());
  }

  private static void dispatchStopped() {
    if (listener != null) {
      listener.onStop();
    }
  }

  private static void dispatchCancelled() {
    if (outputFile != null && listener != null) {
      listener.onCancel();
    }
  }

  private static void dispatchStarted() {
    if (outputFile != null && listener != null) {
      listener.onStart();
    }
  }

  private static void cancelOnNewListener() {
    notifyStopping();
    if (isRecording()) {
      AudioRecorder.getInstance().stop();

      if (outputFile != null && outputFile.exists()) {
        //noinspection ResultOfMethodCallIgnored
        outputFile.delete();
      }
    }
  }

  private static void stopAndFinish() {
    // The duration is read before the recorder stops. An 800 ms clip is still reported as
    // onFinished(800, file) and is then deleted for being under 1000 ms.
    int mills = AudioRecorder.getInstance().getDuration();

    AudioRecorder.getInstance().stop();
    notifyAmplitude(mills);

    if (mills < 1000) {
      if (outputFile != null && outputFile.exists()) {
        //noinspection ResultOfMethodCallIgnored
        outputFile.delete();
      }
    }
  }

  private static void discardRecording() {
    notifyStopping();
    AudioRecorder.getInstance().stop();

    if (outputFile != null && outputFile.exists()) {
      //noinspection ResultOfMethodCallIgnored
      outputFile.delete();
    }
  }
}
