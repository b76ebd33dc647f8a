/*
 * Creates overlays on demand and keeps one per integer id. addOverlay asks the onCreateOverlay
 * hook for a new overlay, stores it in a SparseArray and hands it to the OverlayManager;
 * findOverlay reads from the same array. Subclasses supply the overlays and reach the activity and
 * preferences through the protected getters.
 */
package com.duanqu.qupai.overlay;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.SparseArray;

import com.duanqu.qupai.widget.overlay.Overlay;
import com.duanqu.qupai.widget.overlay.OverlayManager;

public class OverlayController {

    private Activity activity;
    private OverlayManager    overlayManager;
    private SharedPreferences prefs;

    private final SparseArray<Overlay> overlayList = new SparseArray<Overlay>();
    private static final String PREF_SAVE_COMPLETION_TIP =
            "com.duanqu.qupai.tutorial.RecordTutorial.SAVE_COMPLETION_TIP";

    public OverlayController(Activity activity, OverlayManager overlayManager, SharedPreferences prefs) {
        this.activity = activity;
        this.overlayManager = overlayManager;
        this.prefs = prefs;
    }

    public void addOverlay(int id) {
        Overlay l = overlayList.get(id);
        // The check reads the stored value, so only a non-null overlay stops onCreateOverlay from
        // running again for that id.
        if (l != null)
            return;

        Overlay o = onCreateOverlay(id);
        overlayList.put(id, o);
        overlayManager.addOverlay(o);
    }

    public Overlay findOverlay(int id) {
        return overlayList.get(id);
    }

    protected Overlay onCreateOverlay(int id) {
        return null;
    }

    protected Activity getActivity() {
        return activity;
    }

    protected SharedPreferences getPrefs() {
        return prefs;
    }
}
