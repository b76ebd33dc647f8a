package com.duanqu.qupai.upload;

import android.content.Context;
import android.util.Log;

import java.util.List;

/**
 * Stands in for the Qupai SDK's usage event uploader to its log server. The server can't be
 * had, so this stand-in sends nothing and only logs how many events it was given.
 */
public final class TrackUploader {

    private static final String TAG = "TrackUploader";

    private static final TrackUploader INSTANCE = new TrackUploader();

    private TrackUploader() {
    }

    public static TrackUploader getInstance() {
        return INSTANCE;
    }

    /**
     * Keeps no reference to the list, which the caller goes on changing.
     */
    public void startTrack(List<TrackEvent> events, Context context) {
        Log.d(TAG, events.size() + " events not sent");
    }
}
