/*
 * Gives editor screens one object for reading and changing the current Project held by a
 * ProjectConnection. It also keeps a cache that maps each chosen MV to its music. It listens to
 * the connection and reloads the project whenever the connection reports a change. Some setters
 * notify the single OnChangeListener at once; others only OR CHANGE_BIT_* flags into _DirtyBits,
 * which reach the listener on the next commit(). Scene and sound descriptions are built by
 * SceneFactory and SoundFactory, then serialized to JSON. Their options come from the duration
 * limit, frame rate and size set on this client.
 */
package com.duanqu.qupai.projectclient;

import android.net.Uri;
import android.util.Log;

import com.duanqu.qupai.asset.Asset;
import com.duanqu.qupai.asset.AssetRef;
import com.duanqu.qupai.asset.AssetRepository;
import com.duanqu.qupai.json.base.JsonMapperBase;
import com.duanqu.qupai.model2.EditorPage;
import com.duanqu.qupai.model2.MVMusicHelper;
import com.duanqu.qupai.model2.OverlayClip;
import com.duanqu.qupai.model2.Project;
import com.duanqu.qupai.model2.ProjectConnection;
import com.duanqu.qupai.model2.Track2;
import com.duanqu.qupai.model2.UIConfig;
import com.duanqu.qupai.model2.UIMode;
import com.duanqu.qupai.orch.SoundFactory;
import com.duanqu.qupai.orch.SoundFactory.SoundFactoryClient;
import com.duanqu.qupai.orch.clip.Sound;
import com.duanqu.qupai.stage.SceneFactory;
import com.duanqu.qupai.stage.SceneFactory.SceneFactoryClient;
import com.duanqu.qupai.stage.scene.Scene;
import com.duanqu.qupai.stage.watermark.ShaderMV;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * wraps ProjectConnection and provides high-level access to the data model
 */
public class ProjectClient implements ProjectConnection.OnChangeListener{

    /**
     * Receives the client and a bitmask of CHANGE_BIT_* flags that says which parts of the project
     * changed.
     */
    public interface OnChangeListener {
        void onChange(ProjectClient client, int bits);
    }

    /**
     * Sets every bit except the sign bit; it is sent when the whole project may have changed.
     */
    public static final int CHANGE_BIT_ALL                  = 0x7FFFFFFF;
    public static final int CHANGE_BIT_AUDIO_MIX_WEIGHT     = 0x00000001;
    public static final int CHANGE_BIT_AUDIO_MIX            = 0x00000002;
    public static final int CHANGE_BIT_COLOR_EFFECT         = 0x00000004;
    public static final int CHANGE_BIT_MV                   = 0x00000008;
    public static final int CHANGE_BIT_DIY_ANIMATION        = 0x00000010;
    public static final int CHANGE_BIT_DUBBING              = 0x00000020;
    //  audio mix | MV | DIY animation
    public static final int CHANGE_BIT_RENDER_MODE          = CHANGE_BIT_AUDIO_MIX
                                                            | CHANGE_BIT_MV
                                                            | CHANGE_BIT_DIY_ANIMATION
                                                            ;

    private static final String TAG = "ProjectClient";

    private static final int CURRENT_VERSION = 1;

    private final ProjectConnection _Connection;
    private final AssetRepository _Repo;
    /**
     * Null until the connection has a project; onChange and onStart replace it with the
     * connection's current project.
     */
    private Project _Project;

    private final SceneFactory _SceneFactory;
    private final SoundFactory _SoundFactory;
    private final JsonMapperBase _JSON;


    /**
     * Frame rate and size are copied into each new SceneOptions; they stay 0 until the setters are
     * called.
     */
    private int _VideoFramerate;

    private int _VideoWidth;

    private int _VideoHeight;

    /**
     * Defaults to 8.0 until setDurationLimit is called. Both scene and sound options copy it.
     */
    private double _DurationLimit = 8.0;

    private OnChangeListener _OnChangeListener;

    /** the music nd mv key(AssetRef) map  */
    private HashMap<AssetRef, AssetRef> _UsedMvMusicList = new HashMap<AssetRef, AssetRef>();

    /**
     * Collects bits from setAudioMix, setMV, setPrimaryAudioWeight and removeDubbingTrack until
     * commit() sends them as one notification.
     */
    private int _DirtyBits = 0;

    public ProjectClient(
            ProjectConnection connection,
            AssetRepository repo,
            SceneFactoryClient sceneFactoryClient,
            SoundFactoryClient soundFactoryClient,
            JsonMapperBase trackJSON) {

        _Connection = connection;
        _Repo = repo;
        _JSON = trackJSON;
        _SceneFactory = new SceneFactory(sceneFactoryClient);
        _SoundFactory = new SoundFactory(soundFactoryClient);

        // Registers first, then calls onChange directly to load the current project. No listener
        // is set yet, so that first CHANGE_BIT_ALL reaches nobody.
        _Connection.addOnChangeListener(this);
        onChange(_Connection, _Connection.getProject());
    }

    private boolean hasSound() {
        // Type 0 is the only project type for which getSoundJSON builds a sound mix.
        return _Project.getType() == 0;
    }

    private void notifyChange(int bits){

        if(null != _OnChangeListener)
            _OnChangeListener.onChange(this, bits);
    }

    public void commit(){
        if (_DirtyBits == 0) {
            return;
        }
        // The bits are cleared before notifying, so changes a listener makes during its callback
        // are kept for the next commit. Example: setMV then setPrimaryAudioWeight give 0x8|0x2|0x1
        // = 0xB in one call.
        int bits = _DirtyBits;
        _DirtyBits = 0;
        notifyChange(bits);
    }

    public EditorPage getActiveEditorPage(){
        return _Project.getUIConfig().getActiveEditorPage();
    }

    public String getBaseURL(){
        return Uri.fromFile(_Project.getProjectDir()).toString();
    }

    public AssetRef getColorEffect() {return null == _Project ? null : _Project.getColorEffect();}

    public ProjectConnection getConnection() {
        return _Connection;
    }

    public List<OverlayClip> getDIYOverlays() {
        return _Project.getDIYOverlays();
    }

    public String getExportThumbnailPath() {
        // The %d placeholder is left for the caller to fill with an index when formatting the
        // name.
        return getProjectDir().getAbsolutePath() + "/export-%d.png";
    }

    public String getExportThumbnailWithoutAnimationPath() {
        return getProjectDir().getAbsolutePath() + "/without-export-%d.png";
    }

    /**
     * 得到MV相关联的Music
     */
    public AssetRef getMvMusic(AssetRef mv) {
        return _UsedMvMusicList.get(mv);
    }

    public String getPreviewThumbnailPath() {
        return getProjectDir().getAbsolutePath() + "/preview-%d.png";
    }

    public Track2 getPrimaryTrack() {
        return null == _Project ? null : _Project.getPrimaryTrack();
    };

    public Project getProject() {
        return _Project;
    }
    public File getProjectDir(){
        return _Project.getProjectDir();
    }
    /**
     * 选择MV后随机出一个音乐，此方法提供本次结果。
     */
    public AssetRef getRandMusic(AssetRef mv) {
        if (_Project == null) {
            return null;
        } else {
            if (null == mv) {
                return null;
            }
            // Returns null when the repository cannot resolve the MV or the scene client cannot
            // read its shader description.
            Asset mvAsset = _Repo.resolveAsset(mv);
            if (mvAsset == null) {
                return null;
            }
            String mvUri = mvAsset.getContentURIString();
            ShaderMV mvInfo = this._SceneFactory.getClient().readShaderMV(
                    mvUri);
            if (mvInfo == null) {
                return null;
            }
            List<AssetRef> recommend = new ArrayList<AssetRef>();
            // The helper's music is always a candidate. It is also the sole result when the shader
            // names no music ids.
            AssetRef music = MVMusicHelper.getMusicByMV(mv);
            if (null == mvInfo.musicId) {
                return music;
            }
            // Example: musicId [3, 9] gives candidates (1,3), (1,9) and the helper music, each
            // picked with chance one in three.
            for (Integer numberId : mvInfo.musicId) {
                AssetRef recommendedMusic = new AssetRef(1, numberId);
                recommend.add(recommendedMusic);
            }
            recommend.add(music);
            // A new Random is seeded with the clock on every call, so repeated calls can return
            // different music.
            int randIndex = new Random(System.currentTimeMillis())
                    .nextInt(recommend.size());
            return recommend.get(randIndex);
        }
    }

    public String getRenderOutputFilePath() {
        return getProjectDir().getAbsolutePath() + "/export.mp4";
    }

    public Asset getResolvedAudioMix() {
        if (null == _Project) {
            return null;
        }
        AssetRef ref = _Project.getResolvedAudioMix();
        // Resolves the project's effective audio mix ref to an Asset; it yields null when there is
        // no project or no mix.
        return ref == null ? null : _Repo.resolveAsset(ref);
    }

    public float getResolvedPrimaryAudioVolume() {
        return _Project == null ? 0f : _Project.getResolvedPrimaryAudioVolume();
    }

    public SceneFactory getSceneFactory() {
        return _SceneFactory;
    }

    public String getSceneJSON(SceneFactory.SceneOptions op) {

        // A failure during serialization is logged and becomes a null result; exceptions from
        // building the scene are not caught here.
        Scene mix = _SceneFactory.getScene(_Project, op);
        try {
            return _JSON.writeValue(mix);
        } catch (Exception e) {
            Log.e(TAG, "error serializing scene", e);
            return null;
        }
    }

    public String getSoundJSON(SoundFactory.SoundOptions op) {

        // Projects of any type other than 0 get null without a sound mix being built.
        if(!hasSound()) {
            return null;
        }

        Sound mix = _SoundFactory.getSound(_Project, op);
        try {
            return _JSON.writeValue(mix);
        } catch (Exception e) {
            Log.e(TAG, "error serializing sound", e);
            return null;
        }
    }

    /**
     * 获取用戶的操作模式
     */
    public UIMode getUIMode() {
        return null == _Project ? null : _Project.getUIConfig().getUIMode();
    }
    /**
     * 获取MV关联的Music的Map
     */
    public HashMap<AssetRef, AssetRef> getUsedMvMusicList() {
        return _UsedMvMusicList;
    }
    public AssetRef getVideoMV(){
        return null == _Project ? null : _Project.getVideoMV();
    }
    public boolean hasProject(){
        return _Project != null;
    }

    public boolean isDubbed() {
        Track2 t = _Project.getTrackByID("dubbing");
        // Dubbed means a track with id "dubbing" exists and holds content.
        return t != null && !t.isEmpty();
    }
    public boolean isImageProject() {
        return _Project.getType() == 1;
    }

    public SceneFactory.SceneOptions newSceneOptions() {
        // A fresh options object on each call, so callers may change it without affecting this
        // client.
        SceneFactory.SceneOptions op = new SceneFactory.SceneOptions();
        op.durationLimit = _DurationLimit;
        op.frameRate = _VideoFramerate;
        op.width = _VideoWidth;
        op.height = _VideoHeight;
        return op;
    }

    public SoundFactory.SoundOptions newSoundOptions() {
        SoundFactory.SoundOptions op = new SoundFactory.SoundOptions();
        op.durationLimit = _DurationLimit;
        return op;
    }

    @Override
    public void onChange(ProjectConnection connection, Project project)
    {
        // Ignores the project argument and re-reads it from the connection. The MV music cache is
        // not rebuilt here.
        _Project = connection.getProject();
        notifyChange(CHANGE_BIT_ALL);
    }

    public void onDestroy() {
        _Connection.removeOnChangeListener(this);
    }

    public void onStart(){
        long timeStart = System.currentTimeMillis();
        // Returns quietly if the connection still has no project. Otherwise both branches run the
        // same steps: refresh the cache, prune overrides, notify CHANGE_BIT_ALL.
        if(null == _Project){
            _Project = _Connection.getProject();
            if(_Project == null){
                return;
            }
            updateUsedMvMusicList();
            Log.d("TIMEEDIT","updateUsedMvMusicList耗时 ："+(System.currentTimeMillis()- timeStart));
            update();
            Log.d("TIMEEDIT","update耗时 ："+(System.currentTimeMillis()- timeStart));
            notifyChange(CHANGE_BIT_ALL);
            Log.d("TIMEEDIT","notifyChange耗时 ："+(System.currentTimeMillis()- timeStart));
        }
        else{
            updateUsedMvMusicList();
            Log.d("TIMEEDIT","updateUsedMvMusicList耗时 ："+(System.currentTimeMillis()- timeStart));
            update();
            Log.d("TIMEEDIT","update耗时 ："+(System.currentTimeMillis()- timeStart));
            notifyChange(CHANGE_BIT_ALL);
            Log.d("TIMEEDIT","notifyChange耗时 ："+(System.currentTimeMillis()- timeStart));
        }
    }

    public void randMusic() {
        if (_Project != null) {
            AssetRef mv = _Project.getVideoMV();
            if (mv == null) {
                return;
            } else {
                // Stores a newly drawn random music in the project without setting any dirty bit,
                // so listeners are not told.
                AssetRef music = getRandMusic(mv);
                _Project.setRandomMusic(music);
            }
        }

    }
    public void removeDubbingTrack() {
        _Project.removeTrack("dubbing");
        // Marks the change only; listeners learn of it at the next commit().
        _DirtyBits |= CHANGE_BIT_DUBBING;
    }

    public void saveProject() {
        _Connection.saveProject(UIMode.EDITOR);
    }

    public void saveRandomMusic() {
        if (_Project != null) {
            AssetRef testMV = _Project.getVideoMV();
            // Keeps the random music as the MV's override only when an MV is chosen and no audio
            // mix was picked explicitly.
            if (testMV != null && _Project.getAudioMix() == null) {
                _Project.addAudioMixOverride(_Project.getRandomMusic());
            }
        }
    }

    /**
     * 设置编辑有效页
     */
    public void setActiveEditorPage(EditorPage ep) {
        if(null == _Project){
            return;
        }
        UIConfig uiConfig = _Project.getUIConfig();
        final EditorPage pageNow = uiConfig.getActiveEditorPage();
        // Selecting the page that is already active does nothing and sends no notification.
        if(pageNow == ep) {
            return;
        }
        uiConfig.setActiveEditorPage(ep);
        // Only these four pages also become the video render mode; other pages change the active
        // page alone.
        switch (ep) {
            case FILTER_EFFECT:
            case DIY_ANIMATION:
            case CAPTION:
            case MV:
                uiConfig.setVideoRenderMode(ep);
                break;
        }

        // Notifies right away rather than through _DirtyBits and commit().
        notifyChange(CHANGE_BIT_RENDER_MODE);
    }

    public void setAudioMix(AssetRef mix) {
        // The override is recorded before the mix is set, and both are recorded in the project.
        _Project.addAudioMixOverride(mix);
        _Project.setAudioMix(mix);
        _DirtyBits |= CHANGE_BIT_AUDIO_MIX | CHANGE_BIT_AUDIO_MIX_WEIGHT;
    }

    /**
     * 设置Project的颜色特效
     */
    public void setColorEffect(AssetRef asset) {
        _Project.setColorEffect(asset);
        // Notifies right away, unlike the MV and audio setters.
        notifyChange(CHANGE_BIT_COLOR_EFFECT);
    }

    public void setColorEffect(Asset asset) {
        setColorEffect(asset == null ? null : asset.getAssetID());
    }

    public void setDIYOverlays(ArrayList<OverlayClip> list) {
        _Project.setDIYOverlays(list);
    }

    public void setDurationLimit(double lim) {
        _DurationLimit = lim;
    }

    /**
     * 设置用户选择的MV。
     */
    public void setMV(AssetRef mv) {
        _Project.setVideoMV(mv);
        if  (mv == null) {
            _Project.setRandomMusic(null);
        } else {
            // setMvMusic keeps the first non-null music cached for an MV, so picking that MV again
            // reuses the earlier music. The new random draw is then dropped. Example: choose A
            // (music m1), choose B, choose A again, and m1 is used.
            setMvMusic(mv, getRandMusic(mv));
            _Project.setRandomMusic(getMvMusic(mv));
        }
        // Changing the MV also changes the effective music and weights, so all three bits are set
        // for the next commit.
        _DirtyBits |= CHANGE_BIT_MV | CHANGE_BIT_AUDIO_MIX_WEIGHT | CHANGE_BIT_AUDIO_MIX;
    }
    /**
     * 设置MV关联的Music到Map中，作缓存用，方便。
     */
    public boolean setMvMusic(AssetRef mv, AssetRef music) {
        // Refuses to replace a non-null cached music. An absent or null entry is overwritten, and
        // true reports that the map changed.
        if (_UsedMvMusicList.containsKey(mv) && _UsedMvMusicList.get(mv) != null) {
            return false;
        }
        _UsedMvMusicList.put(mv, music);
        return true;
    }

    /**
     * 设置编辑页面的MV和Music更改的监听事件
     */
    public void setOnChangeListener(OnChangeListener listener) {
        _OnChangeListener = listener;
    }
    public void setPrimaryAudioWeight(float weight) {
        Track2 dub = _Project.getTrackByID("dubbing");
        // Checked in order: a non-empty dubbing track, then an MV override, then an audio mix,
        // then the primary track. Example: weight 0.3 with dubbing sets the dub volume to 0.7.
        if(dub != null && !dub.isEmpty()) {
            dub.setVolume(1 - weight);
        } else if (_Project.getVideoMV() != null) {
            _Project.addAudioVolumeOverride(weight);
        } else if (_Project.getAudioMix() != null) {
            _Project.setAudioMixVolume(1 - weight);
        } else {
            _Project.setPrimaryAudioVolume(weight);
        }

        _DirtyBits |= CHANGE_BIT_AUDIO_MIX_WEIGHT;
    }


    /**
     * 设置MV关联的MUsic的Map,作缓存用.
     */
    public void setUsedMvMusicList(HashMap<AssetRef, AssetRef> mvList) {
        _UsedMvMusicList = mvList;
    }

    public void setVideoFramerate(int videoFramerate) {
        _VideoFramerate = videoFramerate;
    }

    public void setVideoSize(int width, int height) {
        _VideoWidth = width;
        _VideoHeight = height;
    }

    public void setWaterMarkPath(String path) {
        _Project.setWaterMarkPath(path);
    }

    public void setWaterMarkPosition(int position) {
        _Project.setWaterMarkPosition(position);
    }

    /**
     * 移除音乐资源已不存在的MV音乐覆盖项
     */
    public void update() {
        if (_Project != null) {
            HashMap<AssetRef, AssetRef> audioMixOverrideMap = this._Project.getAudioMixOverride();
            Iterator<Map.Entry<AssetRef, AssetRef>> it = audioMixOverrideMap.entrySet().iterator();
            // Stale keys are gathered first and removed after the loop, because removing from the
            // map while iterating its entry set would throw ConcurrentModificationException.
            HashMap<AssetRef, AssetRef> missingasset = new HashMap<AssetRef, AssetRef>();
            while (it.hasNext()) {
                Map.Entry<AssetRef, AssetRef> entry = it.next();
                AssetRef asset = entry.getKey();
                AssetRef music = entry.getValue();
                // 记录音乐已不存在的项
                if (music != null && _Repo.resolveAsset(music) == null) {
                    missingasset.put(asset, music);
                }
            }
            for (AssetRef extra : missingasset.keySet()) {
                audioMixOverrideMap.remove(extra);
            }
        }
    }

    public void updateUsedMvMusicList() {
        // Needs a loaded project. Unlike setMvMusic, this put always overwrites the cached entry
        // with the project's current random music.
        AssetRef mv = _Project.getVideoMV();
        if (mv == null) {
            return;
        }
        AssetRef music = _Project.getRandomMusic();
        _UsedMvMusicList.put(mv, music);
    }
    public boolean willGenerateMV() {
        // False when no project is loaded; otherwise the project decides.
        return _Project == null ? false : _Project.willGenerateMV();
    }
}
