/*
 * Cuts a time range out of an MP4 file and writes it to a new file, using the mp4parser library. A
 * caller chains the setters for the source, output and start/end times (given in milliseconds),
 * then calls save. save loads every track and moves the requested times onto keyframes using
 * SyncTimeFinder. It then turns those times into a sample range for each track and wraps each
 * track in a CroppedTrack. Finally, DefaultMp4Builder assembles the cropped movie, which is
 * written to outputPath.
 */
package me.jaldavan.component.video.encode;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * MP4视频剪切
 */
public class Mp4Cutter {

    /**
     * Start and end of the cut in seconds; the setters divide the millisecond input by 1000, and
     * save overwrites both with the keyframe-corrected values.
     */
    private String sourcePath;
    private double startTime;
    private double endTime;
    private String outputPath;

    public Mp4Cutter setEndTime(double endTime) {
        // Stored in seconds because save compares it with sample times that are computed in
        // seconds from the timescale.
        this.endTime = endTime / 1000D;
        return this;
    }

    public Mp4Cutter setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
        return this;
    }

    /**
     * Both paths must be set first, otherwise an IOException is thrown before any file is read.
     */
    public void save() throws IOException {
        if (sourcePath == null) {
            throw new IOException("filePath 不能为空");
        }
        if (outputPath == null) {
            throw new IOException("outputPath 不能为空");
        }
        // 要处理的源文件
        final Movie movie = MovieCreator.build(sourcePath);
        // 获取所有轨道
        final List<Track> tracks = movie.getTracks();
        // 清空Movie中的轨道
        movie.setTracks(new LinkedList<Track>());
        // Copies of the requested times, so that each findSyncTime call works from the caller's
        // value rather than from a field already corrected by the loop.
        final double startTime1 = startTime;
        final double endTime1 = endTime;
        //采用不同数据轨道处理,但时间应是一致的
        boolean timeCorrected = false;

        // 按关键帧校正开始和结束时间
        for (Track track : tracks) {
            // Only tracks with sync samples (usually video) drive the correction; a second such
            // track throws, because two tracks could disagree on the keyframe times.
            if (track.getSyncSamples() != null && track.getSyncSamples().length > 0) {
                if (timeCorrected) {
                    throw new RuntimeException("The startTime has already been corrected by another track with SyncSample. Not Supported.");
                }
                startTime = SyncTimeFinder.findSyncTime(track, startTime1, false);
                endTime = SyncTimeFinder.findSyncTime(track, endTime1, true);
                timeCorrected = true;
            }
        }
        // 遍历所有轨道,获取需要的轨道
        for (Track track : tracks) {
            long currentSample = 0;
            double currentTime = 0;
            // Starting below zero lets the first sample, at time 0, pass the currentTime >
            // lastTime test; later samples with zero duration share a start time and are skipped,
            // so the first of them wins.
            double lastTime = -1;
            // Stays -1 if no sample starts at or before the target time, for example when the time
            // is negative.
            long startSample1 = -1;
            long endSample1 = -1;

            for (int i = 0; i < track.getSampleDurations().length; i++) {
                long delta = track.getSampleDurations()[i];

                // Keeps the last sample whose start is at or before startTime. Example: with
                // durations of 1000 and timescale 1000, samples start at 0, 1, 2, 3 s; a startTime
                // of 2.5 gives startSample1 = 2.
                if (currentTime > lastTime && currentTime <= startTime) {
                    // 该样本之前
                    startSample1 = currentSample;
                }
                if (currentTime > lastTime && currentTime <= endTime) {
                    // 该样本之前
                    endSample1 = currentSample;
                }
                currentSample++;
                lastTime = currentTime;
                // Advances by the sample's duration, converted from track units to seconds by
                // dividing by the track timescale.
                currentTime += (double) delta / (double) track.getTrackMetaData().getTimescale();
            }
            // 保存轨道数据
            movie.addTrack(new CroppedTrack(track, startSample1, endSample1));
        }

        // 创建输出数据
        Container out = new DefaultMp4Builder().build(movie);
        FileOutputStream fos = new FileOutputStream(new File(outputPath));
        try {
            FileChannel fc = fos.getChannel();
            out.writeContainer(fc);
            // The channel is closed inside the try block, and the stream is closed in finally so
            // it is released even when writeContainer throws.
            fc.close();
        } finally {
            fos.close();
        }
    }

    public Mp4Cutter setStartTime(double startTime) {
        this.startTime = startTime / 1000D;
        return this;
    }

    public Mp4Cutter setOutputPath(String outputPath) {
        this.outputPath = outputPath;
        return this;
    }

    /**
     * 获取关键帧的时间戳
     */
    public static class SyncTimeFinder {

        /**
         * Returns the keyframe time nearest to the target: the last keyframe at or before it for a
         * start, and the first keyframe after it for an end. Example: keyframes at 0, 2 and 4 s
         * with a target of 3 give 2 for a start and 4 for an end. A target of 5 has no later
         * keyframe, so both cases return the last keyframe, 4.
         */
        public static double findSyncTime(Track track, double startTime, boolean isEndTime) {
            double realStartTime;
            double syncTimes[] = new double[track.getSyncSamples().length];

            long[] sampleDurations = track.getSampleDurations();
            double currentSampleTime = 0;
            long currentSample = 0;
            for (int i = 0; i < sampleDurations.length; i++) {
                long delta = sampleDurations[i];
                // Sync sample numbers are 1-based, hence currentSample + 1; binarySearch relies on
                // getSyncSamples being in ascending order, and its index is the slot in syncTimes
                // for this keyframe's start time.
                if (Arrays.binarySearch(track.getSyncSamples(), currentSample + 1) >= 0) {
                    //关键帧样本编号从1开始，记录该样本的起始时间
                    syncTimes[Arrays.binarySearch(track.getSyncSamples(), currentSample + 1)] = currentSampleTime;
                }
                currentSample++;

                currentSampleTime += (double) delta / (double) track.getTrackMetaData().getTimescale();
            }

            double previous = 0;
            for (double next : syncTimes) { //每一个关键帧的时间戳
                if (next > startTime) {
                    if (isEndTime) {
                        realStartTime = next;
                    } else {
                        // previous starts at 0, so a target before the second keyframe snaps to
                        // time 0.
                        realStartTime = previous;
                    }
                    return realStartTime;
                }
                previous = next;
            }
            return syncTimes[syncTimes.length - 1];
        }
    }
}
