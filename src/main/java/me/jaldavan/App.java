package me.jaldavan;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import me.jaldavan.app.AppBootstrap;
import me.jaldavan.component.imageloader.ImageLoader;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.service.push.PushManager2;
import me.jaldavan.util.ProcessUtils;
import me.jaldavan.util.analytics.Tracker;
import me.jaldavan.util.helper.ErrorLogger;
import me.jaldavan.util.helper.TickDispatcher;

/**
 * The application: holds the process-wide context, tracks which activity is in front and starts
 * the services that nothing else starts (bootstrap, the one-second tick, analytics, crash reporting,
 * images, push).
 */
public class App extends Application {

    public static Context appContext;

    private static App instance;

    private static TickDispatcher timer;

    /**
     * Number of started activities; the app is in front while it is above zero.
     */
    private static int startedCount;

    private static Activity resumedActivity;

    /**
     * The top activity as the activity base class reports it when it resumes.
     */
    public Activity mCutTopActivity;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        appContext = getApplicationContext();

        registerActivityLifecycleCallbacks(new ActivityTracker());

        ImageLoader imageLoader = new ImageLoader();
        imageLoader.init(this);
        imageLoader.registerShapes();

        AppBootstrap.init();
        // The code count-downs wait on the tick's DateEvent: it runs from the start.
        getTimer();

        // Crash reporting, analytics and push start only in the main process: the push SDKs run
        // services in processes of their own, which create the application too.
        if (ProcessUtils.isMainProcess(this)) {
            ErrorLogger.init(this);
            Tracker.init();
            if (UserSession.isLoggedIn()) {
                PushManager2.getInstance().start(this, UserSession.getUid());
            }
        }
    }

    public void setTopActivity(Activity activity) {
        mCutTopActivity = activity;
    }

    /**
     * Whether one of the app's activities is visible.
     */
    public static boolean isAppOnForeground() {
        return startedCount > 0;
    }

    /**
     * Whether the activity in front is of the given class (or a subclass of it).
     */
    public static boolean isActivityOnForeground(Class<?> clazz) {
        Activity activity = resumedActivity;
        return isAppOnForeground() && clazz != null && clazz.isInstance(activity);
    }

    /**
     * The app-wide one-second tick, started with the app.
     */
    public static synchronized TickDispatcher getTimer() {
        if (timer == null) {
            timer = new TickDispatcher(1000L);
            timer.start();
        }
        return timer;
    }

    /**
     * Bytes for an in-memory bitmap cache: an eighth of the heap.
     */
    public static int getMemoryCacheSize() {
        return (int) (Runtime.getRuntime().maxMemory() / 8);
    }

    /**
     * Keeps the activity stack, the foreground count and the resumed activity up to date.
     */
    private static class ActivityTracker implements ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            AppManager.getInstance().addActivity(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            startedCount++;
        }

        @Override
        public void onActivityResumed(Activity activity) {
            resumedActivity = activity;
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (resumedActivity == activity) {
                resumedActivity = null;
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (startedCount > 0) {
                startedCount--;
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            AppManager.getInstance().removeActivity(activity);
            if (instance != null && instance.mCutTopActivity == activity) {
                instance.mCutTopActivity = null;
            }
        }
    }
}
