/*
 * Wraps one process-wide InputMethodManager to show and hide the soft keyboard, wire up the GO
 * editor action and clear the manager's view references. ensureManager looks up the manager once
 * through the application context, and every public method calls it first. fixLeak then uses
 * reflection on private fields of that cached manager.
 */
package me.jaldavan.util.helper;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;

public class KeyboardUtils {

    /**
     * Static and set only once; contexts passed to ensureManager after that are not used for a
     * lookup.
     */
    private static InputMethodManager inputMethodManager;

    /**
     * 修复InputMethodManager导致的内存泄漏
     */
    public static void fixLeak(Context context) {
        if (context == null) {
            return;
        }
        ensureManager(context);
        if (inputMethodManager == null) {
            return;
        }

        // Each name is looked up by reflection. A name that is missing or inaccessible throws, the
        // error is printed, and the loop moves on to the next name.
        String[] fieldNames = new String[]{"mCurRootView", "mServedView", "mNextServedView"};
        Field field;
        Object fieldValue;
        for (String fieldName : fieldNames) {
            try {
                field = inputMethodManager.getClass().getDeclaredField(fieldName);
                if (!field.isAccessible()) {
                    field.setAccessible(true);
                }
                fieldValue = field.get(inputMethodManager);
                if (fieldValue != null && fieldValue instanceof View) {
                    View servedView = (View) fieldValue;
                    // Clears only views created with the given context. The first field that holds
                    // a view from another context ends the loop and leaves the later fields
                    // untouched.
                    if (servedView.getContext() == context) {
                        field.set(inputMethodManager, null);
                    } else {
                        break;
                    }
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }

    /**
     * 显示键盘
     */
    public static void showKeyboard(Context context, View editText) {
        ensureManager(context);
        inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * GO 指令
     */
    public static void setGoAction(Context context, EditText editText, Runnable runnable) {
        if (editText == null) {
            ErrorLogger.reportBadArgument("editText 为空");
            return;
        }
        ensureManager(context);
        // The listener holds the context, the view and the runnable for as long as the EditText
        // keeps it.
        editText.setOnEditorActionListener((v, actionId
                , event) -> handleEditorAction(context, editText, runnable, v, actionId, event));
    }

    private static boolean handleEditorAction(Context context, EditText editText, Runnable runnable, TextView v, int actionId, KeyEvent event) {
        // GO hides the keyboard before the runnable runs and consumes the action. Any other action
        // returns false, so the default handling goes on.
        if (actionId == EditorInfo.IME_ACTION_GO) {
            hideKeyboard(context, editText);
            runnable.run();
            return true;
        }
        return false;
    }

    /**
     * 隐藏键盘
     */
    public static void hideKeyboard(Context context, View editText) {
        ensureManager(context);
        // HIDE_NOT_ALWAYS does not hide a keyboard that was shown with SHOW_FORCED.
        inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken()
                , InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private static synchronized void ensureManager(Context context) {
        // An activity is swapped for its application context, so the cached manager is never
        // looked up through the activity itself.
        if (context instanceof Activity) {
            context = context.getApplicationContext();
        }
        if (inputMethodManager == null) {
            inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        }
    }
}
