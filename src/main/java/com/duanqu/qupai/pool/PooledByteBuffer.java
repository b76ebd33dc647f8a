/*
 * Reference-counted ByteBuffer that returns itself to its recycler when the last reference goes.
 * The buffer is created direct or on the heap with a fixed capacity, in native byte order. It
 * starts with position and limit 0, so it reads as empty until a caller sets the limit.
 */
package com.duanqu.qupai.pool;

import com.duanqu.qupai.jni.Releasable;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PooledByteBuffer extends RecyclableRef<PooledByteBuffer> implements ByteArraySource, Releasable{

    private final ByteBuffer _Data;

    public PooledByteBuffer(
            Recycler<PooledByteBuffer> recycler,
            int size, boolean direct) {

        super(recycler);

        final ByteBuffer buffer;

        if (direct) {

            buffer=ByteBuffer.allocateDirect(size);

        } else {

            buffer=ByteBuffer.allocate(size);
        }
        ((Buffer) buffer).position(0);
        ((Buffer) buffer).limit(0);
        buffer.order(ByteOrder.nativeOrder());
        _Data=buffer;
    }



    @Override
    public byte[] getByteArray() {
        // ByteBuffer.array throws UnsupportedOperationException when there is no accessible array,
        // which is normally the case for a direct buffer.
        return _Data.array();
    }

    public ByteBuffer getData() {
        return _Data;
    }

    @Override
    protected void onLastRef() {

        // The buffer is handed back for reuse instead of being freed.
        _Recycler.recycle(this);
    }
}
