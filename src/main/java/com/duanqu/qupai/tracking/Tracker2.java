/*
 * A base tracker whose hooks for clicks, touches, visibility, lifecycle and check changes do
 * nothing until a subclass overrides them. Trackers can be chained through a parent: sendEvent and
 * onCreate travel up to it, and sendEvent also reports each event through EventReporter.
 */
package com.duanqu.qupai.tracking;

import android.app.Fragment;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;

import java.util.HashMap;
import java.util.Map;

public class Tracker2 implements CompoundButton.OnCheckedChangeListener {
    private final Tracker2       parent;

    public Tracker2() {
        this(null);
    }

    public Tracker2(Tracker2 parent) {
        this.parent = parent;
    }

    /**
     * change visibility, ignore if no change.
     */
    public void setVisibility(View v, int visibility) {
        // Only a real change sets the visibility and fires onVisibilityChange with the old and new
        // values.
        final int prior = v.getVisibility();
        if (prior == visibility)
            return;
        v.setVisibility(visibility);
        onVisibilityChange(v, prior, visibility);
    }

    /**
     * Final shortcut that passes a null value to the overridable two-argument form.
     */
    public final void track(int trackingId) {
        track(trackingId, null);
    }

    public void track(int trackingId, Object value) {
    }

    public void onTouch() {

    }

    public void onPause() {

    }

    public void onResume() {

    }

    public void onDestroy() {

    }

    public void onDoubleTap(View v) {

    }

    public final void onClick(View v) {
        onClick(v, null);
    }

    public void onClick(View v, Object parent) {

    }

    public void onVisibilityChange(View v, int prior, int after) {
    }

    public void onActivatedChange(View v) {
    }

    @Override
    public void onCheckedChanged(CompoundButton v, boolean checked) {
    }

    public void sendEvent(String event, Context context) {
        Log.e("event",event);
        // Forwards to the parent before reporting here, so every tracker in the chain reports the
        // event; with one parent it is recorded twice.
        if (null != parent)
            parent.sendEvent(event,context);
        EventReporter.onEvent(event,context);
    }


    public void sendEvent(String event, Object value, Context context) {
        Log.e("event",event+value);
        if (null != parent)
            parent.sendEvent(event, value,context);
        // The value is stored under the "duration" key without conversion.
        Map params = new HashMap<String, String>();
        params.put("duration",value);
        EventReporter.onEvent(event,params,context);
    }


    public void onCreate(Fragment fragment) {
        if (null == parent)
            return;
        parent.onCreate(fragment);
    }

}
