/*
 * Takes back an object whose use has ended so it can be reused.
 */
package com.duanqu.qupai.pool;

public interface Recycler<T>{

    void recycle(final T obj);

}
