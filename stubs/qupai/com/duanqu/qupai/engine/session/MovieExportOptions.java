package com.duanqu.qupai.engine.session;

import java.io.Serializable;

/**
 * Stands in for the Qupai SDK's H.264 export settings (profile, bitrate, preset, tune) that the
 * native encoder reads. It rides inside the session settings, so it is Serializable.
 */
public class MovieExportOptions implements Serializable {

    private static final long serialVersionUID = 1L;

    private String _VideoProfile;
    private int _VideoBitrate;
    private String _VideoPreset;
    private String _OutputVideoTune;

    /**
     * Chainable setters; each build() gives a new options object.
     */
    public static class Builder {
        private String _VideoProfile;
        private int _VideoBitrate;
        private String _VideoPreset;
        private String _OutputVideoTune;

        public Builder setVideoProfile(String profile) {
            _VideoProfile = profile;
            return this;
        }

        /**
         * Bits per second.
         */
        public Builder setVideoBitrate(int bitrate) {
            _VideoBitrate = bitrate;
            return this;
        }

        public Builder setVideoPreset(String preset) {
            _VideoPreset = preset;
            return this;
        }

        public Builder setOutputVideoTune(String tune) {
            _OutputVideoTune = tune;
            return this;
        }

        public MovieExportOptions build() {
            MovieExportOptions options = new MovieExportOptions();
            options._VideoProfile = _VideoProfile;
            options._VideoBitrate = _VideoBitrate;
            options._VideoPreset = _VideoPreset;
            options._OutputVideoTune = _OutputVideoTune;
            return options;
        }
    }
}
