/*
 * A ViewAnimator that acts as a Checkable by showing child 0 when unchecked and child 1 when
 * checked. The in/out animation setters only record animations in private fields.
 * setCheckedWithAnimation installs them on the parent just before switching children, or clears
 * them for an instant switch. The checked flag is kept across state save and restore through
 * SavedState.
 */
package me.jaldavan.widget.check;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.AnimRes;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Checkable;
import android.widget.ViewAnimator;

import me.jaldavan.util.helper.ErrorLogger;

public class CheckLayoutWrap extends ViewAnimator implements Checkable {
    private Animation showAnimation;
    private Animation hideAnimation;
    private boolean checked;

    public CheckLayoutWrap(Context context, AttributeSet attrs) {
        super(context, attrs);
        enableFirstViewAnimation();
    }

    public void enableFirstViewAnimation() {
        super.setAnimateFirstView(true);
    }

    public void setCheckedWithAnimation(boolean checked, boolean animate) {
        // Returns early only when both the flag and the displayed child already match, so a child
        // index that differs from the flag is resynced even if the flag is unchanged.
        if (this.checked == checked && getDisplayedChild() == (checked ? 1 : 0)) {
            return;
        }
        this.checked = checked;
        Animation anim = null;
        if (animate) {
            // Calls super because this class's own setInAnimation override only stores the field
            // and would not reach the parent.
            super.setInAnimation(showAnimation);
            anim = hideAnimation;
        } else {
            // Both parent animations are null in this branch (anim stays null), so the child
            // switch is immediate.
            super.setInAnimation(null);
        }
        super.setOutAnimation(anim);
        setDisplayedChild(checked ? 1 : 0);
    }

    /**
     * Hide fades from alpha 1 to 0 over 150 ms and show fades from 0 to 1 over 250 ms. Until this
     * or the setters run, both fields are null and an animated switch plays no animation.
     */
    public void createAnimations() {
        hideAnimation = new AlphaAnimation(1, 0);
        hideAnimation.setDuration(150);

        showAnimation = new AlphaAnimation(0, 1);
        showAnimation.setDuration(250);
    }

    @Override
    public View getCurrentView() {
        return super.getCurrentView();
    }

    @Override
    public Animation getInAnimation() {
        return super.getInAnimation();
    }

    @Override
    public Animation getOutAnimation() {
        return super.getOutAnimation();
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Only logs a message; inflation continues with fewer than two children.
        if (getChildCount() < 2) {
            ErrorLogger.reportMessage("里面至少有两个子View才能完成状态切换");
        }
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The cast assumes the state was produced by onSaveInstanceState below.
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        // Goes through setChecked, so the restored switch animates if the view is visible at that
        // moment.
        setChecked(ss.checked);
        requestLayout();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.checked = isChecked();
        return ss;
    }

    @Override
    public void setChecked(boolean checked) {
        // Animates only when the view is VISIBLE; INVISIBLE or GONE switches instantly.
        setCheckedWithAnimation(checked,getVisibility() == VISIBLE);
    }

    @Override
    public void setInAnimation(Context context, @AnimRes int resourceID) {
        setInAnimation(AnimationUtils.loadAnimation(context, resourceID));
    }

    @Override
    public void setInAnimation(Animation inAnimation) {
        // Only recorded here; it takes effect on the next animated setCheckedWithAnimation.
        showAnimation = inAnimation;
    }

    @Override
    public void setOutAnimation(Context context, @AnimRes int resourceID) {
        setOutAnimation(AnimationUtils.loadAnimation(context, resourceID));
    }

    @Override
    public void setOutAnimation(Animation outAnimation) {
        hideAnimation = outAnimation;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    private static class SavedState extends BaseSavedState {
        boolean checked;

        private SavedState(Parcel in) {
            super(in);
            // Reads the boxed Boolean that writeToParcel writes with writeValue after the super
            // state; the read order must match that write order.
            checked = (Boolean) in.readValue(getClass().getClassLoader());
        }

        SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeValue(checked);
        }

        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
