package com.duanqu.qupai.stage;

import com.duanqu.qupai.model2.Project;
import com.duanqu.qupai.stage.scene.Scene;
import com.duanqu.qupai.stage.watermark.ShaderMV;

import java.util.concurrent.TimeUnit;

/**
 * Stands in for the Qupai SDK's scene builder, which turns a project into the scene graph the
 * native renderer draws. Here the scene only carries the output size, frame rate and length.
 */
public class SceneFactory {

    /**
     * What the platform side of the renderer offers the factory.
     */
    public interface SceneFactoryClient {
        /**
         * The MV template at the given content URI, or null.
         */
        ShaderMV readShaderMV(String uri);
    }

    /**
     * durationLimit in seconds, frameRate in frames per second, size in pixels.
     */
    public static class SceneOptions {
        public double durationLimit;
        public int frameRate;
        public int width;
        public int height;
    }

    private final SceneFactoryClient _Client;

    public SceneFactory(SceneFactoryClient client) {
        _Client = client;
    }

    public SceneFactoryClient getClient() {
        return _Client;
    }

    /**
     * Duration in microseconds, one time step per frame.
     */
    public Scene getScene(Project project, SceneOptions options) {
        Scene scene = new Scene();
        scene.width = options.width;
        scene.height = options.height;
        scene.timeScale = (int) TimeUnit.SECONDS.toMicros(1);
        scene.timeStep = options.frameRate > 0 ? scene.timeScale / options.frameRate : 0;
        scene.duration = (long) (options.durationLimit * scene.timeScale);
        return scene;
    }
}
