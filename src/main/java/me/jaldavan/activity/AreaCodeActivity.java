/*
 * Lets the user pick an area code from a list loaded once by DataUtils, and narrows that list as
 * they type in the search box. The full list stays in areaCodes, while adapterCodes is the list
 * the adapter actually shows; every text change rebuilds adapterCodes from areaCodes through
 * search. Tapping a row hands the chosen code back to the caller under the "code" extra with
 * RESULT_OK and closes the page.
 */
package me.jaldavan.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;

import me.jaldavan.R;
import me.jaldavan.activity.base.BaseActivity;
import me.jaldavan.adapter.AreaCodeAdapter;
import me.jaldavan.adapter.BaseRecyclerViewAdapter;
import me.jaldavan.entity.AreaCode;
import me.jaldavan.util.DataUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.helper.BaseTextWatcher;
import me.jaldavan.view.font.EditText;

/**
 * 区域代码选择页面
 */

public class AreaCodeActivity extends BaseActivity {

    private EditText editSearch;

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private AreaCodeAdapter adapter;

    /**
     * Full, unfiltered list; it is not changed after onCreate, so every search starts again from
     * it.
     */
    ArrayList<AreaCode> areaCodes;
    /**
     * The adapter holds this same list object, so it is cleared and refilled in place; assigning a
     * new list here would leave the adapter showing the old one.
     */
    ArrayList<AreaCode> adapterCodes = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTransparentStatusBarVersion(Build.VERSION_CODES.M);
        setContentView(R.layout.activity_area_code);

        // Loaded before initLayout so the adapter is created over an already filled list.
        areaCodes = DataUtils.initAreaCodes(mContext);
        adapterCodes.addAll(areaCodes);

        initLayout();
    }

    private void initLayout() {
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        adapter = new AreaCodeAdapter(mContext, recyclerView, adapterCodes);
        recyclerView.setAdapter(adapter);

        editSearch = (EditText) findViewById(R.id.edit_search);
        editSearch.addTextChangedListener(new BaseTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires on every edit, deletions included, so emptying the box goes through the
                // empty-string branch and brings back the full list.
                search(s.toString());
                super.onTextChanged(s, start, before, count);
            }
        });

        adapter.setOnItemClickListener(new  BaseRecyclerViewAdapter.OnItemClickListener<AreaCode>() {
            @Override
            public void onClick(AreaCode item, View itemView, int position) {
                Intent data = new Intent();
                data.putExtra("code",item.getCode());
                // The result is set before closing so the caller receives it; onBackPressed is
                // used to close so the bottom-back transition plays.
                setResult(RESULT_OK,data);
                onBackPressed();
            }
        });
    }

    /**
     * Filters on the code text only, using case-sensitive String.contains; for example "86" keeps
     * every code that contains "86" anywhere. An empty string restores all entries.
     */
    private void search(String s) {
        adapterCodes.clear();
        if (s.length() == 0) {
            adapterCodes.addAll(areaCodes);
            adapter.notifyDataSetChanged();
        } else {
            for (int i = 0; i < areaCodes.size(); i++) {
                AreaCode code = areaCodes.get(i);
                if (code.getCode().contains(s)) {
                    adapterCodes.add(code);
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransitionBottomBack();
    }

    @Override
    protected void transparentStatusBar(int statusBarH) {
        super.transparentStatusBar(statusBarH);
        // Pushes the top bar down by the status bar height so it is not drawn under the
        // transparent status bar.
        ViewUtils.addTopPaddingAndHeight(findViewById(R.id.view_top), statusBarH);
    }
}
