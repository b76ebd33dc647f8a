/*
 * Lets a footer supply its view for a container and react to pull amounts, state changes, and
 * being bound to or unbound from a view.
 */
package me.jaldavan.widget.horizontalrefresh;

import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

public interface RefreshFooter {

    /**
     * Creates the footer view for the given container.
     */
    @NonNull
    View createView(ViewGroup footerContainer);

    void onPull(float amount, float rawDelta, View footerView);

    void onStateChanged(int state, View view);


    void onBind(View view);

    void onUnbind(View view);
}
