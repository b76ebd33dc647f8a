/*
 * Hosts a list of overlays inside a frameless, full-screen DialogFragment shown over an activity.
 * The activity forwards onResume and onPause, which show or dismiss the fragment whenever overlays
 * exist. The fragment's view creation, start, stop and view destruction are relayed to every
 * overlay in list order. Overlays start only while the manager is resumed, and one added later is
 * caught up to the current state at once. Whenever the dialog window gains focus, fullscreen
 * immersive system UI flags are set on the fragment's view.
 */
package com.duanqu.qupai.widget.overlay;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.duanqu.qupai.common.FontInflater;
import com.duanqu.qupai.res.AppResources;
import com.duanqu.qupai.widget.FrameLayout;

import java.util.ArrayList;

public class OverlayManager {

    private final Activity _Activity;
    private OverlayFragment _Fragment;
    private int _SystemUiVisibility;

    private boolean _Resumed = false;

    private final ArrayList<Overlay> _OverlayList = new ArrayList<Overlay>();
    /**
     * Set only when overlays actually received onStart, so onFragmentStop sends onStop once and
     * never without a matching start.
     */
    private boolean _OverlayStarted = false;
    /**
     * Root frame of the fragment, non-null between its view creation and destruction; addOverlay
     * checks it to decide whether to create views at once.
     */
    private FrameLayout _View;

    public OverlayManager(Activity activity) {
        this(activity, null);
    }

    public OverlayManager(Fragment fragment) {
        // The activity is taken from the fragment, so the fragment must already be attached.
        this(fragment.getActivity(), fragment);
    }

    private OverlayManager(Activity activity, Fragment fragment) {
        _Activity = activity;
        _Fragment = new OverlayFragment();
        _Fragment.setStyle(DialogFragment.STYLE_NO_FRAME | DialogFragment.STYLE_NO_TITLE,
                AppResources.StyleRes.Theme_Dialog_Overlay_Fullscreen);
        _Fragment.setOverlayManager(this);
        _SystemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
    }

    private void onFragmentCreateView(FrameLayout root) {
        _View = root;
        for (Overlay overlay: _OverlayList) {
            overlay.onCreateView(this, _View);
        }
    }

    private void onFragmentDestroyView() {
        for (Overlay overlay : _OverlayList) {
            overlay.onDestroyView(this, _View);
        }
        _View = null;
    }

    private void onFragmentStart() {
        // A fragment start while the manager is paused leaves overlays unstarted.
        if (!_Resumed) return;
        _OverlayStarted = true;
        for (Overlay overlay : _OverlayList) {
            overlay.onStart(this);
        }
    }

    private void onFragmentStop() {
        if (!_OverlayStarted) return;
        for (Overlay overlay : _OverlayList) {
            overlay.onStop(this);
        }
        _OverlayStarted = false;
    }

    private void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            _Fragment.getView().setSystemUiVisibility(_SystemUiVisibility);
        }
    }

    public void onClick(){
        // Iterates over a copy, so an overlay's onClick may add overlays without disturbing the
        // loop.
        Overlay[] overlays = _OverlayList.toArray(new Overlay[0]);
        for (Overlay overlay : overlays){
            overlay.onClick();
        }
    }

    public void addOverlay(Overlay overlay) {
        // The fragment is shown only for the first overlay and only while resumed; otherwise
        // onResume shows it later.
        if (_OverlayList.isEmpty() && _Resumed) {
            FragmentManager manager = _Activity.getFragmentManager();
            _Fragment.show(manager, null);
        }
        _OverlayList.add(overlay);

        // With the fragment's view already built, the new overlay gets onCreateView now, and
        // onStart too if the others are started.
        if (_View != null) {
            overlay.onCreateView(this, _View);
            if (_OverlayStarted) {
                overlay.onStart(this);
            }
        }
    }

    public Activity getActivity() {
        return _Activity;
    }

    public FrameLayout getView() {
        return _View;
    }

    public void onPause() {
        if (!_OverlayList.isEmpty()) {
            // Dismissing the fragment leads to its onStop and onDestroyView, which stop the
            // overlays and remove their views.
            _Fragment.dismiss();
        }
        _Resumed = false;
    }

    public void onResume() {
        if (!_OverlayList.isEmpty()) {
            FragmentManager manager = _Activity.getFragmentManager();
            _Fragment.show(manager, null);
        }
        _Resumed = true;
    }

    public void setTheme(int theme) {
        // The style is read when the fragment next creates its dialog, so a new theme applies from
        // the next show.
        _Fragment.setStyle(DialogFragment.STYLE_NO_FRAME | DialogFragment.STYLE_NO_TITLE, theme);
    }

    public static class OverlayFragment extends DialogFragment {

        private OverlayManager _OverlayManager;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = new Dialog(getActivity(), getTheme()) {
                @Override
                public void onWindowFocusChanged(boolean hasFocus) {
                    super.onWindowFocusChanged(hasFocus);
                    // Lets the manager reapply the system UI flags whenever the dialog regains
                    // focus.
                    _OverlayManager.onWindowFocusChanged(hasFocus);
                }
            };
            return dialog;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            FrameLayout root = (FrameLayout)FontInflater.applyFontByInflate(getActivity(), AppResources.LayoutRes2.qupai_common_overlay_manager_fragment, container, false);
            _OverlayManager.onFragmentCreateView(root);
            // Returning false leaves every key event to the dialog's default handling.
            getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return false; // not consumed
                }
            });
            return root;
        }

        @Override
        public void onDestroyView() {
            // Overlays remove their views before the fragment releases its own.
            _OverlayManager.onFragmentDestroyView();
            super.onDestroyView();
        }

        @Override
        public void onStart() {
            // Overlays start before super.onStart(), and in onStop they stop only after
            // super.onStop().
            _OverlayManager.onFragmentStart();
            super.onStart();
        }

        @Override
        public void onStop() {
            super.onStop();
            _OverlayManager.onFragmentStop();
        }

        public void setOverlayManager(OverlayManager manager) {
            _OverlayManager = manager;
        }

    }

}
