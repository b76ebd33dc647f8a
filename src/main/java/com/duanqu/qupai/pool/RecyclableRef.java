/*
 * Base for reference-counted objects that hold the recycler they return to when their count runs
 * out.
 */
package com.duanqu.qupai.pool;

import com.duanqu.qupai.refcount.RefCounted;

public abstract class RecyclableRef<T> extends RefCounted{

    protected final Recycler<T> _Recycler;

    public RecyclableRef(Recycler<T> recycler) {
        _Recycler=recycler;
    }

    @Override
    protected abstract void onLastRef();
}
