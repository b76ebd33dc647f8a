/*
 * Displays post labels as fixed-size cards with a text and an image, and opens a label's detail
 * screen when one is tapped. itemWidth and itemHeight set each card's layout size and also the
 * size of its image request.
 */
package me.jaldavan.ui.adapter.view;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allaren.image.state.OldStateImage;

import java.util.List;

import me.jaldavan.R;
import me.jaldavan.component.imageloader.ImageLoader;
import me.jaldavan.component.imageloader.ImageRequest;
import me.jaldavan.component.imageloader.ImageShape;
import me.jaldavan.model.bean.community.PostLabelBean;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.ui.activity.community.PostLabelDetailsActivity;
import me.jaldavan.ui.adapter.base.HeaderFooterAdapter;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.widget.image.AdoreImageView;

public class LabelAdapter extends HeaderFooterAdapter {
    /**
     * Pixel size given both to each card's layout params and to its image request.
     */
    private final int itemWidth;
    private final int itemHeight;

    /**
     * Caller-owned list read directly by the count and the bind.
     */
    private final List<PostLabelBean> labels;

    public LabelAdapter(@NonNull RecyclerView recyclerView, Context context, @NonNull List<PostLabelBean> labels, int itemWidth, int itemHeight) {
        super(context, recyclerView);

        this.labels = labels;
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
    }

    @Override
    public int getDataCount() {
        return labels.size();
    }

    @Override
    public long getDataItemId(int position) {
        PostLabelBean bean = labels.get(position);
        long dataItemId = bean.getId() + bean.getCreateTime();
        if (dataItemId == 0) {
            dataItemId = super.getItemId(position);
        }
        return dataItemId;
    }

    @Override
    protected RecyclerView.ViewHolder onCreateDataViewHolder(ViewGroup parent, int viewType) {
        return new LabelViewHolder(inflater.inflate(R.layout.item_community_label, parent, false));
    }

    @Override
    protected void onBindDataViewHolder(RecyclerView.ViewHolder holder, int position) {
        LabelViewHolder viewHolder = (LabelViewHolder) holder;
        PostLabelBean bean = labels.get(position);

        viewHolder.labelText.setText(bean.getContent());
        loadLabelImage(viewHolder.labelImage, bean.getImgUrl(), position);
        viewHolder.itemView.setOnClickListener(v -> onLabelClick(bean, v));
    }

    /**
     * Requests the image at the card's size with rounded corners and thumbnail mode; only while
     * the list is idle are the loading and error drawables wrapped in OldStateImage instead of
     * being used directly.
     */
    private void loadLabelImage(AdoreImageView imageView, String imgUrl, int poi) {
        ImageRequest query = new ImageRequest(imgUrl, itemWidth, itemHeight);
        imageView.setOptionsByName(ImageShape.ROUND_RECT);

        imageView.getOptions().setLoadingImage(ImageLoader.loadingDrawable).setErrorImage(ImageLoader.loadingDrawable)
                .setMaxSize(itemWidth, itemHeight).setResize(itemWidth, itemHeight).setThumbnailMode(true);
        if (recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
            imageView.getOptions().setLoadingImage(new OldStateImage(ImageLoader.loadingDrawable))
                    .setErrorImage(new OldStateImage(ImageLoader.loadingDrawable));
        }
        imageView.setShowImageFrom(false);
        imageView.displayImage(query.resolveUrl());
    }

    /**
     * Opens PostLabelDetailsActivity with the label under extra_label, which needs PostLabelBean
     * to fit in an Intent extra, then calls the activity's enterFromTop; context has to be a
     * BaseActivity.
     */
    private void onLabelClick(PostLabelBean bean, View v) {
        ViewUtils.disableClickTemporarily(v);
        Intent intent = new Intent(context, PostLabelDetailsActivity.class);
        intent.putExtra("extra_label", bean);
        context.startActivity(intent);
        ((BaseActivity) context).enterFromTop();
    }

    public class LabelViewHolder extends RecyclerView.ViewHolder {

        private final TextView labelText;
        private final AdoreImageView labelImage;

        public LabelViewHolder(View itemView) {
            super(itemView);
            labelText = (TextView) itemView.findViewById(R.id.tv_label);
            labelImage = (AdoreImageView) itemView.findViewById(R.id.iv_label_photo);
            // Forces every card to itemWidth by itemHeight, replacing whatever size the inflated
            // layout declared.
            itemView.setLayoutParams(new ViewGroup.LayoutParams(itemWidth, itemHeight));
        }
    }

}
