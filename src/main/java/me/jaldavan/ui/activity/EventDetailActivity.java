/*
 * Opens an event's link in the inherited web page and adds a share button. Sharing needs an image:
 * the cover already cached at the list's size is used when its file is present, otherwise a 100 by
 * 100 cover is downloaded behind a loading indicator. The share dialog opens right away in the
 * first case and after the download in the second.
 */
package me.jaldavan.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.allaren.image.ImageEngine;
import com.allaren.image.cache.disk.DiskCacheEntry;
import com.allaren.image.request.LoadResult;

import me.jaldavan.R;
import me.jaldavan.component.imageloader.ImageLoader;
import me.jaldavan.component.imageloader.ImageRequest;
import me.jaldavan.model.bean.EventBean;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.ui.activity.other.WebActivity;
import me.jaldavan.ui.adapter.EventAdapter;
import me.jaldavan.ui.fragment.ShareFragment;
import me.jaldavan.util.FileUtils;
import me.jaldavan.util.helper.ImageLoadListener;

public class EventDetailActivity extends WebActivity implements View.OnClickListener {

    private EventBean event;

    /**
     * The URL and title extras are read by WebActivity; the whole bean travels as extra_object for
     * sharing.
     */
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

        ImageRequest imageRequest = new ImageRequest(event.getCover(), EventAdapter.screenWidth, EventAdapter.coverHeight);
        final DiskCacheEntry entry = ImageLoader.getCacheEntry(imageRequest.resolveUrl());
        // A missing entry or an empty cached file both count as not cached.
        if (entry == null || FileUtils.isEmptyFile(entry.getFile())) {
            showLoading();

            ImageRequest img = new ImageRequest(event.getCover(), 100, 100);
            // The default share icon is set first, so the dialog still has one if the download
            // gives no file.
            fragment.setIconResource(this, R.drawable.ic_community_share);
            ImageEngine.with(this).download(img.resolveUrl(), new ImageLoadListener() {
                @Override
                public void onCompleted(LoadResult imageResult) {
                    if (imageResult.getDiskCacheEntry().getFile() != null) {
                        fragment.setImage(EventDetailActivity.this, imageResult.getDiskCacheEntry().getFile(), imageResult.getDiskCacheEntry().getUri());
                    }

                    super.onCompleted(imageResult);
                }

                @Override
                protected void onStateChanged() {
                    super.onStateChanged();
                    if (!isDestroyed()) {
                        hideLoading();
                        fragment.showDialog(getSupportFragmentManager());
                    }
                }
            }).commit();
        } else {
            fragment.setImage(activity, entry.getFile(), imageRequest.resolveUrl());
            fragment.showDialog(getSupportFragmentManager());
        }
    }

    @Override
    protected void setPageTitle(String pageTitle) {
        if (TextUtils.isEmpty(title) && !TextUtils.isEmpty(pageTitle)) {
            setTitle(pageTitle);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_event_detail;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // The base setup runs first; the event bean is then read for share().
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
