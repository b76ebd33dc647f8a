/*
 * Uploads a list of compressed images one after another in a task and collects their server URLs.
 * request walks the list and reuses a URL already recorded for a path in ImageCacheManager;
 * otherwise it uploads the file and records the URL that comes back. Upload progress arrives
 * through progress and is published to the task. The collected MediaBean list is stored in the
 * result under webMedias, and the first failed upload stops the loop.
 */
package me.jaldavan.component.upload;

import android.content.Context;
import android.graphics.Rect;
import android.os.AsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.jaldavan.api.request.ApiResult;
import me.jaldavan.api.request.ApiTask;
import me.jaldavan.api.request.BaseApi;
import me.jaldavan.component.picture.model.PictureMedia;
import me.jaldavan.data.db.ImageCacheManager;
import me.jaldavan.http.HttpResult;
import me.jaldavan.http.ProgressListener;
import me.jaldavan.model.bean.common.MediaBean;
import me.jaldavan.model.bean.common.NameValuePair;
import me.jaldavan.util.BitmapUtils;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.GifUtils;
import me.jaldavan.util.Logger;

import org.json.JSONObject;

/**
 * 图片文件上传
 */
public class ImageUploadTask extends ApiTask implements ProgressListener {
    ArrayList<PictureMedia> mediaList;
    /**
     * Image being handled by request; cleared after the loop and on cancel.
     */
    private PictureMedia currentMedia;

    public ImageUploadTask(Context context, List<PictureMedia> medias) {
        super(context);
        this.mediaList = DensityUtils.toArrayList(medias);
    }

    @Override
    protected ApiResult request(ArrayList<NameValuePair> params) {
        // With nothing to upload, the result is marked successful and returned without a webMedias
        // list.
        if (mediaList.size() == 0) {
            result.setCode(200);//没有需要的图片上传
            return result;
        }
        ArrayList<MediaBean> webMedias = new ArrayList<>();
        // Added once before the loop, so the same parameter list goes with every upload.
        params.add(new NameValuePair("type", "0"));
        long start = System.currentTimeMillis();
        for (PictureMedia media : mediaList) {
            currentMedia = media;
            String path = media.getCompressPath();
            Rect mediaBound = BitmapUtils.getImageSize(path);//获取图片的分辨率
            ImageCacheManager.ImageCache imageCache = ImageCacheManager.getCacheByPath(path);
            //判断是否在缓存中
            if (imageCache != null && imageCache.getUrl() != null) {
                result.setCode(200);
                webMedias.add(new MediaBean(imageCache.getUrl(), mediaBound, GifUtils.isGifPath(path)));
                Logger.log("图片上传：已经在缓存了" + path);
                progress(100);
                continue;
            }
            NameValuePair file = new NameValuePair("file", path);
            HttpResult httpResult = newRequester(context).upload(BaseApi.buildUrl("upload/file.json"), params, file, this);
            BaseApi.applyResponse(this.result, httpResult);
            // On failure the failing media is stored under error and the loop stops; the URLs
            // gathered so far are still returned.
            if (!this.result.isSuccess()){
                this.result.putParcelable("error", media);
                Logger.log("图片上传失败：" + path);
                break;
            }
            JSONObject json = httpResult.getJson();
            if(json != null){
                String urlPath = json.optString("url");
                // Only a non-empty url is cached and added; an empty string means "url" is missing.
                if(urlPath != null && !urlPath.isEmpty()){
                    ImageCacheManager.cacheImagePath(path, urlPath);
                    webMedias.add(new MediaBean(urlPath, mediaBound, GifUtils.isGifFile(new File(path))));
                    Logger.log("图片上传成功：" + path);
                }else{
                    Logger.log("图片上传成功,但是服务器返回空：" + path);
                }
            }
        }
        Logger.log("上传时间:" + (System.currentTimeMillis() - start));
        currentMedia = null;
        result.putParcelableList("webMedias", webMedias);
        return result;
    }

    @Override
    public void cancelTask() {
        super.cancelTask();
        Logger.log("上传任务取消了");
        currentMedia = null;
    }


    public boolean execute(TaskListener listener) {
        options.setShowProgress(true);
        this.listener = listener;
        // Only starts when the task is not already running; otherwise it returns false, though the
        // new listener is already set.
        if (getStatus() != AsyncTask.Status.RUNNING) {
            start();
            return true;
        }
        return false;
    }

    /**
     * 清除listener，在没有listener的情况下运行任务
     * @return 任务是否被启动
     */
    public boolean reLogin() {
        // Same start rule as execute, but with no listener and no progress display.
        options.setShowProgress(false);
        this.listener = null;
        if (getStatus() != AsyncTask.Status.RUNNING) {
            start();
            return true;
        }
        return false;
    }

    @Override
    public void progress(int progress) {
        PictureMedia currentMediaBack = currentMedia;
        // publishProgress queues the percentage for the task's progress callback.
        publishProgress(new Integer[]{progress});
    }
}
