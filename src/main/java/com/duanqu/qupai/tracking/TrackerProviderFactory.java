/*
 * Dagger factory that builds a Tracker2 by resolving the session client and activity providers and
 * passing them to TrackerModule.provide.
 */
package com.duanqu.qupai.tracking;

import android.app.Activity;

import com.duanqu.qupai.engine.session.SessionClient;

import dagger.internal.Factory;
import javax.inject.Provider;

public final class TrackerProviderFactory implements Factory<Tracker2> {
  private final TrackerModule module;
  private final Provider<SessionClient> clientProvider;
  private final Provider<Activity> activityProvider;

  public TrackerProviderFactory(TrackerModule module, Provider<SessionClient> clientProvider, Provider<Activity> activityProvider) {
    this.module = module;
    this.clientProvider = clientProvider;
    this.activityProvider = activityProvider;
  }

  @Override
  public Tracker2 get() {
    // Both providers are resolved on every get, and a null tracker is rejected with
    // NullPointerException.
    Tracker2 provided = module.provide(clientProvider.get(), activityProvider.get());
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  /**
   * Static creation entry that only wraps the three arguments in a new factory.
   */
  public static Factory<Tracker2> create(TrackerModule module, Provider<SessionClient> clientProvider, Provider<Activity> activityProvider) {
    return new TrackerProviderFactory(module, clientProvider, activityProvider);
  }
}
