/*
 * Anything that can be turned into a URL string for a texture.
 */
package com.duanqu.qupai.stage.scene;

public abstract class Resource {
    public abstract String getURL();
}
