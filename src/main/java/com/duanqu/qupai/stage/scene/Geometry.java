/*
 * Marker type for the geometry a render pass may carry.
 */
package com.duanqu.qupai.stage.scene;

public interface Geometry {

}
