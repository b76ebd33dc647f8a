package me.jaldavan;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import me.jaldavan.ui.activity.MainActivity;
import me.jaldavan.ui.activity.base.BaseActivity;

/**
 * The stack of live activities, oldest first. App fills it from the activity lifecycle callbacks.
 */
public class AppManager {

    private static AppManager instance;

    private final Stack<Activity> activityStack = new Stack<>();

    private AppManager() {
    }

    public static AppManager getInstance() {
        if (instance == null) {
            synchronized (AppManager.class) {
                if (instance == null) {
                    instance = new AppManager();
                }
            }
        }
        return instance;
    }

    public void addActivity(Activity activity) {
        if (activity != null) {
            activityStack.remove(activity);
            activityStack.add(activity);
        }
    }

    public void removeActivity(Activity activity) {
        activityStack.remove(activity);
    }

    public Stack<Activity> getActivityStack() {
        return activityStack;
    }

    /**
     * The activity on top of the stack, of any class.
     */
    public Activity getTopActivity() {
        return activityStack.isEmpty() ? null : activityStack.peek();
    }

    public Activity currentActivity() {
        return getTopActivity();
    }

    /**
     * The topmost activity of the app's own base class.
     */
    public BaseActivity getCurrentActivity() {
        for (int i = activityStack.size() - 1; i >= 0; i--) {
            Activity activity = activityStack.get(i);
            if (activity instanceof BaseActivity) {
                return (BaseActivity) activity;
            }
        }
        return null;
    }

    public Context getCurrentContext() {
        Activity activity = getTopActivity();
        return activity != null ? activity : App.appContext;
    }

    /**
     * The activity just below the top one.
     */
    public Activity getPreviousActivity() {
        int size = activityStack.size();
        return size < 2 ? null : activityStack.get(size - 2);
    }

    /**
     * The activity below the top one, or the top one when it is alone.
     */
    public Activity getLastActivity() {
        Activity previous = getPreviousActivity();
        return previous != null ? previous : getTopActivity();
    }

    public MainActivity getMainActivity() {
        for (int i = activityStack.size() - 1; i >= 0; i--) {
            Activity activity = activityStack.get(i);
            if (activity instanceof MainActivity) {
                return (MainActivity) activity;
            }
        }
        return null;
    }

    /**
     * The first view inside the content frame of the screen behind the top one (the top one when
     * it is alone), e.g. for a blurred background.
     */
    public View getContentView() {
        Activity activity = getPreviousActivity();
        if (activity == null) {
            activity = getTopActivity();
        }
        if (activity == null) {
            return null;
        }
        ViewGroup content = activity.findViewById(android.R.id.content);
        return content == null ? null : content.getChildAt(0);
    }

    /**
     * Finishes every activity above the topmost one of class target, except those of class keep.
     */
    public void finishTo(Class<?> keep, Class<?> target) {
        int targetIndex = -1;
        for (int i = activityStack.size() - 1; i >= 0; i--) {
            if (activityStack.get(i).getClass() == target) {
                targetIndex = i;
                break;
            }
        }
        if (targetIndex < 0) {
            return;
        }
        List<Activity> toFinish = new ArrayList<>();
        for (int i = targetIndex + 1; i < activityStack.size(); i++) {
            Activity activity = activityStack.get(i);
            if (activity.getClass() != keep) {
                toFinish.add(activity);
            }
        }
        for (Activity activity : toFinish) {
            activity.finish();
        }
    }

    public void finishToActivity(Class<?> keep, Class<?> target) {
        finishTo(keep, target);
    }

    public void backTo(Class<?> keep, Class<?> target) {
        finishTo(keep, target);
    }

    /**
     * Finishes every activity that is of neither class.
     */
    public void finishAllExcept(Class<?> keep, Class<?> other) {
        List<Activity> toFinish = new ArrayList<>();
        for (Activity activity : activityStack) {
            if (activity.getClass() != keep && activity.getClass() != other) {
                toFinish.add(activity);
            }
        }
        for (Activity activity : toFinish) {
            activity.finish();
        }
    }
}
