package com.duanqu.qupai.engine.session;

/**
 * Stands in for the Qupai SDK's recording session settings, built once by the app and handed to
 * the recorder through EditorCreateInfo. Values left unset by the builder stay 0 or false, and
 * the frame rate is 30.
 */
public class VideoSessionCreateInfo implements SessionInfo {

    private static final long serialVersionUID = 1L;

    private float _OutputDurationLimit;
    private double _OutputDurationMin;
    private MovieExportOptions _MovieExportOptions;
    private int _BeautyProgress;
    private int _CameraFacing;
    private int _VideoWidth;
    private int _VideoHeight;
    private int _CaptureHeight;
    private boolean _BeautySkinViewOn;
    private boolean _FlashLightOn;
    private boolean _HasEditorPage;
    private boolean _TimelineTimeIndicator;
    private int _OutputVideoFramerate = 30;

    @Override
    public float getOutputDurationLimit() {
        return _OutputDurationLimit;
    }

    @Override
    public int getOutputVideoFramerate() {
        return _OutputVideoFramerate;
    }

    @Override
    public int getVideoWidth() {
        return _VideoWidth;
    }

    @Override
    public int getVideoHeight() {
        return _VideoHeight;
    }

    /**
     * Chainable setters; each build() gives a new settings object.
     */
    public static class Builder {
        private final VideoSessionCreateInfo _Info = new VideoSessionCreateInfo();

        /**
         * Longest clip in seconds.
         */
        public Builder setOutputDurationLimit(float seconds) {
            _Info._OutputDurationLimit = seconds;
            return this;
        }

        /**
         * Shortest clip in seconds.
         */
        public Builder setOutputDurationMin(double seconds) {
            _Info._OutputDurationMin = seconds;
            return this;
        }

        public Builder setMovieExportOptions(MovieExportOptions options) {
            _Info._MovieExportOptions = options;
            return this;
        }

        public Builder setBeautyProgress(int progress) {
            _Info._BeautyProgress = progress;
            return this;
        }

        /**
         * One of the Camera.CameraInfo.CAMERA_FACING_* values.
         */
        public Builder setCameraFacing(int facing) {
            _Info._CameraFacing = facing;
            return this;
        }

        public Builder setVideoSize(int width, int height) {
            _Info._VideoWidth = width;
            _Info._VideoHeight = height;
            return this;
        }

        public Builder setCaptureHeight(int height) {
            _Info._CaptureHeight = height;
            return this;
        }

        public Builder setBeautySkinViewOn(boolean on) {
            _Info._BeautySkinViewOn = on;
            return this;
        }

        public Builder setFlashLightOn(boolean on) {
            _Info._FlashLightOn = on;
            return this;
        }

        public Builder setHasEditorPage(boolean has) {
            _Info._HasEditorPage = has;
            return this;
        }

        public Builder setTimelineTimeIndicator(boolean show) {
            _Info._TimelineTimeIndicator = show;
            return this;
        }

        public VideoSessionCreateInfo build() {
            VideoSessionCreateInfo info = new VideoSessionCreateInfo();
            info._OutputDurationLimit = _Info._OutputDurationLimit;
            info._OutputDurationMin = _Info._OutputDurationMin;
            info._MovieExportOptions = _Info._MovieExportOptions;
            info._BeautyProgress = _Info._BeautyProgress;
            info._CameraFacing = _Info._CameraFacing;
            info._VideoWidth = _Info._VideoWidth;
            info._VideoHeight = _Info._VideoHeight;
            info._CaptureHeight = _Info._CaptureHeight;
            info._BeautySkinViewOn = _Info._BeautySkinViewOn;
            info._FlashLightOn = _Info._FlashLightOn;
            info._HasEditorPage = _Info._HasEditorPage;
            info._TimelineTimeIndicator = _Info._TimelineTimeIndicator;
            info._OutputVideoFramerate = _Info._OutputVideoFramerate;
            return info;
        }
    }
}
