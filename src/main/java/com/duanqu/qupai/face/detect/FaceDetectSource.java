/*
 * Maps camera face detections into preview-crop pixel coordinates and passes them to a FaceWriter,
 * logging each face's fields first.
 */
package com.duanqu.qupai.face.detect;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.hardware.Camera;
import android.util.Log;

import com.duanqu.qupai.android.camera.FaceSink;
import com.duanqu.qupai.face.FaceData;
import com.duanqu.qupai.face.FaceWriter;

public class FaceDetectSource implements FaceSink {
    public static final String TAG = "FaceDetectSource";

    private Matrix _DisplayMatrix = new Matrix();

    private FaceWriter _Writer;

    public FaceDetectSource(int width, int height, RectF previewCrop) {
        // Camera.Face coordinates span -1000..1000 on each axis, so scaling by size/2000 and then
        // shifting by half the size maps them to 0..width and 0..height. With width 640, x -1000
        // becomes 0 and x 0 becomes 320, and a crop left of 80 moves it to 240.
        _DisplayMatrix.postScale(
               (float)width/2000.f,(float)height/2000.f
        );
        _DisplayMatrix.postTranslate(width/2.f, height/2.f);
        // Both crop offsets are subtracted so coordinates become relative to the crop origin.
        _DisplayMatrix.postTranslate(-1 * previewCrop.left, -1 * previewCrop.top);
    }

    public void setFaceWriter(FaceWriter writer) {
        _Writer = writer;
    }

    @Override
    public void write(Camera.Face[] faces) {

        for (Camera.Face face : faces) {

            Log.d(TAG, "id: "+face.id);

            Log.d(TAG, "leftEye pos: "+face.leftEye);
            Log.d(TAG, "rightEye pos: "+face.rightEye);
            Log.d(TAG, "mouth pos: "+face.mouth);

            Log.d(TAG, "score: "+face.score);
        }

        // Without a writer, faces are only logged.
        if(_Writer != null) {
            final FaceData[] data = _Writer.transform(_DisplayMatrix, faces);
            _Writer.write(data);
        }

    }
}
