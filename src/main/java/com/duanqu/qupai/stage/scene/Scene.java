/*
 * Top of the scene graph: output size, timing values, pixel format (NV12 unless changed) and the
 * root actor; findActor returns null when there is no root.
 */
package com.duanqu.qupai.stage.scene;

public class Scene {

	public static final String FORMAT_RGBA = "rgba";
    public static final String FORMAT_NV12 = "nv12";

    public int width;
    public int height;
    public long duration;
    public int timeScale;
    public int timeStep;
    public Actor root;
    public String format = FORMAT_NV12;

    public Actor findActor(String name)
    {
        return root == null ? null : root.findActor(name);
    }


}
