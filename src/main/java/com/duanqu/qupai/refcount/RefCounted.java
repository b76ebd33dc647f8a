/*
 * Counts holders with an atomic count that starts at 1: ref adds one, release removes one, the
 * release reaching 0 calls onLastRef, and reset restores 1.
 */
package com.duanqu.qupai.refcount;

import com.duanqu.qupai.common.Preconditions;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class RefCounted {

  private final AtomicInteger _RefCount = new AtomicInteger();

  public RefCounted() {
    _RefCount.set(1);
  }

  public final void ref() {
    Preconditions.assertGreaterThan(_RefCount.incrementAndGet(), 1);
  }

  public final void release() {
    final int refCount = _RefCount.decrementAndGet();
    if(refCount == 0) {
      onLastRef();
    } else {
      Preconditions.assertGreaterThan(refCount, 0);
    }
  }
  public void reset() {
    Preconditions.assertEquals(0, _RefCount.get());
    _RefCount.set(1);
  }

  protected abstract void onLastRef();

}
