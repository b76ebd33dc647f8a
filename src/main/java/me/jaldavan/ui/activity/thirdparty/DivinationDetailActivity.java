/*
 * Divination detail page built on WebActivity: it shows a banner's detail URL and adds share and
 * calendar buttons. start() passes the banner as a parcelable, and shouldAbortCreate stops
 * creation when it is missing, so later methods use banner without null checks. The page is loaded
 * only when the network is connected; otherwise an error toast is shown. A title already set is
 * kept over the web page's own title.
 */
package me.jaldavan.ui.activity.thirdparty;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import me.jaldavan.R;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.ui.activity.other.SimpleWebActivity;
import me.jaldavan.ui.activity.other.WebActivity;
import me.jaldavan.ui.fragment.ShareFragment;
import me.jaldavan.ui.view.banner.DivinationBannerView;
import me.jaldavan.util.NetworkUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.widget.toast.ToastManager;

/**
 * 占卜详情页
 */
public class DivinationDetailActivity extends WebActivity implements View.OnClickListener {

    /**
     * Read from the "extra_object" extra in shouldAbortCreate; it is non-null once creation
     * continues.
     */
    private DivinationBannerView.BannerBean banner;

    public static void start(BaseActivity activity, DivinationBannerView.BannerBean bean) {
        // A null activity means nothing is started.
        if(activity==null){
            return;
        }
        Intent intent = new Intent(activity,DivinationDetailActivity.class);
        intent.putExtra("extra_object",bean);
        intent.putExtra("extra_title","占卜屋");
        activity.startActivity(intent);
        activity.zoomIn();
    }

    private void showShareDialog() {
        ShareFragment.newBannerShare(this, banner).showDialog(getSupportFragmentManager());
    }

    @Override
    protected void setPageTitle(String title) {
        // A web page title is applied only when no title is held yet and the page supplies a
        // non-empty one; an existing title is never replaced.
        if(TextUtils.isEmpty(this.title)&&!TextUtils.isEmpty(title)){
            setTitle(title);
        }
    }

    @Override
    protected boolean shouldAbortCreate(Bundle savedInstanceState) {
        banner = getIntent().getParcelableExtra("extra_object");
        // Returning true aborts creation when the launching intent carried no banner.
        return banner==null;
    }

    @Override
    protected boolean interceptUrl(WebView view, String url) {
        return super.interceptUrl(view,url);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_divination_detail;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        setClickListeners(this,R.id.btn_share,R.id.btn_calendar);
        // Gives the web view a fixed opaque background color so it matches the page instead of the
        // default.
        webView.setBackgroundColor(0xFF171A29);
    }

    @Override
    protected void loadContent() {
        // When the device is offline nothing is loaded; only the error toast is shown.
        if (NetworkUtils.isConnected(this)){
            webView.loadUrl(banner.getDetailUrl());
        }else {
            ToastManager.showErrorRes(R.string.str_net_error);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        ViewUtils.disableClickTemporarily(v);
        switch (v.getId()){
            case R.id.btn_share:
                showShareDialog();
                break;
            case R.id.btn_calendar:
                // The calendar button opens a simple web page, passing it the banner's action
                // text.
                SimpleWebActivity.launch(this,banner.getActionText());
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected boolean hasTitleBar() {
        // Always returns false; on KitKat and later it first applies the status bar mode to the
        // layout's own title_bar view.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
            applyStatusBarMode(findViewById(R.id.title_bar),0);
        }
        return false;
    }
}
