/*
 * EditText that forwards every text change to registered watchers, passing itself along with the
 * change details. The listener list is created on the first registration. Watchers are called in
 * the order they were added, and the same watcher added twice is called twice.
 */
package me.jaldavan.widget.font;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

public class EmoticonEditText extends EditText {

    private List<EmoticonTextWatcher> listeners;

    public EmoticonEditText(Context context) {
        this(context, null);
    }

    public EmoticonEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmoticonEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void addEmoticonTextWatcher(EmoticonTextWatcher watcher) {
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        listeners.add(watcher);
    }

    @Override
    protected final void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        if (listeners == null) {
            return;
        }
        for (EmoticonTextWatcher emoticonTextWatcher : listeners) {
            emoticonTextWatcher.onTextChanged2(this, text, start, lengthBefore, lengthAfter);
        }
    }

    public interface EmoticonTextWatcher {
        /**
         * @param edit this EditText
         * @param text The current text
         * @param start The start cursor position
         * @param lengthBefore Length before
         * @param lengthAfter length after
         */
        void onTextChanged2(EditText edit, CharSequence text, int start, int lengthBefore,
                            int lengthAfter);
    }
}
