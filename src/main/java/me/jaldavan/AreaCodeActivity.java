/*
 * Lets the user pick an area code from a list loaded by DataUtils, shown in a RecyclerView. Typing
 * in the search box narrows the list to codes containing the typed text. Tapping an entry returns
 * its code in the "code" extra with RESULT_OK and closes the screen with the bottom-back
 * transition.
 */
package me.jaldavan;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;

import me.jaldavan.adapter.AreaCodeAdapter;
import me.jaldavan.adapter.BaseRecyclerViewAdapter;
import me.jaldavan.entity.AreaCode;
import me.jaldavan.util.DataUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.helper.BaseTextWatcher;
import me.jaldavan.view.font.EditText;

/**
 * @packageName me.jaldavan
 * @className: AreaCodeActivity
 */
public class AreaCodeActivity extends BaseActivity {

    /**
     * Full loaded list, left unchanged and used as the source for every search.
     */
    ArrayList<AreaCode> areaCodes;
    /**
     * The list the adapter displays; search rebuilds it in place and then notifies the adapter.
     */
    ArrayList<AreaCode> adapterCodes = new ArrayList<>();

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private AreaCodeAdapter adapter;
    private EditText editSearch;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTransparentStatusBarVersion(Build.VERSION_CODES.M);
        setContentView(R.layout.activity_area_code);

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
                // Filters on every edit, including a deletion back to empty text.
                search(s.toString());
                super.onTextChanged(s, start, before, count);
            }
        });

        adapter.setOnItemClickListener(new BaseRecyclerViewAdapter.OnItemClickListener<AreaCode>() {
            @Override
            public void onClick(AreaCode item, View itemView, int position) {
                // The result must be set before onBackPressed finishes the activity, or the caller
                // would not receive the code.
                Intent data = new Intent();
                data.putExtra("code", item.getCode());
                setResult(RESULT_OK, data);
                onBackPressed();
            }
        });
    }

    /**
     * Empty text restores the whole list. Otherwise it keeps, in original order, entries whose
     * code contains the text as a case-sensitive substring. For example, "86" keeps both "86" and
     * "886". Names are not searched.
     */
    private void search(String text) {
        adapterCodes.clear();
        if (text.length() == 0) {
            adapterCodes.addAll(areaCodes);
            adapter.notifyDataSetChanged();
        } else {
            for (int i = 0; i < areaCodes.size(); i++) {
                AreaCode areaCode = areaCodes.get(i);
                if (areaCode.getCode().contains(text)) {
                    adapterCodes.add(areaCode);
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

    /**
     * Pads and grows the top bar by the status bar height once transparency is applied.
     */
    @Override
    protected void transparentStatusBar(int statusBarH) {
        super.transparentStatusBar(statusBarH);
        ViewUtils.addTopPaddingAndHeight(findViewById(R.id.top_layout), statusBarH);
    }
}
