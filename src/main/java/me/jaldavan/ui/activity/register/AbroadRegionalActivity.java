/*
 * Shows a scrollable list of countries or regions with a letter index bar and a sticky section
 * header, and returns the tapped entry's name to the caller. initData loads the region beans and
 * collects section letters from the entries whose name is null. It then calls initViews, which
 * builds the list, wires the index bar to the adapter's scrollTo, and adds a scroll listener that
 * moves and relabels the header. A tap on a named entry sets RESULT_OK with a "name" extra and
 * closes through onBackPressed.
 */
package me.jaldavan.ui.activity.register;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import me.jaldavan.R;
import me.jaldavan.model.bean.AbroadRegionalBean;
import me.jaldavan.ui.adapter.AbroadRegionalAdapter;
import me.jaldavan.ui.adapter.base.BaseRecyclerAdapter;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.util.UserDataUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.widget.QuickIndexBar;
import me.jaldavan.widget.font.TextView;
import me.jaldavan.widget.recyclerview.manager.FixLinearLayoutManager;

/**
 * 国家或地区选择页面
 */
public class AbroadRegionalActivity extends BaseActivity {

    private TextView headerView;
    private AbroadRegionalAdapter adapter;
    private List<AbroadRegionalBean> regionBeans;
    /**
     * Section letters in list order, each only once; the index bar reads them in initViews, so
     * they must be filled before that call.
     */
    private List<String> regionLetters;

    private void scrollToSection(String section) {
        adapter.scrollTo(section);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_regional;
    }

    private void initViews() {
        headerView = (TextView) findViewById(R.id.stickeyHeader);
        QuickIndexBar indexBar = (QuickIndexBar) findViewById(R.id.indexBar);
        // initData fills regionLetters before it calls initViews, so the bar receives the whole
        // list here.
        indexBar.setEtters(regionLetters);
        indexBar.setListener(this::scrollToSection);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new FixLinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        recyclerView.setHasFixedSize(true);
        adapter = new AbroadRegionalAdapter(activity, recyclerView, regionBeans);
        recyclerView.setAdapter(adapter);
        adapter.setItemClickListener(new BaseRecyclerAdapter.OnItemClickListener<AbroadRegionalBean>() {
            public void selectRegion(AbroadRegionalBean data, View v, int position) {
                // Entries with a null name are the section rows that supply the letters, so
                // tapping one returns nothing and keeps the page open.
                if (data.getName() == null) return;
                Intent intent = new Intent();
                intent.putExtra("name", data.getName());
                setResult(Activity.RESULT_OK, intent);
                // Closing goes through the overridden onBackPressed, so a selection gets the same
                // exit-to-bottom transition as the back key.
                onBackPressed();
            }

            @Override
            public void onClick(AbroadRegionalBean data, View v, int position) {
                selectRegion(data, v, position);
            }
        });
        View closeView = findViewById(R.id.close);
        ViewUtils.setBorderlessBackground(closeView, true);
        ViewUtils.expandTouchArea(closeView);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Takes the row just below the header's bottom edge, at its horizontal middle;
                // only a row whose tag is non-null is handled, and that tag is cast to int.
                View view = recyclerView.findChildViewUnder(headerView.getMeasuredWidth() / 2, headerView.getMeasuredHeight() + 1);
                if (view != null && view.getTag() != null) {
                    int position = (int) view.getTag();
                    // Distance between that row's top and the header's bottom; for example, a row
                    // top of 30 with a 40 px header gives -10, which lifts the header 10 px.
                    int dealtY = view.getTop() - headerView.getMeasuredHeight();
                    // For tag 0 the header slides up only while the row top is above 0, and
                    // otherwise stays at 0; for tag 1 it is reset to 0, and other tags leave it as
                    // it is.
                    if (position == 0) {
                        if (view.getTop() > 0) {
                            headerView.setTranslationY(dealtY);
                        } else {
                            headerView.setTranslationY(0);
                        }
                    } else if (position == 1) {
                        headerView.setTranslationY(0);
                    }
                }
                // The row 5 px below the list's top supplies the header text through its content
                // description; rows without one leave the text unchanged.
                View firstView = recyclerView.findChildViewUnder(headerView.getMeasuredWidth() / 2, 5);
                if (firstView != null && firstView.getContentDescription() != null) {
                    headerView.setText(String.valueOf(firstView.getContentDescription()));
                }
            }
        });
    }

    @Override
    protected void initData(@Nullable Bundle savedInstanceState) {
        regionBeans = UserDataUtils.loadAbroadRegions(activity);
        regionLetters = new ArrayList<>();
        for (AbroadRegionalBean data : regionBeans) {
            // The contains check keeps each letter once even when several section rows share it.
            if (data.getName() == null && !regionLetters.contains(data.getFirstLetter())) {
                regionLetters.add(data.getFirstLetter());
            }
        }
        initViews();
    }

    @Override
    protected boolean shouldCheckRegister() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after the base back handling, so both a selection and the back key finish with
        // this transition.
        exitToBottom();
    }

}
