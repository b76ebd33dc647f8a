/*
 * Inflates the layout id a subclass returns from the no-argument onCreateView, keeps it in
 * rootView for findViewById, and reports resume and pause to Tracker. show polls until the view is
 * laid out, then calls onVisible, which runs onFirstVisible once per instance.
 * setTransparentStatusBar stores a height and applies it through transparentStatusBar now if the
 * view exists, or once it is inflated.
 */
package me.jaldavan.fragment;

import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import me.jaldavan.activity.base.BaseActivity;
import me.jaldavan.analytics.Tracker;

public class BaseFragment extends Fragment {
    protected View rootView;
    private int transparentStatusBarHeight = 0;
    private int transparentStatusBarVersion = Build.VERSION_CODES.KITKAT;
    /**
     * Set by transparentStatusBar so the height is applied at most once, whether
     * setTransparentStatusBar or onCreateView gets there first.
     */
    boolean isTransparentStatusBar;

    @SuppressWarnings("unchecked")
    protected final <T extends View> T findViewById(@IdRes int id) {
        return (T) rootView.findViewById(id);
    }

    public void setTransparentStatusBar(int transparentHeight) {
        this.transparentStatusBarHeight = transparentHeight;
        if (rootView != null && !isTransparentStatusBar && transparentStatusBarHeight > 0) {
            transparentStatusBar(transparentStatusBarHeight);
        }
    }

    @LayoutRes
    public int onCreateView() {
        return 0;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        int layoutId = onCreateView();
        if (layoutId > 0) {
            rootView = inflater.inflate(layoutId, container, false);
            if (!isTransparentStatusBar && transparentStatusBarHeight > 0)
                transparentStatusBar(transparentStatusBarHeight);
        }
        return rootView;
    }

    protected void transparentStatusBar(final int transparentHeight) {
        isTransparentStatusBar = true;
    }

    public void show() {
        // Checks every 100 ms until the view is laid out with a positive bottom, then calls
        // onVisible. If the view never lays out, this keeps rescheduling itself until onDestroy.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isDestroyed) {
                    return;
                }
                if (getView() != null && getView().getBottom() > 0) {
                    BaseFragment.this.onVisible();
                } else {
                    BaseFragment.this.show();
                }
            }
        }, 100);
    }

    private boolean isFirstShow = true;
    private boolean isDestroyed = false;

    protected void onFirstVisible() {
    }

    /**
     * isFirstShow is cleared after onFirstVisible, so later show calls only reach onVisible.
     */
    protected void onVisible() {
        if (isFirstShow) {
            onFirstVisible();
            isFirstShow = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Tracker.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        Tracker.onPause(this);
    }

    public void overridePendingTransitionEnter() {
        // Throws ClassCastException if the host is not a BaseActivity; a detached fragment has a
        // null activity and does nothing.
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null) {
            activity.overridePendingTransitionEnter();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Makes a pending show poll return instead of calling onVisible.
        isDestroyed = true;
    }
}
