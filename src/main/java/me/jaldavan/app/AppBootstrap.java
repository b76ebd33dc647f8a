/*
 * Sets up app-wide state at start. init clears both the per-class handle map and CacheStore,
 * queues the worker setup, then registers one cache preload for each of the two fragments on the
 * calling thread. The worker setup goes through ThreadUtils.post and then
 * ThreadUtils.runInBackground, so DensityUtils, MessageDao, UserDataUtils and EmojiManager are
 * prepared off the main thread. getCachedCount later lets a fragment look up the handle that
 * preload returned for its class.
 */
package me.jaldavan.app;

import android.support.annotation.MainThread;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.support.v4.util.ArrayMap;

import com.allaren.common.cache.CacheStore;

import java.util.List;

import me.jaldavan.App;
import me.jaldavan.data.cache.CacheManager;
import me.jaldavan.data.db.MessageDao;
import me.jaldavan.model.bean.User;
import me.jaldavan.model.bean.discover.CarefullyCategoryBean;
import me.jaldavan.ui.fragment.CategoryFragment;
import me.jaldavan.ui.fragment.RecommendFragment;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.UserDataUtils;
import me.jaldavan.util.helper.ThreadUtils;
import me.jaldavan.widget.emoticon.EmojiManager;

public class AppBootstrap {

    /**
     * Maps a fragment class to the int that CacheStore.preload returned for it. Only
     * registerCacheLoaders fills it, and it is read on the main thread.
     */
    private static ArrayMap<Class, Integer> classCounts = new ArrayMap<>();

    @Nullable
    @MainThread
    public static int getCachedCount(Class clazz) {
        Integer count = classCounts.get(clazz);
        if (count == null || count < 0) {
            return -1;
        }

        // A handle that CacheStore no longer holds is removed from the map, so later lookups
        // return -1 without asking CacheStore again.
        if (!CacheStore.contains(count)) {
            classCounts.remove(clazz);
            return -1;
        }

        return count;
    }

    @MainThread
    public static void init() {
        // Clearing the map here drops any handles left over from an earlier init before new ones
        // are registered.
        classCounts.clear();

        CacheStore.clear();

        ThreadUtils.post(() -> postWorkerInit());

        registerCacheLoaders();
    }

    @WorkerThread
    private static void initWorker() {
        // One Throwable catch covers every step, so a failure in any step skips all the steps
        // after it and is only printed.
        try {
            DensityUtils.init(App.appContext);

            MessageDao.resetSendingStates();

            UserDataUtils.getDistricts();
            UserDataUtils.getOccupations();
            UserDataUtils.initAllData();

            EmojiManager.getInstance(App.appContext);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @MainThread
    private static void registerCacheLoaders() {
        classCounts.put(RecommendFragment.class, CacheStore.preload(() -> loadUsers()));
        classCounts.put(CategoryFragment.class, CacheStore.preload(() -> loadCategories()));
    }

    private static List loadCategories() {
        String cacheKey = CategoryFragment.cacheKey();


        return CacheManager.getInstance().getList(cacheKey, CarefullyCategoryBean.class);
    }

    private static List loadUsers() {
        String cacheKey = RecommendFragment.getCacheKey();
        return CacheManager.getInstance().getList(cacheKey, User.class);
    }

    private static void postWorkerInit() {
        ThreadUtils.runInBackground(() -> initWorker());
    }
}
