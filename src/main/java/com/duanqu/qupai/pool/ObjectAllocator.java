/*
 * Creates or reuses pooled objects and frees those leaving the pool.
 */
package com.duanqu.qupai.pool;

public interface ObjectAllocator<T> {

    T allocate(Recycler<T> recycler, T obj);

    void release(T obj);

}
