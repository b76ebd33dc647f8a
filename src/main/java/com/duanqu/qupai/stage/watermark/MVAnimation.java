/*
 * Holds a named list of key frames, as loaded from JSON, and groups them into tracks. validate
 * must run first: it buckets frames by track id and rejects any track with fewer than two frames.
 * It then builds a sorted id list and one Track per id, and getTrack and getTrackList read only
 * those results. Each Track turns frame numbers into seconds at FRAME_RATE.
 */
package com.duanqu.qupai.stage.watermark;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class MVAnimation {
    public final static int FRAME_RATE = 30;

    private static final String TAG = "MVAnimation";

    public ArrayList<MVKeyFrame> frames;
    public String                name;

    //only valid after validate()
    private String[]                        _TrackList;
    private HashMap<String, Track>          _TrackMap;

    public Track getTrack(String id){
        return _TrackMap.get(id);
    }

    public String[] getTrackList() {
        return _TrackList;
    }

    public boolean validate() {
        if (frames == null) {
            Log.e(TAG, "no animation frames");
            return false;
        }

        // Frames keep their list order inside each track bucket.
        HashMap<String, ArrayList<MVKeyFrame>> sorted = new HashMap<String, ArrayList<MVKeyFrame>>();
        for (MVKeyFrame frame : frames) {
            ArrayList<MVKeyFrame> track = sorted.get(frame.track);
            if (track == null) {
                track = new ArrayList<MVKeyFrame>();
                sorted.put(frame.track, track);
            }
            track.add(frame);
        }

        for (Map.Entry<String, ArrayList<MVKeyFrame>> entry : sorted.entrySet()) {
            if (entry.getValue().size() < 2) {
                Log.e(TAG, "track size too small: "+entry.getKey());
                return false;
            }
        }

        // Sorting makes the track order independent of HashMap iteration order.
        _TrackList = sorted.keySet().toArray(new String[0]);
        Arrays.sort(_TrackList);

        _TrackMap = new HashMap<String, Track>();
        for (String id : _TrackList) {
            Track track = new Track(sorted.get(id));
            _TrackMap.put(id, track);
        }

        return true;
    }

    /**
     * True when there are no frames. Otherwise true only with exactly two frames, each null or
     * trivial for this canvas, so three trivial frames still give false.
     */
    public boolean isTrivial(float width, float height) {
        if (frames == null) {
            return true;
        }
        if (frames.size() != 2) {
            return false;
        }
        MVKeyFrame k0 = frames.get(0);
        MVKeyFrame k1 = frames.get(1);
        return (k0 == null || k0.isTrivial(width, height))
                && (k1 == null || k1.isTrivial(width, height));
    }

    public static class Track {
        public final MVKeyFrame[]    frames;
        public final boolean         translucent;
        public final double          inPoint;
        public final double          outPoint;

        public final String          filter;

        /**
         * Needs at least two frames, which validate guarantees. With frames at t 0 and 59, inPoint
         * is 0/30 = 0 s and outPoint is 60/30 = 2 s. The filter comes from the first frame only.
         */
        public Track(ArrayList<MVKeyFrame> track) {
            frames = track.toArray(new MVKeyFrame[0]);
            translucent = isTranslucent(frames);
            inPoint = frames[0].t / FRAME_RATE;
            outPoint = (frames[frames.length-1].t+1) / FRAME_RATE;

            filter = frames[0].filter;
        }

        /**
         * Any frame below the default alpha of 100 makes the whole track translucent.
         */
        private static boolean isTranslucent(MVKeyFrame[] frames) {
            for (MVKeyFrame frame : frames) {
                if (frame.alpha < 100) {
                    return true;
                }
            }
            return false;
        }
    }
}
