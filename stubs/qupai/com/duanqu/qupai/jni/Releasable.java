package com.duanqu.qupai.jni;

/**
 * Stands in for the Qupai SDK's JNI contract for objects native code may hold and hand back:
 * each holder releases what it took.
 */
public interface Releasable {

    void release();
}
