/*
 * Supplies a SwipeRefreshLayout header that only swaps its status text as the refresh state moves
 * through states 1 to 3. It reports a 60dp trigger offset but a refresh offset of zero, so once
 * state 3 is entered the layout animates header and content back to the top instead of holding the
 * header open.
 */
package me.jaldavan.widget.refresh;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import me.jaldavan.R;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.Logger;
import me.jaldavan.widget.font.TextView;

@SuppressWarnings("ALL")
public class CloseRefreshHeader implements RefreshHeader {

    private ViewGroup root;

    private int state = 0;
    private TextView statusText;
    private int offset;

    public CloseRefreshHeader(Context context) {
        // The trigger distance is converted from dp to pixels once, at construction; for example,
        // at density 3 it is 180px.
        this.offset = DensityUtils.dp2px(context, 60);
    }

    @Override
    public View createView(ViewGroup parent, Context context) {
        // The view is inflated once and then reused, so later calls, such as the one in
        // setHeaderView, get back the same instance that was added to the layout.
        if (this.root == null) {
            this.root = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.view_refresh_close_header, parent, false);
            this.statusText = root.findViewById(R.id.tv_refresh);
        }

        return this.root;
    }

    @Override
    public void reset() {

    }

    @Override
    public int getRefreshOffset() {
        // Zero makes animateToRefresh slide the header out of sight again as soon as the close is
        // triggered.
        return 0;
    }

    @Override
    public int getType() {
        return RefreshHeaderFactory.CLOSE;
    }

    @Override
    public void onScroll(float offset, int offsetTo, boolean active) {

    }

    @Override
    public void onStateChanged(int refreshState) {

        Logger.log("onState state:%d", refreshState);

        // States can arrive before createView has run, and then there is no text view to update.
        if (statusText == null) {
            return;
        }

        switch (refreshState) {
            // State 0 keeps whatever text was last shown.
            case 0:
                break;
            case 1:
                statusText.setText("往下拉关闭界面");
                break;
            case 2:
                statusText.setText("松开关闭");
                break;
            case 3:
                statusText.setText("正在关闭");
                break;
        }
        this.state = refreshState;
    }


    @Override
    public int getTriggerOffset() {
        return offset;
    }

}
