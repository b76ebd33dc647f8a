package com.duanqu.qupai.android.media.render.egl;

import android.view.Surface;

/**
 * Stands in for the Qupai SDK's EGL window surface, on which the native renderer draws frames
 * for an encoder's input surface. There is no renderer here: it keeps the surface, the callback
 * and the render flags, and never draws, so the callback is never called.
 */
public class EglSurface {

    /**
     * Called on the render thread when rendering starts and after each frame.
     */
    public interface SurfaceCallback {
        void onSurfaceRendered();

        void onSurfaceStartRendering();
    }

    private final Surface _Surface;
    private final int _Width;
    private final int _Height;
    private SurfaceCallback _Callback;
    private int _Flag;

    public EglSurface(Surface surface, int width, int height) {
        _Surface = surface;
        _Width = width;
        _Height = height;
    }

    public synchronized void setCallback(SurfaceCallback callback) {
        _Callback = callback;
    }

    public synchronized void addFlag(int flag) {
        _Flag |= flag;
    }

    public synchronized void removeFlag(int flag) {
        _Flag &= ~flag;
    }

    public synchronized int getFlag() {
        return _Flag;
    }
}
