/*
 * Base lifecycle observer that holds the attached activity from attach until detach and logs every
 * callback with the activity's class name. Subclasses overriding attach or detach must call super,
 * since the field is set and cleared only here.
 */
package me.jaldavan.util.lifecycle;

import android.app.Activity;
import android.support.annotation.CallSuper;

import me.jaldavan.util.Logger;

public class BasePresenter<T extends Activity> implements LifecycleObserver<T> {
    protected T activity;

    @CallSuper
    @Override
    public void detach() {
        Logger.debug(activity.getClass().getName() + " onDetach");
        // Every other callback reads this field, so they must all arrive between attach and
        // detach.
        activity = null;
    }

    @CallSuper
    @Override
    public void attach(T activity) {
        this.activity = activity;
        Logger.debug(activity.getClass().getName() + " onAttach");
    }

    @Override
    public void onResume() {
        Logger.debug(activity.getClass().getName() + " onResume");
    }

    @Override
    public void onRecordStart() {
        Logger.debug(activity.getClass().getName() + " onRecordStart");
    }

    @Override
    public void onPause() {
        Logger.debug(activity.getClass().getName() + " onPause");
    }

    @Override
    public void onStop() {
        Logger.debug(activity.getClass().getName() + " onStop");
    }

    @Override
    public void onDestroy() {
        Logger.debug(activity.getClass().getName() + " onDestroy");
    }
}
