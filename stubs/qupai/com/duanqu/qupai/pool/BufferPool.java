package com.duanqu.qupai.pool;

import java.util.ArrayDeque;

/**
 * Stands in for the Qupai SDK's buffer pool: hands out at most a fixed number of objects made by
 * an allocator, takes them back when their last reference is released and reuses them.
 */
public class BufferPool<T> implements Recycler<T> {

    /**
     * Told each time an object comes back, so a waiting producer can allocate again.
     */
    public interface BufferPoolListener {
        void onBufferAvailable(BufferPool<?> pool);
    }

    private final ObjectAllocator<T> _Allocator;
    private final BufferPoolListener _Listener;
    private final int _Capacity;
    private final ArrayDeque<T> _Free = new ArrayDeque<T>();
    private int _Created;

    public BufferPool(ObjectAllocator<T> allocator, BufferPoolListener listener, int capacity) {
        _Allocator = allocator;
        _Listener = listener;
        _Capacity = capacity;
    }

    /**
     * A free object made ready again, a new one while fewer than the capacity exist, or null
     * when all are in use.
     */
    public synchronized T allocate() {
        T obj = _Free.poll();
        if (obj == null) {
            if (_Created >= _Capacity) {
                return null;
            }
            _Created++;
        }
        return _Allocator.allocate(this, obj);
    }

    @Override
    public void recycle(T obj) {
        synchronized (this) {
            _Free.add(obj);
        }
        if (_Listener != null) {
            _Listener.onBufferAvailable(this);
        }
    }
}
