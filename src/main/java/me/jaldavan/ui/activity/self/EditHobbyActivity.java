/*
 * Searches for movies, books or music by keyword and lets the user add one result to the matching
 * list on their profile. The kind comes from an intent extra set by the three static launchers: 0
 * is movie, 1 is book and 2 is music. It picks the title, hint, cover size, search endpoint and
 * the user list that gets saved. The search button, the keyboard search key, pull-to-refresh and
 * load-more all go through search, which fills the shared hobbies list that the adapter shows.
 * Tapping a result runs addHobby, which saves the user's whole list and closes the screen on
 * success.
 */
package me.jaldavan.ui.activity.self;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IntDef;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

import me.jaldavan.R;
import me.jaldavan.api.SearchApi;
import me.jaldavan.api.UserApi;
import me.jaldavan.api.request.ApiResult;
import me.jaldavan.api.request.ApiTask;
import me.jaldavan.api.request.DefaultTaskListener;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.model.bean.HobbyBean;
import me.jaldavan.model.bean.User;
import me.jaldavan.ui.adapter.SelectHobbyAdapter;
import me.jaldavan.ui.adapter.base.BaseRecyclerAdapter;
import me.jaldavan.ui.adapter.base.HeaderFooterAdapter;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.ui.activity.base.BaseStateListActivity;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.UserDataUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.helper.KeyboardUtils;
import me.jaldavan.util.helper.ScrollCallback;
import me.jaldavan.util.helper.SimpleTextWatcher;
import me.jaldavan.util.helper.TitleBarHelper;
import me.jaldavan.widget.CommonStatusView;
import me.jaldavan.widget.filter.SimplifyFilter;
import me.jaldavan.widget.font.EditText;
import me.jaldavan.widget.recyclerview.decoration.divider.DividerBuilder;
import me.jaldavan.widget.toast.ToastManager;

public class EditHobbyActivity extends BaseStateListActivity implements View.OnClickListener, BaseRecyclerAdapter.OnItemClickListener, ScrollCallback {

    /**
     * Intent extra key for the hobby type; the launchers write it and shouldAbortCreate reads it.
     */
    private static final String TRAGET = "hobby_type";

    /**
     * Hobby type values as the launchers set them: 0 is movie, 1 is book and 2 is music.
     */
    @IntDef({0, 1, 2})
    @Retention(RetentionPolicy.SOURCE)
    public @interface HOBBY_TYPE {
    }

    private SearchApi         loader;
    private EditText          keywordEdit;
    @HOBBY_TYPE
    private int               hobbyType;
    private View              shadowView;
    /**
     * The list given to the adapter in getHobbyAdapter; search and the text watcher change it in
     * place and then notify the adapter.
     */
    private List<HobbyBean> hobbies      = new ArrayList<>();
    /**
     * Source flag for music searches, sent with each request and replaced by the server's
     * "isFromQQ" value; it starts true, and a change to false drops the results already loaded.
     */
    private boolean           isFromQq     = true;
    /**
     * Cached pixel height of the title bar for the scroll shadow; 0 means it has not been measured
     * yet.
     */
    int titleBarHeight = 0;

    /**
     * Opens the screen in movie mode (type 0) with a slide-in from the right; the book and music
     * launchers differ only in the type they put.
     */
    public static void startMovieHobby(BaseActivity activity) {
        Intent intent = new Intent(activity, EditHobbyActivity.class);
        intent.putExtra(TRAGET, 0);
        activity.startActivity(intent);
        activity.enterFromRight();
    }

    public static void startBookHobby(BaseActivity activity) {
        Intent intent = new Intent(activity, EditHobbyActivity.class);
        intent.putExtra(TRAGET, 1);
        activity.startActivity(intent);
        activity.enterFromRight();
    }

    public static void startMusicHobby(BaseActivity activity) {
        Intent intent = new Intent(activity, EditHobbyActivity.class);
        intent.putExtra(TRAGET, 2);
        activity.startActivity(intent);
        activity.enterFromRight();
    }


    @Override
    protected void initStatusView(CommonStatusView statusView) {
        statusView.setEmptyContent(getString(R.string.list_null_list), null, R.drawable.ic_status_empty_search);
        statusView.setErrorContent("网络状态不好", "稍后点击重试", R.drawable.ic_status_error_gray);
        statusView.setNetworkErrorContent("网络状态不好", "稍后点击重试", R.drawable.ic_status_error_gray);
    }

    @Override
    protected boolean shouldAbortCreate(Bundle savedInstanceState) {
        // A missing extra gives 0, so the screen falls back to movie mode.
        hobbyType = getIntent().getIntExtra(TRAGET, 0);
        loader = new SearchApi(this);
        return super.shouldAbortCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_search_list;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void initData(@Nullable Bundle savedInstanceState) {
        getRecyclerView().setHasFixedSize(true);


        shadowView = findViewById(R.id.shadow);
        shadowView.setAlpha(0);

        keywordEdit = (EditText) findViewById(R.id.et_keyword);
        keywordEdit.addInputFilter(new SimplifyFilter());

        ViewUtils.addClearButton(keywordEdit);

        setClickListeners(this, R.id.btn_search);
        ViewUtils.setDefaultTouchFeedback(findView(R.id.btn_search));

        keywordEdit.setOnEditorActionListener(this::onEditorAction);
        // Any edit to the keyword drops the results shown for the old keyword and hides the status
        // view, so stale results never sit under new text; it does nothing while the list is
        // already empty.
        keywordEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                if (hobbies.size() > 0) {
                    hobbies.clear();
                    getHobbyAdapter().notifyDataSetChanged();
                    getStatusView().setVisibility(View.GONE);
                }
                super.onTextChanged(sequence, start, before, count);
            }
        });
        getHobbyAdapter().setItemClickListener(this);
        // Any type other than 1 or 2 gets the movie title and hint.
        switch (hobbyType) {
            case 2:
                setTitle(R.string.user_subtitle_music);
                keywordEdit.setHint(R.string.user_hint_music);
                break;
            case 1:
                setTitle(R.string.user_subtitle_book);
                keywordEdit.setHint(R.string.user_hint_book);
                break;
            default:
                setTitle(R.string.user_subtitle_movie);
                keywordEdit.setHint(R.string.user_hint_movie);
                break;
        }

        TitleBarHelper.attachTopTouch(this, R.id.title_bar, Gravity.CENTER_VERTICAL);
    }

    /**
     * Returns false so the editor's own handling of the action still runs after the search starts.
     */
    private boolean onEditorAction(TextView textview, int actionId, KeyEvent keyEvent) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            search(false);
        }
        return false;
    }

    /**
     * With loadMore false it starts a new query at offset 0; with true it continues after the
     * items already held. An empty keyword clears the list, turns pull-to-refresh off and sends no
     * request.
     */
    private void search(boolean loadMore) {
        String keyword = keywordEdit.getText().toString();
        if (TextUtils.isEmpty(keyword)) {
            hobbies.clear();
            getHobbyAdapter().showNoMoreData("");
            finishRefresh(0, false);
            setRefreshEnabled(false);
            getHobbyAdapter().notifyDataSetChanged();
            return;
        } else if (!loadMore) {
            getHobbyAdapter().clearFooter();
            setRefreshEnabled(true);
        }
        KeyboardUtils.hideKeyboard(this, keywordEdit);
        // The offset is the current result count: with 40 results loaded, a load-more asks from
        // since = 40. pageCount goes only to the music call.
        int since = loadMore ? hobbies.size() : 0, pageCount = 40;
        ApiTask task;

        // Type 2 uses the QQ music search with the current source flag; types 0 and 1 both fall
        // through to searchDouban, which gets the type itself.
        switch (hobbyType) {
            case 2:
                task = loader.searchQQMusic(since, pageCount, keyword, isFromQq);
                break;
            case 1:
            default:
                task = loader.searchDouban(since, keyword, hobbyType);
        }

        task.startWithListener(new DefaultTaskListener() {

            @Override
            public void onSuccess(ApiResult result) {
                super.onSuccess(result);
                ArrayList<HobbyBean> loadedItems = result.getParcelableList("list");
                // For music, the old flag is kept before it is replaced. A change from true to
                // false empties the current results, so results from the two sources are not
                // merged together.
                if (hobbyType == 2) {
                    boolean v = isFromQq;
                    isFromQq = result.getBooleanWithDefault("isFromQQ", false);
                    if (!isFromQq && v != isFromQq) {
                        hobbies.clear();
                        getHobbyAdapter().notifyDataSetChanged();
                    }
                }
                if (loadedItems != null) {
                    // An empty page on load-more shows the end-of-results footer. Otherwise the
                    // new items are merged into hobbies, and each change or insertion that
                    // mergeList reports goes to the adapter as a single-item or range update.
                    if (loadMore) {
                        if (loadedItems.size() == 0) {
                            getHobbyAdapter().showNoMoreData("没有更多搜索结果了");
                        } else {
                            UserDataUtils.mergeList(EditHobbyActivity.this.hobbies, loadedItems, false, new UserDataUtils.ListChangeListener() {
                                @Override
                                public void onItemChanged(int position) {
                                    getHobbyAdapter().changeItem(position);
                                }

                                @Override
                                public void onItemRangeInserted(int positionStart, int itemCount) {
                                    getHobbyAdapter().insertItems(positionStart, itemCount);
                                }
                            });
                            getHobbyAdapter().resetFooter();
                        }
                    } else {
                        // A new search replaces the whole list and ends the refresh with no error.
                        EditHobbyActivity.this.hobbies.clear();
                        EditHobbyActivity.this.hobbies.addAll(loadedItems);
                        getHobbyAdapter().notifyDataSetChanged();
                        getHobbyAdapter().clearFooter();
                        finishRefresh(0, false);
                    }
                } else {
                    // A response with no "list" only ends the refresh; the results already shown
                    // stay.
                    finishRefresh(0, false);
                    getHobbyAdapter().clearFooter();
                }
            }

            @Override
            public void onFailure(ApiResult result, boolean handled) {
                super.onFailure(result, true);
                // A failed load-more shows the retry button in the footer; a failed new search
                // ends the refresh with the error flag set.
                if (loadMore) {
                    getHobbyAdapter().showLoadMoreButton();
                } else {
                    finishRefresh(0, true);
                }
            }

            @Override
            public void onFinish(ApiTask task) {
                super.onFinish(task);
                // Removes the task from the activity's tracked requests; addRequest below
                // registers it right after it is started.
                removeRequest(task);
            }
        });
        addRequest(task);
    }

    @Override
    protected RecyclerView.ItemDecoration createItemDecoration() {
        // Half-dp gray line between result rows.
        return new DividerBuilder(activity).height(DensityUtils.dp(0.5f)).color(getResources().getColor(R.color.gray_line)).build();
    }

    @Override
    protected HeaderFooterAdapter createListAdapter() {
        return getHobbyAdapter();
    }

    /**
     * Returns the existing adapter or builds one.
     */
    protected SelectHobbyAdapter getHobbyAdapter() {
        // Builds an adapter only while the adapter field is still null; hobbyType must already be
        // set, since the cover size and placeholder depend on it.
        if (adapter != null) {
            return (SelectHobbyAdapter) adapter;
        }
        int width = 0, height = 0, defaultImg = 0;
        // Music covers are square at 80dp. Book and movie covers are 60dp wide and 1.42 times as
        // tall: if dp(60) gives 120px, the height is (int)(170.4) = 170px. Type 1 and any unlisted
        // type take the default branch with the book placeholder.
        switch (hobbyType) {
            case 2:
                width = height = DensityUtils.dp(80);
                defaultImg = R.drawable.ic_default_music;
                break;
            default:
                width = DensityUtils.dp(60);
                height = (int) (width * 1.42f);
                defaultImg = R.drawable.ic_default_book;
                break;
            case 0:
                width = DensityUtils.dp(60);
                height = (int) (width * 1.42f);
                defaultImg = R.drawable.ic_default_movie;
                break;
        }
        return new SelectHobbyAdapter(this, getRecyclerView(), hobbies, width, height, defaultImg);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        enterFromLeft();
    }

    @Override
    public void onClick(View v) {
        // The search button goes through onRefresh, the same path as pull-to-refresh.
        switch (v.getId()) {
            case R.id.btn_search:
                onRefresh();
                break;
        }
    }

    @Override
    public void onRefresh() {
        search(false);
    }


    @Override
    protected boolean hasCustomItemCount() {
        return false;
    }

    @Override
    public void onLoadMore() {
        search(true);
    }

    @Override
    protected boolean isSwipeBackEnabled() {
        return true;
    }


    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        // The title bar is measured on first use; while it still reads 0 (not laid out), the
        // method returns early and so never divides by zero.
        if (titleBarHeight == 0) {
            titleBarHeight = findView(R.id.title_bar).getHeight();
            if(titleBarHeight == 0) return;
        }
        // The shadow grows with dy and is capped at 0.5 past the bar height: with a 100px bar, dy
        // 50 gives 50 / 100 × 0.8 = 0.4 alpha.
        if (dy > titleBarHeight) {
            shadowView.setAlpha(0.5f);
        } else {
            shadowView.setAlpha(dy * 1f / titleBarHeight * 0.8f);
        }
    }

    @Override
    public void onClick(Object content, View view, int position) {
        addHobby((HobbyBean) content, view, position);

    }

    /**
     * Leaves the screen if there is no session user. A result whose name is already in the user's
     * list for this type shows an error toast and sends nothing. Otherwise the result goes to the
     * front of that list and the whole list is saved; the screen closes on success.
     */
    public void addHobby(HobbyBean hobby, View view, final int pos) {
        User user = UserSession.getUser();
        if (user == null) {
            onBackPressed();
            return;
        }
        List<HobbyBean> hobbies = null;
        switch (hobbyType) {
            case 0:
                hobbies = user.getMyMovieList();
                break;
            case 1:
                hobbies = user.getMyBookList();
                break;
            case 2:
                hobbies = user.getMyMusicList();
                break;
        }
        // A user with no list for this type starts from an empty one, so the new item becomes its
        // only entry.
        if (hobbies == null) hobbies = new ArrayList<>();
        boolean find = false;
        // Duplicates are found by exact name match, not by object identity.
        for (HobbyBean item : hobbies) {
            if (item.getName().equals(hobby.getName())) {
                find = true;
                break;
            }
        }
        if (find) {
            ToastManager.showError("无法重复选择");
            return;
        }
        hobbies.add(0, hobby);
        ApiTask request = new UserApi(this).saveHobbies(hobbyType, hobbies);
        request.startWithListener(new DefaultTaskListener() {

            @Override
            public void onSuccess(ApiResult result) {
                super.onSuccess(result);
                onBackPressed();
            }

            @Override
            public void onFailure(ApiResult result, boolean handled) {
                super.onFailure(result, handled);
            }

            @Override
            public void onFinish(ApiTask task) {
                super.onFinish(task);
                removeRequest(task);

            }
        });
        addRequest(request);
    }
}
