/*
 * Shows a borderless loading indicator: the dialog uses a transparent theme and window background,
 * and onCreate builds its views in code. A full-screen LinearLayout centers a 52dp box drawn with
 * a circular background, and that box centers a 32dp loading view inflated from a layout resource.
 */
package me.jaldavan.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import me.jaldavan.R;
import me.jaldavan.util.DensityUtils;

public class LoadingDialog extends Dialog {

    private Context context;

    public LoadingDialog(Context context) {
        super(context, R.style.theme_transparent_dialog);
        setContext(context);
    }

    private void setContext(Context context) {
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, since window features can no longer be requested once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }

        LinearLayout dialog = new LinearLayout(context);
        dialog.setGravity(Gravity.CENTER);
        ViewGroup.LayoutParams params;

        LinearLayout content = new LinearLayout(context);
        content.setGravity(Gravity.CENTER);
        content.setBackgroundResource(R.drawable.bg_circle_loading);
        // Sizes are converted from dp to pixels so the spinner keeps the same physical size on
        // every screen density.
        params = new LinearLayout.LayoutParams(DensityUtils.dpToPx(32.0F),
                DensityUtils.dpToPx(32.0F));
        content.addView(getLayoutInflater().inflate(R.layout.view_loading, null), params);

        params = new ViewGroup.LayoutParams(DensityUtils.dpToPx(52.0F),
                DensityUtils.dpToPx(52.0F));
        dialog.addView(content, params);

        params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        this.setContentView(dialog, params);
    }
}
