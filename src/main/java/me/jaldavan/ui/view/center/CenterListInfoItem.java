/*
 * Horizontal list of movie, book or music hobbies, where the view's id picks the category, its
 * default icon and its save type. Styled attributes set the item size ratios, spacing, item cap
 * and whether items can be edited. The adapter is created after layout so item size can come from
 * the measured width. Until then, setHobbies only fills the shared list. When editable, tapping
 * the null entry opens the category's edit page and tapping a hobby offers deletion. The local
 * list changes only after the server save succeeds.
 */
package me.jaldavan.ui.view.center;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import me.jaldavan.AppAttrs;
import me.jaldavan.R;
import me.jaldavan.api.UserApi;
import me.jaldavan.api.request.ApiResult;
import me.jaldavan.api.request.ApiTask;
import me.jaldavan.api.request.DefaultTaskListener;
import me.jaldavan.model.bean.HobbyBean;
import me.jaldavan.ui.adapter.HobbyEditAdapter;
import me.jaldavan.ui.adapter.base.BaseRecyclerAdapter;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.ui.activity.self.EditHobbyActivity;
import me.jaldavan.ui.view.base.InflatingLinearLayout;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.widget.dialog.BottomListDialog;
import me.jaldavan.widget.dialog.ItemClickListener;
import me.jaldavan.widget.font.TextView;
import me.jaldavan.widget.recyclerview.decoration.ItemDecorationBuilder;
import me.jaldavan.widget.recyclerview.manager.FixLinearLayoutManager;

public class CenterListInfoItem extends InflatingLinearLayout implements BaseRecyclerAdapter.OnItemClickListener {

    private HobbyEditAdapter hobbyAdapter;
    /**
     * Item cap handed to the adapter; defaults to 10.
     */
    private final int        maxCount;
    private final float      heightRatio;
    /**
     * When false, hobby taps do nothing and an empty list hides the row.
     */
    private final boolean    clickable;
    private final float      itemSpacing;

    /**
     * Shared with the adapter, which is created later in setupAdapter.
     */
    private final List<HobbyBean> hobbies = new ArrayList<>();

    private RecyclerView recyclerView;
    private float      widthRatio;
    private int        defaultIconRes;

    public CenterListInfoItem(@NonNull Context context) {
        this(context, null);
    }

    public CenterListInfoItem(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CenterListInfoItem(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // An id outside the three cases leaves defaultIconRes at 0.
        switch (getId()) {
            case R.id.list_movie:
                defaultIconRes = R.drawable.ic_default_movie;
                break;
            case R.id.list_book:
                defaultIconRes = R.drawable.ic_default_book;
                break;
            case R.id.list_music:
                defaultIconRes = R.drawable.ic_default_music;
                break;
        }

        final TypedArray ta = context.obtainStyledAttributes(attrs, AppAttrs.Styleable.CenterListInfoItem);
        CharSequence title = ta.getText(5);
        // Attribute indexes: 0 width ratio (default 3.5), 1 spacing (default 6dp), 2 height ratio
        // (default 1), 3 max count (default 10), 4 clickable (default true), 5 title.
        widthRatio = ta.getFloat(0, 3.5F);
        heightRatio = ta.getFloat(2, 1F);
        itemSpacing = ta.getDimension(1, DensityUtils.dpToPx(6));
        clickable = ta.getBoolean(4, true);
        maxCount = ta.getInt(3, 10);
        ta.recycle();

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        // Nested scrolling is turned off for this inner horizontal list.
        recyclerView.setNestedScrollingEnabled(false);

        TextView tv = (TextView) findViewById(R.id.tv_list_info_title);
        if (title != null) {
            tv.setText(title);
            tv.setVisibility(VISIBLE);
        } else {
            tv.setVisibility(GONE);
        }

        recyclerView.setLayoutManager(new FixLinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        recyclerView.addItemDecoration(new ItemDecorationBuilder.Builder(context).setOrientation(0).setSpace((int) itemSpacing).build());
        // Posted so the adapter is built after layout, once the measured width is known.
        recyclerView.post(this::setupAdapter);
    }

    private void setupAdapter() {
        int recyclerWidth = recyclerView.getMeasuredWidth();

        // Falls back to screen width minus 65dp if the width is still unmeasured.
        if (recyclerWidth <= 0) recyclerWidth = ViewUtils.getScreenWidthDefault() - DensityUtils.dpToPx(65F);

        // Width divided by the ratio, less one gap. With 1000px, ratio 3.5 and 18px spacing: 285.7
        // - 18 ≈ 267.7px wide, and at ratio 1 just as tall.
        float itemWidth = recyclerWidth / widthRatio - itemSpacing;
        float itemHeight = itemWidth * heightRatio;
        hobbyAdapter = new HobbyEditAdapter(recyclerView.getContext(), recyclerView, hobbies,
                itemWidth, itemHeight, maxCount, clickable, defaultIconRes);
        recyclerView.setAdapter(hobbyAdapter);
        hobbyAdapter.setItemClickListener(this);
    }

    private void showDeleteDialog(final HobbyBean hobby) {
        final BottomListDialog dialog = new BottomListDialog(getContext());
        dialog.setItems(new String[]{getContext().getString(R.string.str_delete)});
        dialog.setItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                if (position == 0) {
                    UserApi userApi = new UserApi(getContext());
                    ApiTask task = null;
                    // The hobby to delete is removed from the list returned by copyList, and that
                    // list is sent to the server. The field list is changed only in onSuccess.
                    ArrayList<HobbyBean> hobbies = DensityUtils.copyList(CenterListInfoItem.this.hobbies);
                    for (HobbyBean item : hobbies) {
                        // Matching is by name, and only the first match is removed. The loop
                        // breaks right after removing, so the iterator is not advanced past a
                        // changed list.
                        if (item.getName().equals(hobby.getName())) {
                            hobbies.remove(item);
                            break;
                        }
                    }
                    // list types: 0 movie, 1 book, 2 music
                    switch (getId()) {
                        case R.id.list_movie:
                            task = userApi.saveHobbies(0, hobbies);
                            break;
                        case R.id.list_book:
                            task = userApi.saveHobbies(1, hobbies);
                            break;
                        case R.id.list_music:
                            task = userApi.saveHobbies(2, hobbies);
                            break;
                    }
                    if (task != null) {
                        task.startWithListener(new DefaultTaskListener() {
                            @Override
                            public void onSuccess(ApiResult result) {
                                super.onSuccess(result);

                                // Removes the same first name match from the list the adapter
                                // displays, then redraws.
                                for (HobbyBean item : CenterListInfoItem.this.hobbies) {
                                    if (item.getName().equals(hobby.getName())) {
                                        CenterListInfoItem.this.hobbies.remove(item);
                                        break;
                                    }
                                }

                                hobbyAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            }
        });
        dialog.show();
    }

    @Override
    protected int getLayoutId() {
        // The orientation is set to HORIZONTAL here, along with returning the layout.
        setOrientation(HORIZONTAL);
        return R.layout.widget_center_list_info;
    }

    public void onHobbyClick(HobbyBean data, View view, int position) {
        // A null item opens the category's edit page; the cast assumes the context is a
        // BaseActivity.
        if (data == null) {
            switch (getId()) {
                case R.id.list_movie:
                    EditHobbyActivity.startMovieHobby((BaseActivity) getContext());
                    break;
                case R.id.list_book:
                    EditHobbyActivity.startBookHobby((BaseActivity) getContext());
                    break;
                case R.id.list_music:
                    EditHobbyActivity.startMusicHobby((BaseActivity) getContext());
                    break;
            }
        } else if (clickable) {
            showDeleteDialog(data);
        }
    }

    @Override
    public void onClick(Object data, View view, int position) {
        onHobbyClick((HobbyBean) data, view, position);
    }

    /**
     * Returns false and hides the row when the list is read-only and empty; otherwise shows it and
     * returns true. Before the adapter exists, the list is filled and setupAdapter picks it up.
     */
    public boolean setHobbies(List<HobbyBean> hobbies) {
        this.hobbies.clear();
        if (hobbies != null) this.hobbies.addAll(hobbies);

        if (hobbyAdapter != null) {
            hobbyAdapter.notifyDataSetChanged();
        }

        if (!clickable && this.hobbies.size() == 0) {
            setVisibility(GONE);
            return false;
        }

        setVisibility(VISIBLE);
        return true;
    }
}
