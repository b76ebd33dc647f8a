/*
 * Allocator for a pool of PooledByteBuffer objects of one fixed size and kind (direct or heap). A
 * null argument makes a new buffer tied to the given recycler. A pooled buffer passed in is reset
 * and handed back.
 */
package com.duanqu.qupai.pool;

public class ByteBufferAllocator implements ObjectAllocator<PooledByteBuffer>{

    private final int _Size;
    private final boolean _Direct;

    public ByteBufferAllocator(int size, boolean direct) {
        super();
        _Size=size;
        _Direct=direct;
    }

    @Override
    public PooledByteBuffer allocate(Recycler<PooledByteBuffer> recycler,PooledByteBuffer obj) {
        // The recycler is used only for new buffers; a reused one keeps the recycler it was
        // created with.
        if (obj == null) {
            return new PooledByteBuffer(recycler, _Size, _Direct);
        }

        obj.reset();

        return obj;
    }

    /**
     * Nothing to free; discarded buffers are left to the garbage collector.
     */
    @Override
    public void release(PooledByteBuffer obj) {

    }

    public int getSize() {
        return _Size;
    }

}
