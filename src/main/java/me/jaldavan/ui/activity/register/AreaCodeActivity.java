/*
 * Lists area codes with a search box that narrows the list by substring match on the code, and
 * returns the tapped code to the caller under "code" with RESULT_OK. allCodes holds the full set
 * loaded from UserDataUtils. filteredCodes is the single list object given to the adapter, so
 * filtering clears and refills it in place and then notifies the adapter. Closing after a
 * selection or back press plays the exit-to-bottom transition.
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

import me.jaldavan.R;
import me.jaldavan.model.bean.AreaCodeBean;
import me.jaldavan.ui.adapter.AreaCodeAdapter;
import me.jaldavan.ui.adapter.base.BaseRecyclerAdapter;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.util.UserDataUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.helper.SimpleTextWatcher;
import me.jaldavan.widget.font.EditText;
import me.jaldavan.widget.recyclerview.manager.FixLinearLayoutManager;

/**
 * 选择地区码页面
 */
public class AreaCodeActivity extends BaseActivity {

    private AreaCodeAdapter adapter;
    private ArrayList<AreaCodeBean> allCodes;
    /**
     * Created at declaration and handed to the adapter in initViews; it must be changed in place,
     * because a new list assigned here would not be seen by the adapter.
     */
    private ArrayList<AreaCodeBean> filteredCodes = new ArrayList<>();

    private void filterCodes(String filters) {
        filteredCodes.clear();
        // An empty query restores every code; otherwise any code containing the query is kept, so
        // "86" matches both "86" and "886".
        if (filters.length() == 0) {
            filteredCodes.addAll(allCodes);
        } else {
            for (int i = 0; i < allCodes.size(); i++) {
                AreaCodeBean code = allCodes.get(i);
                if (code.getCode().contains(filters)) {
                    filteredCodes.add(code);
                }
            }
        }
        // A full refresh, since filtering can add or remove rows anywhere in the list.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_area_code;
    }

    private void initViews() {
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new FixLinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        recyclerView.setHasFixedSize(true);
        adapter = new AreaCodeAdapter(activity, recyclerView, filteredCodes);
        recyclerView.setAdapter(adapter);
        EditText searchEdit = (EditText) findViewById(R.id.edit_search);
        searchEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every text change, deletions included, so clearing the box shows the
                // full list again.
                filterCodes(s.toString());
                super.onTextChanged(s, start, before, count);
            }
        });
        adapter.setItemClickListener(new BaseRecyclerAdapter.OnItemClickListener<AreaCodeBean>() {
            // Every row is selectable; unlike the region list there is no null check before
            // returning the code.
            public void selectCode(AreaCodeBean data, View v, int position) {
                Intent intent = new Intent();
                intent.putExtra("code", data.getCode());
                setResult(Activity.RESULT_OK, intent);
                onBackPressed();
            }

            @Override
            public void onClick(AreaCodeBean data, View v, int position) {
                selectCode(data, v, position);
            }
        });
        View closeView = findViewById(R.id.close);
        ViewUtils.setBorderlessBackground(closeView, true);
        ViewUtils.expandTouchArea(closeView);
    }

    @Override
    protected void initData(@Nullable Bundle savedInstanceState) {
        allCodes = UserDataUtils.loadAreaCodes(activity);
        // Filled before initViews, so the first display shows every code with no query applied.
        filteredCodes.addAll(allCodes);
        initViews();
    }

    @Override
    protected boolean shouldCheckRegister() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        exitToBottom();
    }

}
