/*
 * Dagger module that supplies the ProjectClient and the SoundFactoryClient, both scoped per
 * fragment. The client is built from the connection, repository, factory clients and JSON mapper,
 * then configured from SessionInfo. The sound client binding hands out the Android implementation
 * for the interface.
 */
package com.duanqu.qupai.projectclient;

import com.duanqu.qupai.asset.AssetRepository;
import com.duanqu.qupai.dagger.PerFragment;
import com.duanqu.qupai.engine.session.SessionInfo;
import com.duanqu.qupai.json.base.JsonMapperBase;
import com.duanqu.qupai.model2.ProjectConnection;
import com.duanqu.qupai.orch.SoundFactory;
import com.duanqu.qupai.orch.android.AndroidSoundFactoryClient;
import com.duanqu.qupai.stage.SceneFactory;

import dagger.Module;
import dagger.Provides;

@Module
public class ProjectClientModule {

    @Provides
    @PerFragment
    ProjectClient provideProjectClient(ProjectConnection conn,
                                       AssetRepository repo,
                                       SceneFactory.SceneFactoryClient sceneFactoryClient,
                                       SoundFactory.SoundFactoryClient soundFactoryClient,
                                       SessionInfo sessionInfo,
                                       JsonMapperBase json) {
        // The constructor registers with the connection and loads the project before the session
        // values below are applied. They take effect when newSceneOptions and newSoundOptions run
        // later.
        ProjectClient ret = new ProjectClient(conn, repo, sceneFactoryClient, soundFactoryClient, json);
        ret.setDurationLimit(sessionInfo.getOutputDurationLimit());
        ret.setVideoFramerate(sessionInfo.getOutputVideoFramerate());
        ret.setVideoSize(sessionInfo.getVideoWidth(), sessionInfo.getVideoHeight());
        return ret;
    }

    /**
     * Binds the SoundFactoryClient interface to the Android implementation injected as the
     * parameter.
     */
    @Provides
    @PerFragment
    SoundFactory.SoundFactoryClient provideSoundProjectFactoryClient(
            final AndroidSoundFactoryClient impl) {
        return impl;
    }
}
