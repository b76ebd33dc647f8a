/*
 * Loads bitmaps for ImageViews from local paths or web urls, downloading web urls into the disk
 * cache when needed. loadImage queues an ImageLoaderTask, executeTask starts each task on a new
 * thread up to the concurrency limit, and the task decodes, transforms the bitmap by Type in
 * putBitmapToCache and stores it in a memory cache keyed by getKey. taskEnd then frees the running
 * slot, starts more waiting tasks and posts to the main thread, where the view shows the cached
 * bitmap only if its tag still equals the url. The memory cache and handler are static and shared
 * by every instance; the queues and failure records belong to each instance.
 */
package me.jaldavan.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.squareup.okhttp.ResponseBody;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import me.jaldavan.App;
import me.jaldavan.cache.Cache;
import me.jaldavan.net.HttpService;
import me.jaldavan.util.BitmapUtils;
import me.jaldavan.util.CTLog;
import me.jaldavan.util.FastBlur;
import me.jaldavan.util.IOUtils;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.Utils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.helper.MD5;

public class ImageLoader{

    private Config config;
    
    private Context context;
    
    /**
     * Tasks waiting to start; a synchronized list, and every change to it also happens inside a
     * method synchronized on this loader.
     */
    private List<Runnable> taskQueue;
    /**
     * Tasks started but not yet ended; its size is what executeTask compares with the concurrency
     * limit.
     */
    private List<Runnable> runningTaskQueue;
    /**
     * Maps a url to the time in milliseconds of its last failure; loadImage drops an entry once it
     * is older than 2000 ms.
     */
    private HashMap<String, Long> failUrlTimeRecords;// 失败的url
    /**
     * While true, executeTask starts no threads and waiting tasks stay queued.
     */
    boolean isStop;
    
    private static LruCache<String, Bitmap> bitmapMemoryCache;
    /**
     * Bound to the main looper so that the view updates posted by taskEnd run on the UI thread.
     */
    private static Handler handler;
    
    static{
        initMemory();
        initHandler();
    }
    
    private static void initHandler(){
        handler = new Handler(Looper.getMainLooper());
    }
    
    private static void initMemory() {
        // Capacity comes from App.getMemoryCacheSize and is measured in the units returned by
        // sizeOf, that is bytes.
        bitmapMemoryCache = new LruCache<String, Bitmap>(App.getMemoryCacheSize()) {

            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Byte size of the pixel data; a 100x100 ARGB_8888 bitmap has 400-byte rows and
                // counts as 40000.
                return value.getRowBytes() * value.getHeight();
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, 
                    Bitmap oldValue, Bitmap newValue) {
            }
            
        };
    }
    
    public ImageLoader(Context context){
        // Uses a Config whose cacheDir is the disk cache directory from Cache.
        this(context, new Config().cacheDir(Cache.getFileDiskCacheDir(context).getAbsolutePath()));
    }
    public ImageLoader(Context context, Config config){
        init(context, config);
    }

    private void init(Context context, Config config){
        this.config = config;
        this.context = context;
        taskQueue = Collections.synchronizedList(new ArrayList<Runnable>());
        runningTaskQueue = Collections.synchronizedList(new ArrayList<Runnable>());
        failUrlTimeRecords = new HashMap<String, Long>();
    }

    /**
     * A null type falls back to NORMAL. A recycled bitmap counts as a miss and null is returned,
     * though the entry stays in the cache.
     */
    public Bitmap getBitmapFromMemory(Type type, String url){
        Bitmap bitmap = null;
        if(StringUtils.isEmpty(url) == false){
            if(type == null){
                type = Type.NORMAL;
            }
            bitmap = bitmapMemoryCache.get(getKey(type, url));
            if(bitmap != null){
                if(bitmap.isRecycled()){
                    bitmap = null;
                }
            }
        }
        return bitmap;
    }
    
    /**
     * Decodes on the caller's thread: a local path is read directly and a web url from its disk
     * cache file, with chat types trying the .thumb file first. A decoded bitmap goes through
     * putBitmapToCache, so the transformed bitmap is returned and also cached.
     */
    public Bitmap getBitmapFromDiskCache(Type type, String url){
        Bitmap bitmap = null;
        
        if(StringUtils.isEmpty(url)){
            return bitmap;
        }
        
        if(!StringUtils.isWebUrl(url)) {
            if(!StringUtils.isEmpty(url)) {
                if (type == Type.CHAT_LEFT || type == Type.CHAT_RIGHT) {
                    bitmap = getChatThumbBitmap(url);
                }
                if (bitmap == null) {
                    bitmap = BitmapUtils.decodeBitmap(url, null);
                }
                if(bitmap != null){
                    bitmap = putBitmapToCache(type, url, bitmap);
                }
            }else{
                return bitmap;
            }
        }else{
            // Any exception from the cache path or the decode is printed and null is returned.
            try {
                if (type == Type.CHAT_LEFT || type == Type.CHAT_RIGHT) {
                    bitmap = getChatThumbBitmap(Cache.getCachePath(context, url));
                }
                if (bitmap == null) {
                    bitmap = BitmapUtils.decodeBitmap(Cache.getCachePath(context, url), null);
                }
                if(bitmap != null){
                    bitmap = putBitmapToCache(type, url, bitmap);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } 
        return bitmap;
    }

    public void loadImage(String url, ImageView imageView) {
        loadImage(url, imageView, Type.NORMAL);
    }
    
    public void loadImage(String url, ImageView imageView, Type imageType) {
        if(StringUtils.isEmpty(url) == false){
            // The tag is replaced whenever the url changes, so a recycled view only accepts the
            // result for its latest url in taskEnd.
            if(!url.equals(imageView.getTag())){
                imageView.setTag(url);
            }
            // Any Throwable while queuing is logged and the url is recorded as failed.
            try{
                Long time = (Long)failUrlTimeRecords.get(url);
                if (time != null) {
                    // A failure recorded at time t is removed by a call at t+2500 but kept by a
                    // call at t+1000.
                    if ((System.currentTimeMillis() - time.longValue()) > 2000) {
                        synchronized (this) {
                            failUrlTimeRecords.remove(url);
                        }
                    }
                }
                addTaskToQueue(new ImageLoaderTask(url, imageView, imageType));
                executeTask();
            }catch(Throwable t){
                CTLog.e("ImageLoader", t);
                addUrlToFailUrls(url);
            }
        }
    }

    /**
     * Starts tasks until the running count reaches maxConcurrentTaskNum or nothing waits; for
     * example, with a limit of 5, 3 running and 4 waiting, it starts 2. Order 0 takes the oldest
     * waiting task, and any other value takes the newest. It is called from loadImage and from
     * every taskEnd, so waiting tasks advance as slots free up.
     */
    private synchronized void executeTask() {
        while (!isStop && (runningTaskQueue.size() < config.getMaxConcurrentTaskNum()) && (taskQueue.size() > 0) ) {
            Runnable task;
            if(config.getExecOrder() == 0){
                task = taskQueue.remove(0);
            }else{
                int last = taskQueue.size() - 1;
                task = taskQueue.remove(last);
            }
            runningTaskQueue.add(task);
            new Thread(task).start();             
        }
    }

    private synchronized void addTaskToQueue(Runnable task) { // 从末尾添加至等待列表
        // Task equality compares the url, ignoring case, together with the view and Type, so a
        // second request for the same url, view and Type that is already loading adds nothing.
        if (runningTaskQueue.contains(task)) {
            return;
        }
        // A task that is already waiting moves to the tail, so with last-in-first-out order it
        // runs next, while with first-in-first-out order it loses its place.
        if (taskQueue.contains(task)) {
            taskQueue.remove(task);
            taskQueue.add(task);
        } else if((taskQueue.size()+runningTaskQueue.size()) < config.getMaxTaskNum()) {
            taskQueue.add(task);
        }else{//当超过最大数量，则删除第一个再添加
            taskQueue.remove(0);
            taskQueue.add(task);
        }
    }

    private synchronized void addUrlToFailUrls(String url) {
        failUrlTimeRecords.put(url, System.currentTimeMillis());
    }
    /**
     * One load of a url into one view with one Type. The list methods contains and remove find
     * tasks through equals.
     */
    class ImageLoaderTask implements Runnable{
        private String url;
        private ImageView imageView;
        private Type imageType;
        /**
         * Kept in a field so that closeDown, called from the finally block, can close the
         * response.
         */
        private ResponseBody body;
        @Override
        public boolean equals(Object task) {
            if(task instanceof ImageLoaderTask){
                ImageLoaderTask returnder = (ImageLoaderTask)task;
                if(url.equalsIgnoreCase(returnder.url) && imageView == returnder.imageView
                        && imageType == returnder.imageType){
                    return true;
                }else{
                    return false;
                }
            }
            return false;
        }
        public ImageLoaderTask(String url, ImageView imageView, Type imageType){
            this.url = url;
            this.imageType = imageType;
            this.imageView = imageView;
        }
        @Override
        public void run() {
            // Local files call taskEnd whether or not they decode, so the concurrency slot is
            // always freed.
            if (!StringUtils.isWebUrl(url)) {
                // loadImage never queues an empty url, so this branch always runs for a local
                // path.
                if(!StringUtils.isEmpty(url)) {
                    Bitmap bitmap = null;
                    if (imageType == Type.CHAT_LEFT || imageType == Type.CHAT_RIGHT) {
                        bitmap = getChatThumbBitmap(url);
                    }
                    if (bitmap == null) {
                        bitmap = BitmapUtils.decodeBitmap(url, null);
                    }
                    if(bitmap != null) {
                        putBitmapToCache(imageType, url, bitmap);
                    }
                    taskEnd(true);
                }else{
                    return;
                }
            } else {
                // For a web url, the disk cache file is tried before the network, so a cached file
                // that decodes avoids a download.
                if (Utils.isSDCardEnable()) {
                    Bitmap bitmap = null;
                    if (imageType == Type.CHAT_LEFT || imageType == Type.CHAT_RIGHT) {
                        bitmap = getChatThumbBitmap(Cache.getCachePath(context, url));
                    }
                    if (bitmap == null) {
                        bitmap = BitmapUtils.decodeBitmap(Cache.getCachePath(context, url), null);
                    }
                    if (bitmap != null) {
                        putBitmapToCache(imageType, url, bitmap);
                        taskEnd(true);
                        return;
                    }
                }
                if(url != null){
                    CTLog.d("ImageLoader", "down_url=" + url);
                    try{
                        new HttpService(context);
                        body = HttpService.downloadFile(context, url);
                        // A null body or stream marks the url as failed; the task still ends and
                        // frees its slot.
                        if (body == null) {
                            addUrlToFailUrls(url);
                            taskEnd(true);
                            return;
                        }
                        InputStream mInStream = body.byteStream();
                        // The content length is only logged.
                        long totalLength = body.contentLength();
                        CTLog.d("ImageLoader", "contentLength=" + totalLength);
                        if(mInStream == null){
                            addUrlToFailUrls(url);
                            taskEnd(true);
                            return;
                        }
                        Bitmap bitmap = null;
                        // Without an SD card the bitmap is decoded straight from the stream and
                        // nothing is written to disk.
                        if (!Utils.isSDCardEnable()) {
                            bitmap = BitmapUtils.decodeBitmap(mInStream, null);
                            if (bitmap != null) {
                                putBitmapToCache(imageType, url, bitmap);
                                taskEnd(true);
                                return;
                            } else {
                                addUrlToFailUrls(url);
                                taskEnd(true);
                                return;
                            }
                        } else {
                            // With an SD card the response is copied into the cache file and then
                            // decoded from that file; for chat types getChatThumbBitmap also
                            // writes the .thumb file.
                            OutputStream outputStream = new FileOutputStream(Cache.getCachePath(context, url));
                            if (!IOUtils.inputStreamToOutputStream(mInStream, outputStream)) {
                                // The url is recorded as failed and taskEnd frees the running
                                // slot before returning.
                                addUrlToFailUrls(url);
                                taskEnd(true);
                                return;
                            }
                            if (imageType == Type.CHAT_LEFT || imageType == Type.CHAT_RIGHT) {
                                bitmap = getChatThumbBitmap(Cache.getCachePath(context, url));
                            }
                            if (bitmap == null) {
                                bitmap = BitmapUtils.decodeBitmap(Cache.getCachePath(context, url), null);
                            }
                            if (bitmap == null) {
                                addUrlToFailUrls(url);
                                taskEnd(true);
                                return;
                            } else {
                                putBitmapToCache(imageType, url, bitmap);
                                taskEnd(true);
                                return;
                            }
                        }
                    }catch(Throwable e){
                        addUrlToFailUrls(url);
                        taskEnd(true);
                    }finally{
                        closeDown();
                    }
                }else{
                    return;
                }
            }
        }
        
        /**
         * Exceptions from close are ignored.
         */
        public void closeDown(){
            if(body != null){
                try {
                    body.close();
                } catch (Exception e) {
                }
            }
       }
        
        /**
         * Synchronized on the task itself, while executeTask locks the loader. The flag gates only
         * the UI post; the slot is freed and executeTask runs in every case. On failure the cache
         * lookup finds nothing and the view keeps its current image.
         */
        private synchronized void taskEnd(boolean executeNextTask){
            runningTaskQueue.remove(this);
            executeTask();
            if(executeNextTask && handler != null){
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // If the view was reused for url B while url A loaded, A's post sees tag B
                        // and does nothing. The bitmap is read back from the memory cache, so an
                        // entry evicted before this runs leaves the view unchanged.
                        if(url.equals(imageView.getTag())){
                            Bitmap bm = bitmapMemoryCache.get(getKey(imageType, url));
                            if(bm != null){
                                imageView.setImageBitmap(bm);
                            }
                        }
                    }
                });
            }
        }
    }
    
    /**
     * Returns path plus .thumb if it decodes. Otherwise it decodes the full file, compresses it to
     * MAX_SIZE into that .thumb path and returns the compressed bitmap, or the full bitmap when
     * compression returns null. It returns null if neither file decodes.
     */
    private Bitmap getChatThumbBitmap(String path) {
        String thumbPath = path + ".thumb";
        Bitmap bitmap = BitmapUtils.decodeBitmap(thumbPath, null);
        if (bitmap == null) {
            bitmap = BitmapUtils.decodeBitmap(path, null);
            if (bitmap != null) {
                Bitmap result = BitmapUtils.compressImage(bitmap, thumbPath, ChatImageParams.MAX_SIZE);
                if (result != null) {
                    bitmap = result;
                }
            }
        }
        return bitmap;
    }
    
    /**
     * Applies the Type's transform, caches the result under getKey and returns it. For every type
     * except NORMAL_BLUR and NORMAL, the input bitmap is recycled, so callers must use the
     * returned bitmap.
     */
    private Bitmap putBitmapToCache(Type imageType, String url, Bitmap bitmap){
        Bitmap bm;
        if (imageType == Type.ROUND) {
            bm = BitmapUtils.getRoundedBitmap(bitmap);
            bitmap.recycle();
        } else if (imageType == Type.NORMAL_BLUR){
            bm = FastBlur.doBlur(bitmap, 50, true);
        } else if (imageType == Type.TOP_ROUND) {
            // An 8 dp radius is scaled by the bitmap height over the screen width less 50 dp. With
            // 8 dp at 16 px, a height of 600 and a divisor of 1000, the radius is 16*600/1000 =
            // 9.6, truncated to 9.
            int cornerRadius = (int)(Utils.d2p(8) * 1f *bitmap.getHeight() / (ViewUtils.getScreenWidth() - Utils.d2p(50)));
            bm = BitmapUtils.getTopRoundedBitmap(bitmap, cornerRadius);
            bitmap.recycle();
        } else if (imageType == Type.TOP_ROUND_BLUR){
            int cornerRadius = (int)(Utils.d2p(8) * 1f *bitmap.getHeight() / (ViewUtils.getScreenWidth() - Utils.d2p(50)));
            bm = FastBlur.doBlur(BitmapUtils.getTopRoundedBitmap(bitmap, cornerRadius), 50, true);
            bitmap.recycle();
        } else if (imageType == Type.ROUND_RECTANGLE) {
            bm = BitmapUtils.getRoundedRectangleBitmap(bitmap, 0);
            bitmap.recycle();
       } else if (imageType == Type.ROUND_RECTANGLE_BLUR) {
            bm = FastBlur.doBlur(BitmapUtils.getRoundedRectangleBitmap(bitmap, 0), 50, true);
            bitmap.recycle();
       } else if (imageType == Type.CHAT_RIGHT || imageType == Type.CHAT_LEFT) {
            bm = BitmapUtils.getChatBitmap(bitmap, imageType);
            bitmap.recycle();
      } else {
            bm = bitmap;
        }
        bitmapMemoryCache.put(getKey(imageType, url), bm);
        return bm;
    }
    
    /**
     * The type name is prefixed to the url before hashing ("NORMAL" + url), so one url under two
     * Types gives two separate entries. The type must not be null.
     */
    public String getKey(Type imageType, String url) {
        return MD5.encode(imageType.toString() + url);
    }
    
    /**
     * Empties the static cache shared by all instances without recycling the bitmaps.
     */
    public static void clearRam(){
        if(bitmapMemoryCache != null){
            bitmapMemoryCache.trimToSize(0);
        }
    }
}
