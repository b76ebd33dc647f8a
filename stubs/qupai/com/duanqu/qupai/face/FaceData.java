package com.duanqu.qupai.face;

/**
 * Stands in for the Qupai SDK's face record that the native face tracker takes: one detected
 * face in the renderer's coordinates.
 */
public class FaceData {
}
