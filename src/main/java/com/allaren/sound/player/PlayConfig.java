/*
 * Collects one audio source and a stream type through a builder and later hands them to a
 * MediaPlayer. Each factory method sets one kind of source, and applyTo picks the descriptor
 * first, then the Uri, then the path.
 */
package com.allaren.sound.player;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

/**
 * What to play (a path, a content or file Uri, or an asset descriptor) and on which audio stream.
 */
public class PlayConfig {

    private final String path;
    private final Context context;
    private final Uri uri;
    private final AssetFileDescriptor descriptor;
    private final int streamType;

    /**
     * The builder's values are copied here, so changing the builder after build() leaves this
     * config as it is.
     */
    private PlayConfig(Builder builder) {
        this.path = builder.path;
        this.context = builder.context;
        this.uri = builder.uri;
        this.descriptor = builder.descriptor;
        this.streamType = builder.streamType;
    }

    public static Builder newBuilder(String path) {
        Builder builder = new Builder();
        builder.path = path;
        return builder;
    }

    public static Builder newBuilder(Context context, Uri uri) {
        Builder builder = new Builder();
        // Only the application context is kept, so a config does not hold on to the caller's
        // activity.
        builder.context = context.getApplicationContext();
        builder.uri = uri;
        return builder;
    }

    public static Builder newBuilder(Context context, AssetFileDescriptor descriptor) {
        Builder builder = new Builder();
        builder.context = context.getApplicationContext();
        builder.descriptor = descriptor;
        return builder;
    }

    public int getStreamType() {
        return streamType;
    }

    /**
     * Sets the data source and stream type on an idle player.
     */
    void applyTo(MediaPlayer player) throws IOException {
        // The stream type must be set before prepare for the player to use it.
        player.setAudioStreamType(streamType);
        if (descriptor != null) {
            // Offset and length play just the described slice of the file, as an asset descriptor
            // gives it.
            player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
        } else if (uri != null) {
            player.setDataSource(context, uri);
        } else {
            player.setDataSource(path);
        }
    }

    public static class Builder {
        private String path;
        private Context context;
        private Uri uri;
        private AssetFileDescriptor descriptor;
        /**
         * Music is the stream when setStreamType is not called.
         */
        private int streamType = AudioManager.STREAM_MUSIC;

        /**
         * One of the AudioManager stream types, for example STREAM_VOICE_CALL (0) or STREAM_MUSIC (3).
         */
        public Builder setStreamType(int streamType) {
            this.streamType = streamType;
            return this;
        }

        public PlayConfig build() {
            return new PlayConfig(this);
        }
    }
}
