package me.jaldavan.ui.view.setting;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

/**
 * Settings row with an on/off switch. A tap on the row or the switch flips it and reports
 * (item, checked, true); {@link #setChecked(boolean, boolean)} with notify reports a change made
 * in code as (item, checked, false). Setting the current value again reports nothing.
 */
public class SettingToggleItem extends SettingBaseItem {

    public interface OnToggleChangedListener {
        void onToggleChanged(SettingToggleItem item, boolean isChecked, boolean isUserClick);
    }

    private final Switch toggle;
    private OnToggleChangedListener listener;

    public SettingToggleItem(Context context) {
        this(context, null);
    }

    public SettingToggleItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        toggle = new Switch(context);
        toggle.setClickable(false);
        toggle.setFocusable(false);
        addView(toggle, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        setOnClickListener(v -> change(!toggle.isChecked(), true, true));
    }

    private void change(boolean checked, boolean notify, boolean isUserClick) {
        if (toggle.isChecked() == checked) {
            return;
        }
        toggle.setChecked(checked);
        if (notify && listener != null) {
            listener.onToggleChanged(this, checked, isUserClick);
        }
    }

    public boolean isChecked() {
        return toggle.isChecked();
    }

    /**
     * @param notify whether the listener hears of the change
     */
    public void setChecked(boolean checked, boolean notify) {
        change(checked, notify, false);
    }

    public void setOnToggleChanged(OnToggleChangedListener listener) {
        this.listener = listener;
    }
}
