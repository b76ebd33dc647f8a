package me.jaldavan.host;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MovieBox;
import com.coremedia.iso.boxes.TrackBox;
import com.googlecode.mp4parser.MemoryDataSourceImpl;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpCookie;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * The phone's media player (Robolectric's reads no file): it plays a sound or video on the phone
 * (a path, a file: or content: uri) or on the network (an http uri), with the length read from
 * the file itself: an AMR clip's frames (20 ms each), an MP4's movie header. A video shows its
 * first picture as it starts (MEDIA_INFO_VIDEO_RENDERING_START). What it can't read fails to open,
 * as on a phone. A length test code gave Robolectric's player for a source stays as given.
 */
@Implements(MediaPlayer.class)
public class Player extends ShadowMediaPlayer {

    /** Bytes of an AMR frame (its header byte included) by frame type: narrow band, wide band. */
    private static final int[] AMR_NB = {13, 14, 16, 18, 20, 21, 27, 32, 6, 1, 1, 1, 1, 1, 1, 1};
    private static final int[] AMR_WB = {18, 24, 33, 37, 41, 47, 51, 59, 61, 6, 1, 1, 1, 1, 1, 1};

    /** The length read from the file (not given by test code), read again at each opening. */
    private static final class FileInfo extends MediaInfo {
        FileInfo(int duration) {
            super(duration, 0);
        }
    }

    @Implementation
    @Override
    protected void setDataSource(String path) throws IOException {
        read(DataSource.toDataSource(path), RuntimeEnvironment.getApplication(), path);
        super.setDataSource(path);
    }

    @Implementation
    @Override
    protected void setDataSource(Context context, Uri uri, Map<String, String> headers, List<HttpCookie> cookies)
            throws IOException {
        read(DataSource.toDataSource(context, uri, headers, cookies), context, uri.toString());
        super.setDataSource(context, uri, headers, cookies);
    }

    private static void read(DataSource source, Context context, String name) throws IOException {
        MediaInfo given = getMediaInfo(source);
        if (given != null && !(given instanceof FileInfo)) {
            return;
        }
        byte[] data;
        try (InputStream in = open(context, name)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            data = bytes.toByteArray();
        }
        addMediaInfo(source, infoOf(data, name));
    }

    private static InputStream open(Context context, String name) throws IOException {
        if (name.startsWith("http://") || name.startsWith("https://")) {
            return new URL(name).openStream();
        } else if (name.startsWith("content:")) {
            InputStream in = context.getContentResolver().openInputStream(Uri.parse(name));
            if (in == null) {
                throw new IOException("no content " + name);
            }
            return in;
        }
        return new FileInputStream(name.startsWith("file:") ? Uri.parse(name).getPath() : name);
    }

    private static MediaInfo infoOf(byte[] data, String name) throws IOException {
        String head = new String(data, 0, Math.min(data.length, 9), StandardCharsets.US_ASCII);
        if (head.startsWith("#!AMR\n") || head.startsWith("#!AMR-WB\n")) {
            boolean wide = head.startsWith("#!AMR-WB\n");
            int frames = 0;
            for (int i = wide ? 9 : 6; i < data.length; i += (wide ? AMR_WB : AMR_NB)[data[i] >> 3 & 15]) {
                frames++;
            }
            return new FileInfo(frames * 20);
        }
        try {
            MovieBox movie = new IsoFile(new MemoryDataSourceImpl(data)).getMovieBox();
            if (movie != null && movie.getMovieHeaderBox() != null) {
                FileInfo info = new FileInfo((int) (movie.getMovieHeaderBox().getDuration() * 1000
                        / movie.getMovieHeaderBox().getTimescale()));
                for (TrackBox track : movie.getBoxes(TrackBox.class)) {
                    if ("vide".equals(track.getMediaBox().getHandlerBox().getHandlerType())) {
                        info.scheduleInfoAtOffset(1, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
                        break;
                    }
                }
                return info;
            }
        } catch (RuntimeException e) {
            // not an MP4 either
        }
        throw new IOException("the phone's player can't play " + name);
    }
}
