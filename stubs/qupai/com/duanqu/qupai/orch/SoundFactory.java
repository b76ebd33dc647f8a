package com.duanqu.qupai.orch;

import com.duanqu.qupai.model2.MediaSource;
import com.duanqu.qupai.model2.Project;
import com.duanqu.qupai.model2.Track2;
import com.duanqu.qupai.orch.clip.FileClip;
import com.duanqu.qupai.orch.clip.Sound;

import java.util.concurrent.TimeUnit;

/**
 * Stands in for the Qupai SDK's sound orchestrator, which turns a project into the sound graph
 * the native mixer plays. Here the graph holds the recorded clips one after another, at the
 * recorded sound's weight, cut at the duration limit.
 */
public class SoundFactory {

    /**
     * What the platform side of the mixer offers the factory.
     */
    public interface SoundFactoryClient {
    }

    /**
     * durationLimit in seconds.
     */
    public static class SoundOptions {
        public double durationLimit;
    }

    private static final int SAMPLE_RATE = 44100;

    private final SoundFactoryClient _Client;

    public SoundFactory(SoundFactoryClient client) {
        _Client = client;
    }

    /**
     * Times in microseconds.
     */
    public Sound getSound(Project project, SoundOptions options) {
        Sound sound = new Sound();
        sound.sampleRate = SAMPLE_RATE;
        long limit = (long) (options.durationLimit * TimeUnit.SECONDS.toMicros(1));
        float weight = project.getResolvedPrimaryAudioVolume();
        Track2 track = project.getPrimaryTrack();
        long time = 0;
        for (int i = 0; i < track.getClipCount() && time < limit; i++) {
            MediaSource src = track.getClip(i);
            FileClip clip = new FileClip();
            clip.src = src.src;
            clip.startTime = time;
            time = Math.min(limit, time + TimeUnit.NANOSECONDS.toMicros(src.getDurationNano()));
            clip.endTime = time;
            clip.weight = weight;
            sound.addClip(clip);
        }
        sound.duration = time;
        return sound;
    }
}
