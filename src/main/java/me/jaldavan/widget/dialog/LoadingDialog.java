/*
 * Loading dialog on BaseDialog that shows a message in tv_text and a drawable in iv_loading, by
 * default gif_loading. createContentView enables GIF decoding and requests the resource. When the
 * load completes, a GifDrawable gets a loop count of 0. setMessage stores the text and also
 * updates the view once it exists, so it can be called before or after the dialog is created.
 */
package me.jaldavan.widget.dialog;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.LayoutRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.allaren.image.drawable.GifDrawable;
import com.allaren.image.drawable.ImageSourceInfo;
import com.allaren.image.request.ImageOrigin;

import me.jaldavan.R;
import me.jaldavan.util.helper.SimpleImageListener;
import me.jaldavan.widget.font.TextView;
import me.jaldavan.widget.image.AdoreImageView;

/**
 * 加载对话框
 * <p>
 *
 */
public class LoadingDialog extends BaseDialog {

    private TextView titleView;

    private int loadingRes;
    private AdoreImageView loadingView;
    private CharSequence message;

    public LoadingDialog(Context context, CharSequence message) {
        this(context, message, R.drawable.gif_loading);
    }

    public LoadingDialog(Context context, CharSequence message, @DrawableRes int loadingRes) {
        super(context);
        this.message = message;
        this.loadingRes = loadingRes;
    }

    @LayoutRes
    protected int getLayoutId() {
        return R.layout.dialog_loading;
    }

    @Override
    public View createContentView(ViewGroup parent) {
        View content = LayoutInflater.from(getContext()).inflate(getLayoutId(), parent, false);

        titleView = (TextView) content.findViewById(R.id.tv_text);
        loadingView = (AdoreImageView) content.findViewById(R.id.iv_loading);
        loadingView.setDisplayListener(new SimpleImageListener() {
            @Override
            public void onCompleted(Drawable drawable, ImageOrigin request, ImageSourceInfo imageSourceInfo) {
                super.onCompleted(drawable, request, imageSourceInfo);
                if (drawable instanceof GifDrawable) {
                    ((GifDrawable) drawable).setLoopCount(0);
                }
            }
        });
        // GIF decoding is enabled before the resource is requested below, so that the load may
        // yield a GifDrawable for the listener.
        loadingView.getOptions().setDecodeGif(true);
        if (titleView != null) {
            titleView.setText(message);
        }
        // A loadingRes of 0 skips the request, leaving the image view as the layout defines it.
        if (loadingRes != 0) {
            loadingView.displayResource(loadingRes);
        }

        return content;
    }

    /**
     * Returns this for chaining.
     */
    public LoadingDialog setMessage(CharSequence message) {
        this.message = message;
        if (titleView != null) {
            titleView.setText(message);
        }
        return this;
    }

}
