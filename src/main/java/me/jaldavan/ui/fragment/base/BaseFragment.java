/*
 * Gives fragments a shared lifecycle. onCreateView runs preInit, inflates the layout from
 * getLayoutId, registers with EventBus when needsEventBus asks for it, runs initData, and then
 * resets the lazy-load flags. Lazy loading is started by setUserVisibleHint or lazyLoad:
 * onLazyLoad runs at once when the fragment is visible, and otherwise tryLazyLoad retries every
 * 100 ms. onLazyLoad calls loadData only on the first load after each view creation. onDestroyView
 * unregisters from EventBus, cancels the ApiTasks added through addTask and clears the view cache.
 */
package me.jaldavan.ui.fragment.base;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import me.jaldavan.App;
import me.jaldavan.api.request.ApiTask;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.util.Logger;
import me.jaldavan.util.StatusBarUtils;
import me.jaldavan.util.helper.ThreadUtils;

public abstract class BaseFragment extends Fragment {
    public SparseArray extraViews = new SparseArray();
    /**
     * Keyed by view id and filled by findCachedView. It is cleared when the view is destroyed or
     * re-inflated, so it never returns views from an older layout.
     */
    protected final SparseArray<View> viewCache = new SparseArray<>(5);
    protected View rootView;
    /**
     * In onDestroyView, each task here that is not already cancelled is cancelled, and then the
     * list is emptied.
     */
    protected List<ApiTask> tasks = new ArrayList<>();
    /**
     * True from each onCreateView until the first onLazyLoad, so loadData runs once for each
     * created view.
     */
    protected boolean firstLoad = true;
    /**
     * Set by onLazyLoad and cleared by onCreateView and resetLazyLoad; while it is true, lazyLoad
     * returns without doing anything.
     */
    protected boolean lazyLoaded;
    /**
     * Set in onDestroy so that tryLazyLoad stops reposting itself.
     */
    private boolean destroyed;

    /**
     * Retried from the delayed post in lazyLoad; while the view is missing or hidden it reposts
     * itself through lazyLoad, which stops once lazyLoaded is set or the fragment is destroyed.
     */
    private void tryLazyLoad() {
        // A view must exist as well as the fragment being visible, so onLazyLoad never runs before
        // onCreateView has returned a view.
        if (getView() != null && isVisible()) {
            if (!lazyLoaded) {
                onLazyLoad();
            }
        } else if (!destroyed) {
            lazyLoad();
        }
    }

    /**
     * Does nothing when v is null or StatusBarUtils.isSupported returns false; it passes the
     * application context, not the fragment's.
     */
    protected void hideSoftInput(@Nullable View v) {
        if (StatusBarUtils.isSupported() && v != null) {
            StatusBarUtils.hideSoftInput(App.appContext, v);
        }
    }

    public void addTask(ApiTask task) {
        tasks.add(task);
    }

    protected void preInit() {

    }

    protected void removeTask(ApiTask task) {
        tasks.remove(task);
    }

    @LayoutRes
    public abstract int getLayoutId();

    public boolean isPullRefreshAllowed() {
        return true;
    }

    /**
     * Searches only rootView, so it returns null before a layout is inflated and after onDestroy
     * clears rootView. The cast is unchecked: a wrong T fails with ClassCastException where the
     * caller assigns the result.
     */
    public <T extends View> T findViewById(@IdRes int viewId) {
        if (rootView == null) {
            return null;
        }
        return (T) rootView.findViewById(viewId);
    }

    /**
     * Only hits are cached, so a miss returns null and is looked up again on the next call. The
     * lookup goes through findViewById, so subclass overrides of it also fill the cache.
     */
    public <T extends View> T findCachedView(int id) {
        View view = viewCache.get(id);
        if (view == null) {
            view = findViewById(id);
            if (view != null) {
                viewCache.put(id, view);
            }
        }

        return (T) view;
    }

    protected void initData() {
    }

    public boolean isKeepAlive() {
        return false;
    }

    /**
     * After a reset, the next lazyLoad calls onLazyLoad again, but loadData does not run again
     * unless firstLoad is true.
     */
    @CallSuper
    public void resetLazyLoad() {
        lazyLoaded = false;
    }

    /**
     * 懒加载调用
     */
    @CallSuper
    public void lazyLoad() {
        // Visible loads run at once; otherwise polling every 100 ms continues until the fragment
        // becomes visible or is destroyed.
        if (lazyLoaded) {
            return;
        }

        if (isVisible()) {
            onLazyLoad();
        } else {
            ThreadUtils.runOnMainThread(this::tryLazyLoad, 100);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * preInit runs before getLayoutId, so a subclass can prepare state that the layout id depends
     * on. A layoutId of 0 or less skips inflation and returns the existing rootView, which may be
     * null. The flags are reset last, so each new view gets one loadData.
     */
    @Nullable
    @Override
    public final View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        preInit();
        int layoutId = getLayoutId();
        if (layoutId > 0) {
            long inflateStart = System.currentTimeMillis();
            // A previous view is being replaced, so views cached from it are dropped before the
            // new layout is inflated.
            if (rootView != null) {
                Logger.withTag("fragmentTast").log("rootView不为空 %s", this.getClass().getSimpleName());
                viewCache.clear();
            }
            rootView = inflater.inflate(layoutId, container, false);
            Logger.withTag("fragmentTast").log("%s加载布局时间:%s", this.getClass().getSimpleName(), System.currentTimeMillis() - inflateStart);
        }
        if (needsEventBus()) {
            // EventBus.register throws when the subscriber has no @Subscribe methods; the
            // exception is printed and view creation continues.
            try {
                org.greenrobot.eventbus.EventBus.getDefault().register(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        initData();
        destroyed = false;
        firstLoad = true;
        lazyLoaded = false;
        return rootView;
    }

    @Override
    @CallSuper
    public void onDestroy() {
        super.onDestroy();
        // After this, findViewById and findCachedView misses return null.
        rootView = null;
        destroyed = true;
    }

    @Override
    @CallSuper
    public void onDestroyView() {
        super.onDestroyView();
        // The isRegistered check covers fragments that never registered and registrations that
        // failed in onCreateView.
        if (org.greenrobot.eventbus.EventBus.getDefault().isRegistered(this)) {
            org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
        }
        for (ApiTask task : tasks) {
            if (!task.isCancelled()) {
                task.cancelTask();
            }
        }
        tasks.clear();
        viewCache.clear();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    /**
     * Overrides must call super so that lazyLoaded is set; otherwise each later lazyLoad call runs
     * onLazyLoad again.
     */
    @CallSuper
    protected void onLazyLoad() {
        lazyLoaded = true;
        if (firstLoad) {
            loadData();
            firstLoad = false;
        }
    }

    protected void loadData() {

    }

    public void dismissLoadingDialog() {
        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof BaseActivity) {
            BaseActivity baseActivity = (BaseActivity) activity;
            baseActivity.enterFromRight();
        }
    }

    protected boolean needsEventBus() {
        return false;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    /**
     * Each id is resolved through findCachedView; a null varargs array is ignored.
     */
    public void setClickListeners(View.OnClickListener listener, int... ids) {
        if (ids == null) return;
        for (int id : ids) {
            findCachedView(id).setOnClickListener(listener);
        }
    }

    @CallSuper
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            lazyLoad();
        } else if (!firstLoad && lazyLoaded) {
            resetLazyLoad();
        }
    }
}
