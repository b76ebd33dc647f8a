package com.duanqu.qupai.android.app;

import android.app.Fragment;
import android.content.Intent;

/**
 * Stands in for the Qupai SDK's fragment result helper: hands a dialog fragment's result to the
 * fragment that opened it.
 */
public final class FragmentResult {

    private FragmentResult() {
    }

    /**
     * The target fragment gets onActivityResult with its target request code. With no target
     * fragment the result goes nowhere.
     */
    public static void onResult(Fragment fragment, int resultCode, Intent data) {
        Fragment target = fragment.getTargetFragment();
        if (target != null) {
            target.onActivityResult(fragment.getTargetRequestCode(), resultCode, data);
        }
    }
}
