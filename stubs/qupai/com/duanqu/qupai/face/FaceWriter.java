package com.duanqu.qupai.face;

import android.graphics.Matrix;
import android.hardware.Camera;

/**
 * Stands in for the Qupai SDK's face tracker input, which the native renderer uses to place
 * face stickers.
 */
public interface FaceWriter {

    /**
     * Maps camera faces through the given matrix into face records.
     */
    FaceData[] transform(Matrix matrix, Camera.Face[] faces);

    void write(FaceData[] faces);
}
