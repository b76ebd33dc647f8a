/*
 * Supplies the footer of a horizontal pager refresh. createView inflates a fresh layout on each
 * call and keeps that layout's text view. showWait, showNetworkError and showNoMore then rewrite
 * it, so they need createView to have run first. The pull, state, bind and unbind callbacks do
 * nothing here.
 */
package me.jaldavan.widget.horizontalrefresh;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import me.jaldavan.R;
import me.jaldavan.widget.font.TextView;

// 需要实现RefreshFooter接口
public class PagerRefreshFooter implements RefreshFooter {

    private final Context context;
    /**
     * Points at the text view of the most recently created footer layout.
     */
    private TextView footerText;


    public PagerRefreshFooter(Context context) {
        this.context = context;
    }

    @NonNull
    @Override
    public View createView(ViewGroup footerContainer) {
        // 必须重写此方法，创建脚布局
        // 注意每次都返回一个新对象，不要返回同一个脚布局
        View view = LayoutInflater.from(context).inflate(R.layout.view_pager_refresh_footer, footerContainer, false);
        footerText = (TextView) view.findViewById(R.id.tv_refresh);
        return view;
    }

    public void showWait() {
        footerText.setText("稍等！");
    }

    @Override
    public void onPull(float amount, float rawDelta, View footerView) {
        String.valueOf(rawDelta);
    }

    @Override
    public void onStateChanged(int state, View footerView) {
    }

    @Override
    public void onBind(View view) {

    }

    public void showNetworkError() {
        footerText.setText("网络错误");
    }

    @Override
    public void onUnbind(View view) {

    }

    public void showNoMore() {
        footerText.setText("没有了");
    }
}
