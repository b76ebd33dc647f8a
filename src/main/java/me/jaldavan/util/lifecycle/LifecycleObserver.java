/*
 * Callbacks an observer receives from LifecycleHelper: attach and detach bracket the relayed
 * lifecycle events of one activity.
 */
package me.jaldavan.util.lifecycle;

import android.app.Activity;

public interface LifecycleObserver<T extends Activity> {

     void detach();

     void attach(T activity);

     void onResume();

     void onRecordStart();

     void onPause();

     void onStop();

     void onDestroy();
}
