/*
 * Dagger factory for the SoundFactoryClient binding. Each get() obtains an
 * AndroidSoundFactoryClient from its provider and passes it to provideSoundProjectFactoryClient.
 * It rejects a null result with a NullPointerException.
 */
package com.duanqu.qupai.projectclient;

import com.duanqu.qupai.orch.SoundFactory.SoundFactoryClient;
import com.duanqu.qupai.orch.android.AndroidSoundFactoryClient;

import dagger.internal.Factory;
import javax.inject.Provider;

public final class SoundProjectFactoryClientFactory implements Factory<SoundFactoryClient> {
  private final ProjectClientModule module;
  private final Provider<AndroidSoundFactoryClient> implProvider;
  
  public SoundProjectFactoryClientFactory(ProjectClientModule module,
      Provider<AndroidSoundFactoryClient> implProvider) {  
    this.module = module;
    this.implProvider = implProvider;
  }

  public static Factory<SoundFactoryClient> create(ProjectClientModule module,
      Provider<AndroidSoundFactoryClient> implProvider) {  
    return new SoundProjectFactoryClientFactory(module, implProvider);
  }

  @Override 
  public SoundFactoryClient get() {  
    // This module method returns its argument unchanged, so the result is whatever the provider
    // supplied.
    SoundFactoryClient provided = module.provideSoundProjectFactoryClient(
        implProvider.get());
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }
}
