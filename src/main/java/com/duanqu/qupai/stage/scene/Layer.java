/*
 * Named render target size; the no-arg constructor names each instance in hex from its identity
 * hash.
 */
package com.duanqu.qupai.stage.scene;

public class Layer {
    public String name;
    public int width;
    public int height;

    public Layer() {
        this.name = Long.toHexString(System.identityHashCode(this));
    }

    public Layer(String name) {
        this.name = name;
    }
}
