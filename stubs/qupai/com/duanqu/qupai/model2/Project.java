package com.duanqu.qupai.model2;

import android.net.Uri;

import com.duanqu.qupai.asset.AssetRef;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Stands in for the Qupai SDK's editor project: the recorded tracks and the effects chosen for
 * them (MV, music, colour effect, overlays, watermark), saved as JSON in the project folder.
 * The per-MV music and volume overrides live only in memory.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Project {

    private static final String PROJECT_FILE_NAME = "project.json";
    private static final String PRIMARY_TRACK_ID = "primary";

    /**
     * 0 video, 1 image.
     */
    @JsonProperty
    private int type;

    @JsonProperty
    private int layoutVersion = 2;

    @JsonProperty
    private ArrayList<Track2> tracks = new ArrayList<Track2>();

    @JsonProperty
    private AssetRef videoMV;

    @JsonProperty
    private AssetRef audioMix;

    @JsonProperty
    private float audioMixVolume = 1f;

    @JsonProperty
    private float primaryAudioVolume = 1f;

    @JsonProperty
    private AssetRef randomMusic;

    @JsonProperty
    private AssetRef colorEffect;

    @JsonProperty
    private ArrayList<OverlayClip> diyOverlays;

    @JsonProperty
    private UIConfig uiConfig = new UIConfig();

    @JsonProperty
    private String waterMarkPath;

    @JsonProperty
    private int waterMarkPosition;

    @JsonProperty
    private File thumbnailFile;

    @JsonProperty
    private long modifiedTime;

    @JsonProperty
    private boolean generatePreview;

    private final HashMap<AssetRef, AssetRef> _AudioMixOverride = new HashMap<AssetRef, AssetRef>();
    private final HashMap<AssetRef, Float> _AudioVolumeOverride = new HashMap<AssetRef, Float>();

    private File _ProjectDir;
    private File _ProjectFile;

    public static File getProjectFile(File projectDir) {
        return new File(projectDir, PROJECT_FILE_NAME);
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getLayoutVersion() {
        return layoutVersion;
    }

    public File getProjectDir() {
        return _ProjectDir;
    }

    public File getProjectFile() {
        return _ProjectFile;
    }

    public void setProjectDir(File dir, File json) {
        _ProjectDir = dir;
        _ProjectFile = json;
    }

    public Uri getUri() {
        return Uri.fromFile(_ProjectFile);
    }

    /**
     * The track of recorded clips; made on first use.
     */
    public Track2 getPrimaryTrack() {
        Track2 track = getTrackByID(PRIMARY_TRACK_ID);
        if (track == null) {
            track = new Track2(PRIMARY_TRACK_ID);
            tracks.add(track);
        }
        return track;
    }

    public Track2 getTrackByID(String id) {
        for (Track2 t : tracks) {
            if (id.equals(t.id)) {
                return t;
            }
        }
        return null;
    }

    public void removeTrack(String id) {
        Track2 t = getTrackByID(id);
        if (t != null) {
            tracks.remove(t);
        }
    }

    public boolean isEmpty() {
        return getPrimaryTrack().isEmpty();
    }

    /**
     * Valid when every recorded clip is.
     */
    public boolean validate() {
        Track2 track = getPrimaryTrack();
        for (int i = 0; i < track.getClipCount(); i++) {
            if (!track.getClip(i).validate()) {
                return false;
            }
        }
        return true;
    }

    public UIConfig getUIConfig() {
        return uiConfig;
    }

    public AssetRef getVideoMV() {
        return videoMV;
    }

    public void setVideoMV(AssetRef mv) {
        videoMV = mv;
    }

    public AssetRef getResolvedMV() {
        return videoMV;
    }

    public boolean willGenerateMV() {
        return videoMV != null;
    }

    public AssetRef getAudioMix() {
        return audioMix;
    }

    public void setAudioMix(AssetRef mix) {
        audioMix = mix;
    }

    public void setAudioMixVolume(float volume) {
        audioMixVolume = volume;
    }

    public AssetRef getRandomMusic() {
        return randomMusic;
    }

    public void setRandomMusic(AssetRef music) {
        randomMusic = music;
    }

    /**
     * Music chosen for the current MV; ignored while no MV is set.
     */
    public void addAudioMixOverride(AssetRef music) {
        if (videoMV != null) {
            _AudioMixOverride.put(videoMV, music);
        }
    }

    public HashMap<AssetRef, AssetRef> getAudioMixOverride() {
        return _AudioMixOverride;
    }

    /**
     * Primary audio weight chosen for the current MV; ignored while no MV is set.
     */
    public void addAudioVolumeOverride(float weight) {
        if (videoMV != null) {
            _AudioVolumeOverride.put(videoMV, weight);
        }
    }

    /**
     * The music that plays: the user's mix, else for an MV its chosen or random music.
     */
    public AssetRef getResolvedAudioMix() {
        if (audioMix != null) {
            return audioMix;
        }
        if (videoMV == null) {
            return null;
        }
        AssetRef music = _AudioMixOverride.get(videoMV);
        return music != null ? music : randomMusic;
    }

    public void setPrimaryAudioVolume(float volume) {
        primaryAudioVolume = volume;
    }

    /**
     * The recorded sound's weight against dubbing, the MV's music or the mix, in that order.
     */
    public float getResolvedPrimaryAudioVolume() {
        Track2 dub = getTrackByID("dubbing");
        if (dub != null && !dub.isEmpty()) {
            return 1 - dub.getVolume();
        }
        if (videoMV != null) {
            Float weight = _AudioVolumeOverride.get(videoMV);
            return weight != null ? weight : primaryAudioVolume;
        }
        if (audioMix != null) {
            return 1 - audioMixVolume;
        }
        return primaryAudioVolume;
    }

    public AssetRef getColorEffect() {
        return colorEffect;
    }

    public void setColorEffect(AssetRef effect) {
        colorEffect = effect;
    }

    public List<OverlayClip> getDIYOverlays() {
        return diyOverlays;
    }

    public void setDIYOverlays(ArrayList<OverlayClip> overlays) {
        diyOverlays = overlays;
    }

    public void setWaterMarkPath(String path) {
        waterMarkPath = path;
    }

    public void setWaterMarkPosition(int position) {
        waterMarkPosition = position;
    }

    public void setThumbnailFile(File file) {
        thumbnailFile = file;
    }

    public void setGeneratePreview(boolean generate) {
        generatePreview = generate;
    }

    public void updateModifiedTime() {
        modifiedTime = System.currentTimeMillis();
    }
}
