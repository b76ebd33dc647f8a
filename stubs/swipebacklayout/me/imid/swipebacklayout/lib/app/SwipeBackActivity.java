package me.imid.swipebacklayout.lib.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import me.imid.swipebacklayout.lib.SwipeBackLayout;

/**
 * Stands in for SwipeBackLayout's SwipeBackActivity (me.imid.swipebacklayout.lib.app), which no
 * registry serves: an activity whose content sits in a SwipeBackLayout, so a drag from the left
 * edge closes it. The layout exists from onCreate on and wraps the content in onPostCreate.
 */
public class SwipeBackActivity extends FragmentActivity {

    private SwipeBackLayout swipeBackLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        swipeBackLayout = new SwipeBackLayout(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        swipeBackLayout.attachToActivity(this);
    }

    public SwipeBackLayout getSwipeBackLayout() {
        return swipeBackLayout;
    }
}
