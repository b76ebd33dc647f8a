/*
 * Calls onVisibilityChanged only when both conditions change together: the fragment is resumed and
 * its user-visible hint is true. onResume and onPause report changes while the hint is true, and
 * setUserVisibleHint reports them while the fragment is resumed.
 */
package me.jaldavan.component.preview.ui;

import me.jaldavan.ui.fragment.base.BaseFragment;

/**
 * 根据用户可见性回调 onVisibilityChanged
 */
public abstract class VisibleHintFragment extends BaseFragment {


    /**
     * Called on each visibility transition; empty by default.
     */
    protected void onVisibilityChanged(boolean visibility) {
    }

    /**
     * Hook for subclasses to refresh their views; empty here.
     */
    public void onRefreshView() {
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getUserVisibleHint()) {
            onVisibilityChanged(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getUserVisibleHint()) {
            onVisibilityChanged(true);
        }
    }

    /**
     * True only while resumed with the visible hint set, matching the state
     * onVisibilityChanged(true) reports.
     */
    public boolean isVisibleToUser() {
        return isResumed() && getUserVisibleHint();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isResumed()) {
            onVisibilityChanged(isVisibleToUser);
        }
    }
}
