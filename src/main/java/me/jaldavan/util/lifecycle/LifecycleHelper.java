/*
 * Process-wide registry that relays activity lifecycle events to observers bound to one activity.
 * init registers the singleton for the application's activity callbacks. attach adds an observer
 * to that activity's list and calls its attach. After that, each started, resumed, paused and
 * stopped event is forwarded to the list. Destruction calls onDestroy and then detach on each
 * observer before dropping the list. attach and detach first run checks that report misuse through
 * ErrorLogger.
 */
package me.jaldavan.util.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Looper;
import android.support.annotation.Keep;
import android.support.v4.util.ArrayMap;

import java.util.ArrayList;
import java.util.List;

import me.jaldavan.util.helper.ActivityLifecycleBase;
import me.jaldavan.util.helper.ErrorLogger;

/**
 * Activity生命周期管理器
 */
@Keep
public class LifecycleHelper extends ActivityLifecycleBase {
    private static LifecycleHelper lifecycleHelper;
    /**
     * Keyed by activity instance. An entry is removed only in onActivityDestroyed, even when
     * detach has emptied its list.
     */
    private ArrayMap<Activity, List<LifecycleObserver>> classListMap = new ArrayMap<>();
    private boolean isInit;

    private LifecycleHelper() {
    }

    private void checkDestroyed(Activity activity) {
        // isDestroyed is only consulted from Lollipop on, so older versions skip this check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && activity.isDestroyed()) {
            ErrorLogger.reportMessage("Activity 已经destory，无法绑定生命周期");
        }
    }

    private void checkInit() {
        if (!isInit) ErrorLogger.reportMessage("请在Application里面初始化本类");
    }

    private void checkNull(Activity activity) {
        if (activity == null) {
            ErrorLogger.reportBadArgument("参数不能为null");
        }
    }

    private void checkRunOnMain() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            ErrorLogger.reportBadArgument("请在主线程执行");
        }
    }

    private List<LifecycleObserver> getCallBacks(Activity activity) {
        return classListMap.get(activity);
    }

    /**
     * Created lazily; the second null check inside the lock stops two threads from both creating
     * an instance.
     */
    public static LifecycleHelper getInstance() {
        if (lifecycleHelper == null) {
            synchronized (LifecycleHelper.class) {
                if (lifecycleHelper == null) lifecycleHelper = new LifecycleHelper();
            }
        }

        return lifecycleHelper;
    }

    public void attach(Activity activity, LifecycleObserver callBack) {
        checkInit();
        checkNull(activity);
        checkRunOnMain();
        checkDestroyed(activity);

        List<LifecycleObserver> callBacks = getCallBacks(activity);
        if (callBacks == null) {
            callBacks = new ArrayList<>();
            classListMap.put(activity, callBacks);
        }
        // Removing before adding means a repeated attach keeps a single entry and moves it to the
        // end of the notification order; attach is still called on the observer again.
        callBacks.remove(callBack);
        callBacks.add(callBack);

        callBack.attach(activity);
    }

    public void detach(Activity activity, LifecycleObserver callBack) {
        checkInit();
        checkNull(activity);
        checkRunOnMain();

        List<LifecycleObserver> callBacks = getCallBacks(activity);
        // Only removes the observer from the list; the observer's own detach is not called here.
        if (callBacks != null) callBacks.remove(callBack);
    }

    /**
     * 每个进程只能执行一次
     */
    public synchronized void init(Application application) {
        // A null application or any later call is ignored, so the callbacks are registered at most
        // once.
        if (application == null || isInit) return;

        isInit = true;
        application.registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        super.onActivityDestroyed(activity);

        List<LifecycleObserver> callBacks = getCallBacks(activity);
        if (callBacks != null) {
            for (LifecycleObserver callBack : callBacks) {
                // onDestroy runs before detach, so an observer such as BasePresenter still holds
                // its activity while handling destruction.
                callBack.onDestroy();
                callBack.detach();
            }
            callBacks.clear();
            classListMap.remove(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        super.onActivityPaused(activity);

        List<LifecycleObserver> callBacks = getCallBacks(activity);
        if (callBacks != null) {
            for (LifecycleObserver callBack : callBacks) {
                callBack.onPause();
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        super.onActivityResumed(activity);

        List<LifecycleObserver> callBacks = getCallBacks(activity);
        if (callBacks != null) {
            for (LifecycleObserver callBack : callBacks) {
                callBack.onResume();
            }
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        super.onActivityStarted(activity);

        List<LifecycleObserver> callBacks = getCallBacks(activity);
        if (callBacks != null) {
            for (LifecycleObserver callBack : callBacks) {
                // The started event is delivered as onRecordStart.
                callBack.onRecordStart();
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        super.onActivityStopped(activity);

        List<LifecycleObserver> callBacks = getCallBacks(activity);
        if (callBacks != null) {
            for (LifecycleObserver callBack : callBacks) {
                callBack.onStop();
            }
        }
    }
}
