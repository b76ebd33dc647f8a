/*
 * Dagger module that gives each activity scope a Tracker2 built by the session client for that
 * activity.
 */
package com.duanqu.qupai.tracking;

import android.app.Activity;

import com.duanqu.qupai.dagger.PerActivity;
import com.duanqu.qupai.engine.session.SessionClient;

import dagger.Module;
import dagger.Provides;

@Module
public class TrackerModule {

    @Provides @PerActivity public Tracker2 provide(SessionClient sessionClient, Activity activity) {
        return sessionClient.createTracker(activity);
    }
}
