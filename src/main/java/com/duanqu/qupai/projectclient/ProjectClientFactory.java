/*
 * Dagger factory that builds a ProjectClient through ProjectClientModule. It holds the module and
 * one Provider for each dependency. Every get() pulls a value from each provider and passes them
 * to provideProjectClient, so scoping is left to the providers and the module. A null result from
 * the module is turned into a NullPointerException instead of being returned. create is a static
 * shortcut for the constructor.
 */
package com.duanqu.qupai.projectclient;

import com.duanqu.qupai.asset.AssetRepository;
import com.duanqu.qupai.engine.session.SessionInfo;
import com.duanqu.qupai.json.base.JsonMapperBase;
import com.duanqu.qupai.model2.ProjectConnection;
import com.duanqu.qupai.orch.SoundFactory.SoundFactoryClient;
import com.duanqu.qupai.stage.SceneFactory.SceneFactoryClient;

import dagger.internal.Factory;
import javax.inject.Provider;

public final class ProjectClientFactory implements Factory<ProjectClient> {
    private final ProjectClientModule module;
    private final Provider<ProjectConnection> connProvider;

    private final Provider<AssetRepository> repoProvider;

    private final Provider<SceneFactoryClient> scene_clientProvider;

    private final Provider<SoundFactoryClient> sound_clientProvider;

    /**
     * SessionInfo is not given to ProjectClient; the module reads duration limit, frame rate and
     * size from it.
     */
    private final Provider<SessionInfo> infoProvider;

    private final Provider<JsonMapperBase> jsonProvider;

    public ProjectClientFactory(ProjectClientModule module,
            Provider<ProjectConnection> connProvider,
            Provider<AssetRepository> repoProvider,
            Provider<SceneFactoryClient> scene_clientProvider,
            Provider<SoundFactoryClient> sound_clientProvider,
            Provider<SessionInfo> infoProvider,
            Provider<JsonMapperBase> jsonProvider) {
        this.module = module;
        this.connProvider = connProvider;
        this.repoProvider = repoProvider;
        this.scene_clientProvider = scene_clientProvider;
        this.sound_clientProvider = sound_clientProvider;
        this.infoProvider = infoProvider;
        this.jsonProvider = jsonProvider;
    }

    public static Factory<ProjectClient> create(ProjectClientModule module,
            Provider<ProjectConnection> connProvider,
            Provider<AssetRepository> repoProvider,
            Provider<SceneFactoryClient> scene_clientProvider,
            Provider<SoundFactoryClient> sound_clientProvider,
            Provider<SessionInfo> infoProvider,
            Provider<JsonMapperBase> jsonProvider) {
        return new ProjectClientFactory(module, connProvider, repoProvider,
                scene_clientProvider, sound_clientProvider, infoProvider,
                jsonProvider);
    }

    @Override public ProjectClient get() {
        // Each provider is asked for a value every time get() runs, in the order of the parameter
        // list.
        ProjectClient provided = module.provideProjectClient(connProvider.get(),
            repoProvider.get(),
            scene_clientProvider.get(),
            sound_clientProvider.get(),
            infoProvider.get(),
            jsonProvider.get());
        // A @Provides method not marked @Nullable must not return null, so a null result fails
        // here at the point of injection.
        if (provided == null) {
          throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
        }
        return provided;
    }
}
