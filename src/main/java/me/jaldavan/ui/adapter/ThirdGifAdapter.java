/*
 * Shows third-party GIFs as a load-more grid of thumbnails, each a third of the screen wide with a
 * height that follows the GIF's aspect ratio. Tapping a thumbnail opens a confirm dialog that
 * shows the thumbnail and then loads the full GIF into the same view. Confirming stores the chosen
 * bean in the host activity's intent under "result", sets RESULT_OK and leaves the screen. mDialog
 * holds the current dialog, and a visible one is dismissed before a new one is shown.
 */
package me.jaldavan.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.allaren.image.ImageEngine;
import com.allaren.image.request.Priority;

import java.util.List;

import me.jaldavan.App;
import me.jaldavan.R;
import me.jaldavan.component.imageloader.ImageLoader;
import me.jaldavan.component.imageloader.ImageShape;
import me.jaldavan.component.imageloader.ImageViewTarget;
import me.jaldavan.model.bean.third.biaioqing.ThirdGifBean;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.ui.adapter.base.LoadMoreAdapter;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.widget.dialog.ConfirmDialog;
import me.jaldavan.widget.image.AdoreImageView;

public class ThirdGifAdapter extends LoadMoreAdapter {

    public static final int spacing = DensityUtils.dp2px(1);

    /**
     * Computed once when the class loads: a 1080px screen gives 360px cells.
     */
    private static final int imageSize = (int) (ViewUtils.getScreenWidthDefault() / 3f);

    private final List<ThirdGifBean> gifs;

    ConfirmDialog mDialog;

    public ThirdGifAdapter(Context context, @NonNull RecyclerView recyclerView, @NonNull List<ThirdGifBean> gifs) {
        super(context, recyclerView);

        // The footer's params mark it full-span, so under a StaggeredGridLayoutManager it
        // stretches across all columns, 45dp tall.
        if (footerView != null) {
            StaggeredGridLayoutManager.LayoutParams params = new StaggeredGridLayoutManager.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dp2px(45));
            params.setFullSpan(true);
            footerView.setLayoutParams(params);
        }

        this.gifs = gifs;
    }

    private void showPreviewDialog(ThirdGifBean item) {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        mDialog = new ConfirmDialog(context, "") {
            @Override
            protected int getLayoutId() {
                return R.layout.dialog_confirm_image;
            }

            @Override
            public View createContentView(ViewGroup root) {
                View view = super.createContentView(root);

                setButtonTexts(R.string.str_send, R.string.str_cancel);

                AdoreImageView image = (AdoreImageView) view.findViewById(R.id.iv_image);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.getOptions().setDecodeGif(true).setErrorImage(ImageLoader.loadingPlaceholder)
                        .setLoadingImage(ImageLoader.loadingPlaceholder);

                ViewGroup.LayoutParams params = image.getLayoutParams();
                // The preview is half the GIF's reported size read as dp: a 400x300 GIF gives
                // dp2px(200) by dp2px(150).
                params.width = DensityUtils.dp2px(item.getWidth() / 2f);
                params.height = DensityUtils.dp2px(item.getHeight() / 2f);
                image.setLayoutParams(params);
                // The thumbnail shows first; the main GIF then loads with high priority into the
                // same view through ImageViewTarget.
                image.displayImage(item.getGifThumb());
                ImageEngine.with(App.appContext).load(item.getMain(), new
                        ImageViewTarget(image)).setDecodeGif(true).setPriority(Priority.HIGH).commit();

                dismiss();

                return view;
            }

            @Override
            public void onConfirmClick(View v) {
                super.onConfirmClick(v);

                // The context must be a BaseActivity or this cast fails; the bean goes back in the
                // activity's own launch intent.
                BaseActivity activity = (BaseActivity) ThirdGifAdapter.this.context;
                Intent intent = activity.getIntent();
                intent.putExtra("result", item);
                activity.setResult(Activity.RESULT_OK, intent);
                activity.onBackPressed();
                activity.exitToBottom();

            }
        };
        mDialog.show();
    }


    private void onGifClick(ThirdGifBean item, View v) {
        // The tapped view's clicks are briefly disabled before the preview opens.
        ViewUtils.disableClickTemporarily(v);
        showPreviewDialog(item);
    }

    private void bindGifImage(AdoreImageView imageView, ThirdGifBean item) {
        int w = imageSize, h = imageSize;

        // Height follows the GIF's aspect ratio at the fixed width: at 360px wide, a 200x300 GIF
        // gives a ratio of 1.8 and a height of 540px, while zero or negative sizes keep a square
        // cell.
        if (item.getWidth() > 0 && item.getHeight() > 0) {
            float radio = 1f * w / item.getWidth();
            h = (int) (radio * item.getHeight());

        }
        ViewUtils.setViewSize(imageView, w, h);

        // Decoding is resized to this cell's size, and each bind replaces the view size set for
        // any earlier item.
        imageView.getOptions().setResize(w, h);
        imageView.setShowImageFrom(false);
        imageView.displayImage(item.getGifThumb());
    }

    @Override
    public int getDataCount() {
        return DensityUtils.sizeOf(gifs);
    }

    @Override
    public long getDataItemId(int position) {
        if (getItemCount() == 0) {
            return super.getDataItemId(position);
        }
        // The id is the sum of the main and thumbnail URL hash codes, added as int so overflow
        // wraps before widening to long; a null URL falls back to the base id, and different GIFs
        // can collide.
        if (gifs.get(position).getMain() != null && gifs.get(position).getGifThumb() != null) {
            return gifs.get(position).getMain().hashCode() + gifs.get(position).getGifThumb().hashCode();
        } else {
            return super.getDataItemId(position);
        }
    }

    @Override
    protected RecyclerView.ViewHolder onCreateDataViewHolder(ViewGroup parent, int position) {
        AdoreImageView thumb = new AdoreImageView(context);
        // Cells start square; bindGifImage resizes each one to its item's height.
        thumb.setLayoutParams(new RecyclerView.LayoutParams(imageSize, imageSize));
        thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        thumb.setOptionsByName(ImageShape.RECT);
        thumb.getOptions().setLoadingImage(ImageLoader.loadingPlaceholder).setDecodeGif(true);

        return new ThirdGifViewHolder(thumb);
    }

    @Override
    protected void onBindDataViewHolder(RecyclerView.ViewHolder holder, int position) {

        final ThirdGifBean item = gifs.get(position);
        if (item == null) {
            return;
        }

        ThirdGifViewHolder itemHolder = (ThirdGifViewHolder) holder;
        itemHolder.itemView.setOnClickListener(v -> onGifClick(item, v));

        bindGifImage(itemHolder.image, item);
    }


    private static class ThirdGifViewHolder extends RecyclerView.ViewHolder {

        private final AdoreImageView image;

        public ThirdGifViewHolder(View itemView) {
            super(itemView);

            image = (AdoreImageView) itemView;
        }
    }
}
