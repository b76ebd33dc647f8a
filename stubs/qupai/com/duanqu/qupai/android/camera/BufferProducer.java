package com.duanqu.qupai.android.camera;

import com.duanqu.qupai.pool.ByteArraySource;

/**
 * Stands in for the Qupai SDK's camera frame buffer contract: the camera dequeues an empty
 * buffer, fills it and enqueues it, or cancels it unfilled.
 */
public interface BufferProducer {

    /**
     * Told when a buffer can be dequeued again.
     */
    interface BufferAvailableListener {
        void onBufferAvailable(BufferProducer producer);
    }

    void setOnBufferAvailableListener(BufferAvailableListener listener);

    /**
     * Frame size and ImageFormat of the buffers to come.
     */
    void setBuffersGeometry(int width, int height, int format);

    /**
     * Null when no buffer is free.
     */
    ByteArraySource dequeueBuffer();

    void cancelBuffer(ByteArraySource buffer);

    void enqueueBuffer(ByteArraySource buffer);
}
