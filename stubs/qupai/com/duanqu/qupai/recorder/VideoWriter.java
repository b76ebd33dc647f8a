package com.duanqu.qupai.recorder;

import com.duanqu.qupai.pool.PooledByteBuffer;

/**
 * Stands in for the Qupai SDK's native video writer, which encodes camera preview frames. There
 * is no native encoder here: each frame is dropped and its buffer released back to its pool, as
 * the writer owns every frame it is given.
 */
public class VideoWriter {

    private long _LastTimestamp;

    /**
     * Takes ownership of the buffer; timestamp in microseconds from the recording start.
     */
    public void write(PooledByteBuffer buffer, long timestamp) {
        _LastTimestamp = timestamp;
        buffer.release();
    }
}
