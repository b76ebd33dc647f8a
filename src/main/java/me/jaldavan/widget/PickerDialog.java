package me.jaldavan.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.jaldavan.R;
import me.jaldavan.widget.dialog.BaseDialog;

/**
 * Bottom dialog holding one or more {@link WheelPicker} columns side by side under a
 * cancel / confirm bar. Subclasses override {@link #onConfirm(PickerDialog)} to read the wheels;
 * the default just closes the dialog. Columns can be added, removed or cut back while it shows,
 * e.g. a second column that follows the first one's value.
 */
public class PickerDialog extends BaseDialog {

    private final List<WheelPicker> pickers = new ArrayList<>();
    private LinearLayout wheelLayout;

    public PickerDialog(Context context) {
        super(context);
    }

    /**
     * Appends a column at the right.
     */
    public void addPicker(WheelPicker picker) {
        pickers.add(picker);
        if (wheelLayout != null) {
            attach(picker);
        }
    }

    /**
     * Replaces every column with this one.
     */
    public void setPicker(WheelPicker picker) {
        setColumnCount(0);
        addPicker(picker);
    }

    public WheelPicker getPicker(int index) {
        return index >= 0 && index < pickers.size() ? pickers.get(index) : null;
    }

    /**
     * Removes the column at index; an index past the last column is ignored.
     */
    public void removePicker(int index) {
        if (index < 0 || index >= pickers.size()) {
            return;
        }
        WheelPicker picker = pickers.remove(index);
        if (wheelLayout != null) {
            wheelLayout.removeView(picker);
        }
    }

    /**
     * Keeps the first count columns and drops the rest.
     */
    public void setColumnCount(int count) {
        while (pickers.size() > Math.max(count, 0)) {
            removePicker(pickers.size() - 1);
        }
    }

    public void setWheelCount(int count) {
        setColumnCount(count);
    }

    /**
     * Called when confirm is tapped; callers call super first, which closes the dialog.
     */
    protected void onConfirm(PickerDialog dialog) {
        dismiss();
    }

    @Override
    public void onConfirmClick(View v) {
        onConfirm(this);
    }

    private void attach(WheelPicker picker) {
        if (picker.getParent() instanceof ViewGroup) {
            ((ViewGroup) picker.getParent()).removeView(picker);
        }
        wheelLayout.addView(picker, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    }

    private TextView createButton(Context context, int id, String text, int color) {
        TextView button = new TextView(context);
        button.setId(id);
        button.setText(text);
        button.setTextColor(color);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        int padding = dp(context, 15);
        button.setPadding(padding, padding, padding, padding);
        return button;
    }

    private static int dp(Context context, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    @Override
    public View createContentView(ViewGroup parent) {
        Context context = getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);

        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.addView(createButton(context, R.id.btn_cancel, "取消", 0xFF8A8A8A));
        View space = new View(context);
        bar.addView(space, new LinearLayout.LayoutParams(0, 1, 1f));
        bar.addView(createButton(context, R.id.btn_confirm, "确定", 0xFFFF5A7E));
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        wheelLayout = new LinearLayout(context);
        wheelLayout.setOrientation(LinearLayout.HORIZONTAL);
        for (WheelPicker picker : pickers) {
            attach(picker);
        }
        root.addView(wheelLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
