package com.duanqu.qupai.android.camera;

import android.hardware.Camera;

/**
 * Stands in for the Qupai SDK's camera face-detection sink: receives the faces the camera
 * found in a preview frame.
 */
public interface FaceSink {

    void write(Camera.Face[] faces);
}
