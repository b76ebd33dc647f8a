/*
 * Holds the gift list for the current user in a process-wide singleton. loadGifts fills the list
 * from a per-user serialized cache file, then fetches the server list, persists it through
 * saveGifts and starts a download chain. In that chain, scheduleDownload waits one second,
 * downloadNext starts one missing GIF on a background thread, and each success schedules the next.
 * ensureGiftDownloaded starts on-demand downloads outside the chain. Both paths report to the
 * RefreshListener and GiftListener lists, and purchase state is merged into the same GiftBean
 * objects.
 */
package me.jaldavan.widget.gift;

import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import me.jaldavan.App;
import me.jaldavan.api.UserApi;
import me.jaldavan.api.request.ApiResult;
import me.jaldavan.api.request.ApiTask;
import me.jaldavan.api.request.DefaultTaskListener;
import me.jaldavan.data.cache.CacheUtil;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.model.bean.GiftBean;
import me.jaldavan.util.NetworkUtils;
import me.jaldavan.util.NetworkUtils.NetworkType;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.helper.Md5Utils;
import me.jaldavan.util.helper.ThreadUtils;
import me.jaldavan.util.task.DownloadTask;
import me.jaldavan.util.task.DownloadTask.DownloadParams;
import me.jaldavan.util.task.core.BaseTask;
import me.jaldavan.util.task.core.TaskCallback;
import me.jaldavan.util.task.core.TaskManager;

public class GiftManager {

    private static final GiftManager instance = new GiftManager();

    /**
     * The live list handed out by getGifts. saveGifts may swap it for a new object, while
     * loadGifts refills it in place.
     */
    private List<GiftBean> gifts = new ArrayList<>();
    /**
     * RefreshListeners get onRefresh as well as the per-gift events, while callbacks get only the
     * per-gift events.
     */
    private List<RefreshListener> listeners = new ArrayList<>();
    /**
     * The in-flight loadGifts request, cleared in onFinish. It keeps a second load from starting
     * while one is running.
     */
    private ApiTask request;
    private List<GiftListener> callbacks = new ArrayList<>();
    /**
     * The chain's current download. It is nulled on success or error so that downloadNext can
     * start another.
     */
    private DownloadTask downloadTask;
    /**
     * Set once downloadNext finds nothing to start. It stays set until a server list arrives in
     * loadGifts or refreshGifts.
     */
    private boolean downloadsFinished;

    public static GiftManager getInstance() {
        return instance;
    }

    /**
     * A listener added to both lists, which a RefreshListener can be since it extends
     * GiftListener, receives the event once per list.
     */
    private void notifyGiftDownloaded(GiftBean gift, String path) {
        for (RefreshListener listener : listeners) {
            listener.onGiftDownloaded(gift, path);
        }
        for (GiftListener listener : callbacks) {
            listener.onGiftDownloaded(gift, path);
        }
    }

    /**
     * A null result empties the in-memory list but leaves the cache file in place. An empty result
     * also deletes the cache file. A non-empty result is written to disk and adopted as the list
     * object itself.
     */
    private void saveGifts(List<GiftBean> result) {
        if (result == null) {
            gifts = new ArrayList<>();
        } else if (result.isEmpty()) {
            gifts = new ArrayList<>();
            getPackageInfoFile().delete();
        } else {
            CacheUtil.writeSerializable((Serializable) result, getPackageInfoFile());
            gifts = result;
        }
    }

    /**
     * The name comes from the MD5 of the URL plus its extension, so gifts with the same URL share
     * one file and a new URL gets a new file.
     */
    private String getGifFileName(GiftBean gift) {
        return Md5Utils.md5(gift.getGifUrl()) + StringUtils.getExtension(gift.getGifUrl(), "");
    }

    private void notifyGiftUpdated(GiftBean gift) {
        for (RefreshListener listener : listeners) {
            listener.onGiftUpdated(gift);
        }
        for (GiftListener listener : callbacks) {
            listener.onGiftUpdated(gift);
        }
    }

    /**
     * Automatic prefetching is skipped on mobile networks, while ensureGiftDownloaded has no such
     * check.
     */
    private void scheduleDownload() {
        if (downloadsFinished) {
            return;
        }
        NetworkType type = NetworkUtils.getNetworkType(App.appContext);
        if (type == NetworkType.MOBILE) {
            return;
        }
        // The hop is delayed by 1000 ms on the main thread, and then downloadNextInBackground
        // moves the work to a background thread.
        ThreadUtils.runOnMainThread(this::downloadNextInBackground, 1000);
    }

    @WorkerThread
    private void downloadNext() {
        // An unfinished chain task blocks a second chain download.
        if (downloadTask != null && !downloadTask.isDone()) {
            return;
        }
        if (gifts.isEmpty()) {
            return;
        }
        GiftBean target = null;
        // Picks the first gift with no file and no running task. If every missing gift is already
        // downloading, target stays null.
        for (GiftBean bean : gifts) {
            File dst = getGiftFile(bean);
            if (dst.isFile() && dst.exists()) {
                continue;
            }
            // A gift whose URL already has an unfinished TaskManager task is skipped, so it is not
            // downloaded twice.
            BaseTask task = TaskManager.getInstance().getTask(bean.getGifUrl());
            if (task == null || task.isDone()) {
                target = bean;
                break;
            } else {
                continue;
            }
        }
        if (target == null) {
            // Every gift is present on disk or downloading, so scheduling stops until a new list arrives.
            downloadsFinished = true;
            return;
        }
        String url = target.getGifUrl();
        File dst = getGiftFile(target);
        DownloadParams params = new DownloadParams(url, dst.getAbsolutePath());
        downloadTask = new DownloadTask(url, params);
        // target is reassigned in the loop and cannot be captured by the anonymous callback, so an
        // effectively final copy is taken.
        GiftBean gift = target;
        downloadTask.setCallback(new TaskCallback<String>() {
            @Override
            public void onStart() {
                super.onStart();

                notifyGiftUpdated(gift);
            }

            @Override
            public void onProgress(int progress, int total) {
                super.onProgress(progress, total);
            }

            @Override
            public void onError(Exception ex) {
                super.onError(ex);

                // After a failure the chain stops, and the next scheduleDownload call, such as
                // from loadGifts, resumes it.
                downloadTask = null;
                notifyGiftUpdated(gift);
            }

            @Override
            public void onSuccess(String path) {
                super.onSuccess(path);

                // downloadTask is cleared before scheduling; otherwise the running-task guard in
                // downloadNext would reject the next step.
                downloadTask = null;
                notifyGiftDownloaded(gift, path);
                scheduleDownload();
            }
        });
        TaskManager.getInstance().executePriority(downloadTask);
    }

    /**
     * 礼物包文件
     */
    @NonNull
    private File getPackageInfoFile() {
        File dir = CacheUtil.getGiftDir(App.appContext);
        // The file name includes the uid, so each user reads and writes a separate cache.
        return new File(dir, "package_info" + UserSession.getUid());
    }

    private void notifyRefresh() {
        for (RefreshListener listener : listeners) {
            listener.onRefresh();
        }
    }

    private void downloadNextInBackground() {
        ThreadUtils.runInBackground(this::downloadNext);
    }

    /**
     * 标记这些礼物已购；不在列表中则未购
     */
    @MainThread
    public void updateBuyIds(@Nullable List<GiftBean> buys) {
        // With an empty list there is nothing to mark, and listeners are not notified.
        if (gifts.isEmpty()) {
            return;
        }
        for (GiftBean g : gifts) {
            // Every gift is cleared first, so gifts missing from buys end up with null buy ids;
            // matching relies on GiftBean.equals via indexOf.
            g.setBuyIds(null);
        }
        if (buys != null) {
            for (GiftBean bought : buys) {
                int idx = gifts.indexOf(bought);
                if (idx >= 0) {
                    GiftBean src = gifts.get(idx);
                    src.setBuyIds(bought.getBuyIds());
                }
            }
        }

        notifyRefresh();
    }

    public void addCallback(GiftListener listener) {
        // A listener already present by equals is not added again.
        if (!callbacks.contains(listener)) {
            callbacks.add(listener);
        }
    }

    public void addRefreshListener(RefreshListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * @return true：礼物已下载；false：礼物下载中
     */
    @MainThread
    public boolean ensureGiftDownloaded(GiftBean gift) {
        // If the file is already on disk, listeners are notified synchronously and true is
        // returned.
        File dst = getGiftFile(gift);
        if (dst.isFile() && dst.exists()) {
            notifyGiftDownloaded(gift, dst.getAbsolutePath());
            return true;
        }
        String url = gift.getGifUrl();
        BaseTask task = TaskManager.getInstance().getTask(url);
        if (task != null && !task.isDone()) {
            // A download already running for this URL reports through its own callback, so nothing
            // new is started.
            return false;
        }
        DownloadParams params = new DownloadParams(url, dst.getAbsolutePath());
        DownloadTask downloader = new DownloadTask(url, params);
        // This task is not stored in downloadTask, so it neither blocks nor continues the
        // background chain.
        downloader.setCallback(new TaskCallback<String>() {
            @Override
            public void onStart() {
                super.onStart();

                notifyGiftUpdated(gift);
            }

            @Override
            public void onProgress(int progress, int total) {
                super.onProgress(progress, total);
            }

            @Override
            public void onError(Exception ex) {
                super.onError(ex);

                notifyGiftUpdated(gift);
            }

            @Override
            public void onSuccess(String path) {
                super.onSuccess(path);

                notifyGiftDownloaded(gift, path);
            }
        });
        TaskManager.getInstance().executePriority(downloader);
        return false;
    }

    /**
     * 本地缓存文件
     */
    @NonNull
    public File getGiftFile(@NonNull GiftBean gift) {
        File dir = CacheUtil.getGiftDir(App.appContext);
        return new File(dir, getGifFileName(gift));
    }

    public void clearRefreshListeners() {
        listeners.clear();
    }

    public void removeCallback(GiftListener listener) {
        callbacks.remove(listener);
    }

    public void removeRefreshListener(RefreshListener listener) {
        listeners.remove(listener);
    }

    /**
     * 获取最新的礼物列表，先读缓存
     */
    @MainThread
    public void loadGifts() {
        // With gifts already loaded, this only restarts the download chain; it does not fetch the
        // list from the server.
        if (!gifts.isEmpty()) {
            scheduleDownload();
            return;
        }
        if (request != null && request.isRunning()) {
            return;
        }
        // The cache is read synchronously before the request, so callers of getGifts see cached
        // gifts at once.
        List<GiftBean> cache = (List<GiftBean>) CacheUtil.readSerializable(getPackageInfoFile());
        gifts.clear();
        if (cache != null) {
            gifts.addAll(cache);
        }
        request = new UserApi(App.appContext).getGiftList().startWithListener(new DefaultTaskListener() {
            @Override
            public void onSuccess(ApiResult r) {
                super.onSuccess(r);
                saveGifts(r.<GiftBean>getParcelableList("list"));
                // A fresh list may contain new gifts, so the chain is re-enabled before being
                // scheduled. This path, unlike refreshGifts, does not call notifyRefresh.
                downloadsFinished = false;
                scheduleDownload();
            }

            @Override
            public void onFinish(ApiTask task) {
                super.onFinish(task);
                // Clearing the request here lets a later loadGifts fetch again, but only while the
                // list is empty.
                request = null;
            }
        });
    }

    /**
     * 获取最新的礼物列表
     */
    public void refreshGifts() {
        // There is no in-flight guard here. The download flag is reset but no download is
        // scheduled until the next scheduleDownload call.
        new UserApi(App.appContext).getGiftList().startWithListener(new DefaultTaskListener() {
            @Override
            public void onSuccess(ApiResult r) {
                super.onSuccess(r);
                saveGifts(r.<GiftBean>getParcelableList("list"));
                downloadsFinished = false;
                notifyRefresh();
            }
        });
    }

    /**
     * 获取哪些礼物购买过
     */
    public void refreshBuyIds() {
        // Unlike updateBuyIds, this does not clear existing buy ids. It only overwrites the gifts
        // matched in the response, then notifies even when nothing matched.
        new UserApi(App.appContext).getUsableGifts().startWithListener(new DefaultTaskListener() {
            @Override
            public void onSuccess(ApiResult r) {
                super.onSuccess(r);
                ArrayList<GiftBean> result = r.getParcelableList("usableGifts");
                if (result == null) {
                    return;
                }

                for (GiftBean bean : result) {
                    int idx = gifts.indexOf(bean);
                    if (idx >= 0) {
                        GiftBean src = gifts.get(idx);
                        src.setBuyIds(bean.getBuyIds());
                    }
                }

                notifyRefresh();
            }
        });
    }

    public List<GiftBean> getGifts() {
        // saveGifts may replace the list object, so a caller holding this reference can end up
        // with an outdated list.
        return gifts;
    }

    /**
     * Adds onRefresh, which is sent after a server list refresh or a buy-id update.
     */
    public interface RefreshListener extends GiftListener {

        void onRefresh();
    }

    public interface GiftListener {

        void onGiftUpdated(GiftBean gift);

        void onGiftDownloaded(GiftBean gift, String path);
    }
}
