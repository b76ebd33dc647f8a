/*
 * Collects the outcome of an edit session as key/value entries in one Android Bundle, so the
 * result can travel inside an Intent under RESULT_KEY and be read back by the receiver. Setters
 * write entries and getters read the same keys back. fromProject fills the asset-usage entries
 * (MV, music, color effect, overlays and fonts) straight from a Project. Path, timestamp,
 * duration, render time and thumbnails must be set separately by the caller. Any key that was
 * never written reads back as 0 for numbers and null for arrays and strings.
 */
package com.duanqu.qupai.projectclient;

import android.content.Intent;
import android.os.Bundle;

import com.duanqu.qupai.asset.AssetRef;
import com.duanqu.qupai.model2.OverlayClip;
import com.duanqu.qupai.model2.Project;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class EditResult {
    //  Extra keys.
    public static final String RESULT_KEY = "qupai.edit.result";

    public static final String XTRA_PATH = "path";
    public static final String XTRA_TIMESTAMP = "timestamp";
    public static final String XTRA_DURATION = "duration";
    public static final String XTRA_RENDER_TIME = "render_time";
    public static final String XTRA_THUMBNAIL = "thumbnail";
    public static final String XTRA_THUMBNAIL_WITHOUT_ANIMATION = "thumbnail_without_animation";

    private static final String XTRA_COLOR_EFFECT_LIST = "color_effect_list";
    private static final String XTRA_FONT_LIST = "font_list";
    private static final String XTRA_MV_LIST = "mv_list";
    private static final String XTRA_PASTER_LIST = "paster_list";
    private static final String XTRA_MUSIC_LIST = "music_list";
    private static final String XTRA_CONTENT_TYPE = "content_type";

    /**
     * Every accessor reads and writes this bundle, so whichever constructor was used decides where
     * the data lives.
     */
    private final Bundle _Bundle;

    public EditResult(){
        _Bundle = new Bundle();
    }
    public EditResult(Bundle bundle){
        this._Bundle = bundle;
    }

    public EditResult(Intent intent){
        // Needs an intent that carries a bundle under RESULT_KEY; getBundleExtra returns null
        // otherwise, and every accessor would then fail on the null bundle.
        this._Bundle = intent.getBundleExtra(RESULT_KEY);
    }

    /**
     * Writes only the usage lists. Calling it again replaces each list, and a null value from the
     * project clears that entry.
     */
    public void fromProject(Project project) {
        setUsedMV(project.getResolvedMV());
        setUsedMusic(project.getResolvedAudioMix());
        setUsedColorEffect(project.getColorEffect());
        setUsedPaster(project.getDIYOverlays());
    }

    public Bundle            get(){
        // Returns the live bundle rather than a copy, so putting it into an Intent under
        // RESULT_KEY publishes everything set so far.
        return _Bundle;
    }

    public  int getContentType(){
        return _Bundle.getInt(XTRA_CONTENT_TYPE);
    }

    public  long getDuration(){
        return _Bundle.getLong(XTRA_DURATION);
    }

    public  String getPath() {
        return _Bundle.getString(XTRA_PATH);
    }
    public long getRenderTimeNano(){
        // An explicit default of 0, so a result that was never timed reads as zero render time.
        return _Bundle.getLong(XTRA_RENDER_TIME, 0);
    }

    public String[] getThumbnail() {
        return _Bundle.getStringArray(XTRA_THUMBNAIL);
    }
    public long getTimestamp(){
        return _Bundle.getLong(XTRA_TIMESTAMP);
    }

    public int[] getUsedColorEffectList() {
        return _Bundle.getIntArray(XTRA_COLOR_EFFECT_LIST);
    }

    public int[] getUsedFontList() {
        return _Bundle.getIntArray(XTRA_FONT_LIST);
    }

    public int[] getUsedMVList() {
        return _Bundle.getIntArray(XTRA_MV_LIST);
    }

    public  int[] getUsedMusicList() {
        return _Bundle.getIntArray(XTRA_MUSIC_LIST);
    }

    public int[] getUsedPasterList() {
        return _Bundle.getIntArray(XTRA_PASTER_LIST);
    }

    public boolean isWithMV() {
        int[] mvIds = getUsedMVList();
        // setUsedMV stores either a single id or null, so this is true only after a non-null MV
        // was recorded.
        return mvIds != null && mvIds.length > 0;
    }

    public void setContentType(int type){
        _Bundle.putInt(XTRA_CONTENT_TYPE, type);
    }
    public void setDurationNano(long nano){
        TimeUnit.NANOSECONDS.toSeconds(nano);
        // The nanosecond value is stored unchanged, so getDuration returns nanoseconds.
        _Bundle.putLong(XTRA_DURATION, nano);
    }

    public void setExportPath(String path){
        _Bundle.putString(XTRA_PATH, path);
    }
    public void setExportThumbnail(String[] thumbnails) {
        _Bundle.putStringArray(XTRA_THUMBNAIL, thumbnails);
    }
    public void setExportThumbnailWithoutAnimation(String[] thumbnails) {
        _Bundle.putStringArray(XTRA_THUMBNAIL_WITHOUT_ANIMATION, thumbnails);
    }

    public void setRenderTimeNano(long nano){
        _Bundle.putLong(XTRA_RENDER_TIME,nano);
    }
    public void setTimestamp(){
        setTimestamp(System.currentTimeMillis());
    }
    public void setTimestamp(long timestamp){
        _Bundle.putLong(XTRA_TIMESTAMP,timestamp);
    }

    public void setUsedColorEffect(AssetRef colorEffect) {
        int[] ret = colorEffect == null ? null: new int[] {colorEffect.id};
        _Bundle.putIntArray(EditResult.XTRA_COLOR_EFFECT_LIST, ret);
    }

    public void setUsedMV(AssetRef mv) {
        int[] ret = mv == null ? null : new int[] {mv.id};
        _Bundle.putIntArray(XTRA_MV_LIST, ret);
    }

    public  void setUsedMusic(AssetRef music) {
        // Only refs of type 1 are recorded as music; other types leave the list null.
        int[] ret = music == null || music.type != 1 ? null : new int[] {music.id};
        _Bundle.putIntArray(XTRA_MUSIC_LIST, ret);
    }

    public void setUsedPaster(List<OverlayClip> psaterList) {

        int[] ret = null;
        List<Integer> fontList = null;
        // A null or empty overlay list leaves both the paster and font entries null.
        if (null != psaterList && psaterList.size() != 0) {
            ret = new int[psaterList.size()];
            fontList = new ArrayList<Integer>();
            for (int i = 0; i < psaterList.size(); i++) {
                //如果是文字，标记为1。
                OverlayClip caption = psaterList.get(i);
                // Example: a text clip with fontId 5, a sticker with id 42 and fontId -1, and a
                // text clip with fontId 7 give paster [1, 42, 1] and fonts [5, 7].
                ret[i] = caption.isTextOnly ? 1 : (int) caption.id;
                if (caption.fontId != -1) {
                    fontList.add((int) caption.fontId);
                }
            }
        }
        int[] fontIds = null;
        // Converts to an int[] only when at least one font id was found, so overlays without any
        // font still store a null font list.
        if(fontList != null && fontList.size() > 0 ){
            fontIds = new int[fontList.size()];

            for(int i = 0 ; i < fontList.size();i++){
                fontIds[i] = fontList.get(i);
            }
        }
        _Bundle.putIntArray(XTRA_FONT_LIST, fontIds);
        _Bundle.putIntArray(XTRA_PASTER_LIST, ret);
    }
}
