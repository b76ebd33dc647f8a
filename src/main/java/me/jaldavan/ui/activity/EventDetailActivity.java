package me.jaldavan.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.allaren.image.a.c;
import com.allaren.image.d_2;
import com.allaren.image.i.o;

import me.jaldavan.R;
import me.jaldavan.component.imageloader.ImageLoader;
import me.jaldavan.component.imageloader.ImageRequest;
import me.jaldavan.model.bean.EventBean;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.ui.activity.other.WebActivity;
import me.jaldavan.ui.adapter.EventAdapter;
import me.jaldavan.ui.fragment.ShareFragment;
import me.jaldavan.util.FileUtils;
import me.jaldavan.util.callback.ImageLoadListener;

public class EventDetailActivity extends WebActivity implements View.OnClickListener {

    private EventBean event;

    public static void start(BaseActivity activity, EventBean model) {
        Intent intent = new Intent(activity, EventDetailActivity.class);
        intent.putExtra("extra_url", model.getLink());
        intent.putExtra("extra_title", model.getTitle());
        intent.putExtra("extra_object", model);
        activity.startActivity(intent);

        activity.zoomIn();
    }

    private void share() {
        final ShareFragment fragment = ShareFragment.newEventShare(event);

        // Looks up the cached cover at list size to share it without downloading again.
        ImageRequest imageRequest = new ImageRequest(event.getCover(), EventAdapter.screenWidth, EventAdapter.coverHeight);
        final c.b entry = ImageLoader.getCacheEntry(imageRequest.resolveUrl());
        // Without a usable cached file, a 100x100 cover is fetched, with a default icon set in
        // case the load yields no image.
        if (entry == null || FileUtils.isInvalid(entry.b())) {
            showLoading();

            ImageRequest img = new ImageRequest(event.getCover(), 100, 100);
            fragment.setShareIcon(this, R.drawable.ic_community_share);
            d_2.a(this).a(img.resolveUrl(), new ImageLoadListener() {
                @Override
                public void a(o imageResult) {
                    if (imageResult.a().b() != null) {
                        fragment.setShareImage(EventDetailActivity.this, imageResult.a().b(), imageResult.a().c());
                    }

                    super.a(imageResult);
                }

                @Override
                protected void b() {
                    super.b();
                    // The share sheet is only shown if the activity still exists when loading
                    // ends.
                    if (!isDestroyed()) {
                        hideLoading();
                        fragment.show(getSupportFragmentManager());
                    }
                }
            }).a();
        } else {
            fragment.setShareImage(activity, entry.b(), imageRequest.resolveUrl());
            fragment.show(getSupportFragmentManager());
        }
    }

    @Override
    protected void setPageTitle(String pageTitle) {
        // A page title only replaces the title when none was passed in.
        if (TextUtils.isEmpty(title) && !TextUtils.isEmpty(pageTitle)) {
            setTitle(pageTitle);
        }
    }

    @Override
    protected int initStatusBar() {
        return R.layout.activity_event_detail;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);

        event = (EventBean) getIntent().getParcelableExtra("extra_object");
        findViewById(R.id.btn_share).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_share) {
            share();
        }
    }

}
