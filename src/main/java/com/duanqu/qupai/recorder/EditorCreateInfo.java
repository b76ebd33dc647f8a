/*
 * Carries a recorded clip's description and its requested outputs between Intents. The Intent
 * constructor reads the path, size, rotation, duration and skin-beautifier value from the data URI
 * query, and the output paths and thumbnail size from extras. getFileUri and putExtra write the
 * same values back into those two places. An instance built by the injected constructor is filled
 * through the setters instead. The nested creator builds a session client and registers a fetcher
 * that always hands back that same client.
 */
package com.duanqu.qupai.recorder;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;

import com.duanqu.qupai.asset.AssetManagerRepository;
import com.duanqu.qupai.asset.AssetRepository;
import com.duanqu.qupai.dagger.PerActivity;
import com.duanqu.qupai.engine.session.SessionClient;
import com.duanqu.qupai.engine.session.SessionClientCreator;
import com.duanqu.qupai.engine.session.SessionInfo;
import com.duanqu.qupai.engine.session.SessionServices;
import com.duanqu.qupai.json.JacksonMapper;
import com.duanqu.qupai.jni.ApplicationGlue;
import com.duanqu.qupai.json.base.JsonMapperBase;
import com.duanqu.qupai.media.TimeUtil;
import com.duanqu.qupai.model2.ProjectClient;
import com.duanqu.qupai.workspace.ProjectWorkspace;

import javax.inject.Inject;

@PerActivity
public class EditorCreateInfo {

    /**
     * Becomes the path of the file URI built by getFileUri.
     */
    String _Path ;

    int _Width ;
    int _Height ;

    int _Rotation ;

    /**
     * Kept in nanoseconds everywhere; only getDuration converts, to milliseconds.
     */
    long _DurationNano ;

    /**
     * Stays -1 unless the Intent or setSkinBeautifierStrength sets it, and getFileUri then writes
     * "-1".
     */
    int _SkinBeautifier = -1;

    public  Intent 	   _NextIntent ;
    /**
     * Travels in neither the URI nor the extras; it is only set and read through its accessors.
     */
    private SessionInfo _SessionCreateInfo ;
    /**
     * The constructor and putExtra share these keys, so renaming one breaks the round trip.
     */
    private static final String KEY_OUTPUT_VIDEO_PATH      = "OUTPUT_VIDEO_PATH" ;
    private static final String KEY_OUTPUT_THUMBNAIL_PATH  = "OUTPUT_THUMBNAIL_PATH" ;

    private static final String KEY_OUTPUT_THUMBNAIL_WIDTH  = "OUTPUT_THUMBNAIL_WIDTH" ;

    private static final String KEY_OUTPUT_THUMBNAIL_HEIGHT = "OUTPUT_THUMBNAIL_HEIGHT" ;


    String     _OutputVideoPath ;
    String     _OutputThumbnailPath ;

    public int _OutputThumbnailWidth ;
    public int _OutputThumbnailHeight ;

    /**
     * Leaves every field at its default, so the setters must run before getFileUri or putExtra
     * give useful values.
     */
    @Inject
    public EditorCreateInfo(){

    }


    /**
     * The data URI must carry all five query keys. A missing one reaches parseInt or parseLong as
     * null and throws NumberFormatException, and an Intent without data fails at getPath. The
     * output extras are optional: absent paths stay null and absent sizes become 0.
     */
    public EditorCreateInfo(Intent in){
        final Uri uri = in.getData();

        _Path = uri.getPath();

        _DurationNano = Long.parseLong(uri.getQueryParameter("duration"));

        _Width    = Integer.parseInt(uri.getQueryParameter("width"));
        _Height   = Integer.parseInt(uri.getQueryParameter("height"));
        _Rotation = Integer.parseInt(uri.getQueryParameter("rotation"));
        _SkinBeautifier = Integer.parseInt(uri.getQueryParameter("skin-beautifier"));
        _NextIntent      = in.getParcelableExtra("NEXT_INTENT");
        _OutputVideoPath = in.getStringExtra(KEY_OUTPUT_VIDEO_PATH) ;
        _OutputThumbnailPath = in.getStringExtra(KEY_OUTPUT_THUMBNAIL_PATH) ;

        _OutputThumbnailWidth  = in.getIntExtra(KEY_OUTPUT_THUMBNAIL_WIDTH,0) ;
        _OutputThumbnailHeight = in.getIntExtra(KEY_OUTPUT_THUMBNAIL_HEIGHT,0) ;
    }

    /**
     * Writes only the pass-through values. The clip itself travels in the data URI from
     * getFileUri, so a receiver needs both to rebuild an instance.
     */
    public void putExtra(Intent intent){
        intent.putExtra("NEXT_INTENT",_NextIntent);

        intent.putExtra(KEY_OUTPUT_VIDEO_PATH,     _OutputVideoPath );
        intent.putExtra(KEY_OUTPUT_THUMBNAIL_PATH, _OutputThumbnailPath);

        intent.putExtra(KEY_OUTPUT_THUMBNAIL_WIDTH, _OutputThumbnailWidth);
        intent.putExtra(KEY_OUTPUT_THUMBNAIL_HEIGHT, _OutputThumbnailHeight);
    }

    /**
     * Example: a _DurationNano of 2,500,000,000 returns 2500; the cast drops any fractional part.
     */
    public long getDuration() {

        return (long) TimeUtil.nanosToMilliseconds(_DurationNano); }

    /**
     * Uses the same query keys the Intent constructor parses, so setting this URI as Intent data
     * lets that constructor rebuild all five values.
     */
    public Uri getFileUri() {
        final Uri.Builder ub = new Uri.Builder().scheme("file").path(_Path);


        ub.appendQueryParameter("width",Integer.toString(_Width));
        ub.appendQueryParameter("height",Integer.toString(_Height));
        ub.appendQueryParameter("rotation",Integer.toString(_Rotation));

        ub.appendQueryParameter("duration",Long.toString(_DurationNano));
        ub.appendQueryParameter("skin-beautifier",Integer.toString(_SkinBeautifier));

        return ub.build();
    }


    public String get_OutputThumbnailPath() {
        return _OutputThumbnailPath;
    }

    public String get_OutputVideoPath() {
        return _OutputVideoPath;
    }

    public void setSessionCreateInfo(SessionInfo createInfo) {
        this._SessionCreateInfo = createInfo;
    }

    public SessionInfo get_SessionCreateInfo() {

        return _SessionCreateInfo;
    }

    public EditorCreateInfo setOutputVideoPath(String path){

        _OutputVideoPath = path ;

        return this ;
    }

    public EditorCreateInfo setOutputThumbnailPath(String path) {

        _OutputThumbnailPath = path ;

        return this ;
    }

    public EditorCreateInfo setOutputThumbnailSize(int with, int height){

        _OutputThumbnailWidth = with ;

        _OutputThumbnailHeight = height ;

        return this ;
    }

    /**
     * The constructor loads the three native libraries in the listed order, then calls
     * ApplicationGlue.initialize. The single JSON mapper is shared by the asset repository and by
     * every workspace from createWorkspace. Assets come from the application context, not from the
     * context passed in.
     */
    private static  class VideoSessionClientImpl extends SessionClient {

        private final SessionInfo _CreateInfo;

        private final JsonMapperBase _JSON;

        private AssetRepository repository;

        VideoSessionClientImpl(Context context,SessionInfo createInfo) {

            System.loadLibrary("gnustl_shared");
            System.loadLibrary("qupai-media-thirdparty");
            System.loadLibrary("qupai-media-jni");

            ApplicationGlue.initialize(context);


            _CreateInfo = createInfo;

            final AssetManager assetMan = context.getApplicationContext().getAssets();

            _JSON = new JacksonMapper();

            repository = new AssetManagerRepository(assetMan, _JSON);
        }


        @Override
        public int getTheme() {
            return 0;
        }

        @Override
        public AssetRepository getAssetRepository() {
            return repository;
        }

        @Override
        public Class<? extends SessionClientCreator> getCreator() {
            return VideoSessionCreator.class;
        }

        @Override
        public ProjectClient createWorkspace(Context context) {
            return new ProjectWorkspace(context, _JSON);
        }

        @Override
        public JsonMapperBase getJSONSupport() {
            return _JSON;
        }

        @Override
        public SessionInfo getCreateInfo() {
            return _CreateInfo;
        }
    }

    /**
     * Each call builds a new client and registers a fetcher that ignores its Context argument and
     * returns this client.
     */
    public static final class VideoSessionCreator extends SessionClientCreator {
        @Override
        public SessionClient createSessionClient(Context context, SessionInfo createInfo) {

            final SessionClient _VideoSessionClient =

                    new VideoSessionClientImpl(context, createInfo);

            SessionServices.setVideoSessionClientFetcher(new SessionServices.ServiceFetcher<SessionClient>() {
                @Override
                public SessionClient fetchService(Context context) {
                    return _VideoSessionClient;
                }
            });

            return _VideoSessionClient;
        }
    }

    public void setNextIntent(Intent intent) {

        _NextIntent = intent ;

    }

    public void setDurationNano(long nano){

        _DurationNano = nano ;

    }



    public void setRotation(int rotation){

        _Rotation = rotation ;

    }

    public void setVideoSize(int width,int height){

        _Width = width ;

        _Height = height ;

    }

    public void setSkinBeautifierStrength(int strength) {
        _SkinBeautifier = strength;
    }

    public void setPath(String p){

        _Path = p ;

    }

}
