/*
 * Wraps blocking concurrency calls so callers need not handle checked exceptions. Interruptions
 * and failures go to Assert.fail, with two exceptions: waitForCompletion returns the
 * ExecutionException, and the wait helpers print the interruption and return.
 */
package com.duanqu.qupai.common;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Exchanger;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class ThreadUtil {
    public static void join(Thread thread) {
        try {
            thread.join();
        } catch (InterruptedException e) {
            Assert.fail();
        }
    }

    /**
     * Returns true only if the thread ended within timeout milliseconds; per Thread.join, a
     * timeout of zero waits without limit.
     */
    public static boolean join(Thread thread, int timeout) {
        try {
            thread.join(timeout);
        } catch (InterruptedException e) {
            Assert.fail();
        }
        return !thread.isAlive();
    }

    /**
     * Returns null on normal completion and the ExecutionException when the task threw, so callers
     * can inspect the cause without a try block.
     */
    public static ExecutionException waitForCompletion(Future<?> future) {
        try {
            future.get();
            return null;
        } catch (InterruptedException e) {
            Assert.fail();
            return null;
        } catch (ExecutionException e) {
            return e;
        }
    }

    public static <T> T get(Future<T> future) {
        try {
            return future.get();
        } catch (InterruptedException e) {
            return Assert.fail(e);
        } catch (ExecutionException e) {
            return Assert.fail(e);
        }
    }

    public static <T> T take(BlockingQueue<T> queue) {
        try {
            return queue.take();
        } catch (InterruptedException e) {
            return Assert.fail(e);
        }
    }

    public static <T> T exchange(Exchanger<T> exchanger) {
        // Sends null as this side's value, so only the partner's object is received.
        return exchange(exchanger, null);
    }

    public static <T> T exchange(Exchanger<T> exchanger, T t) {
        try {
            return exchanger.exchange(t);
        } catch (InterruptedException e) {
            return Assert.fail(e);
        }
    }

    /**
     * The caller must hold obj's monitor, or Object.wait throws IllegalMonitorStateException; an
     * interrupt ends the wait early and is only printed.
     */
    public static void wait(Object obj) {
        try {
            obj.wait();
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Waits on obj at most timeout ms. The obj's lock should be held.
     */
    public static void wait(Object obj, long timeout) {
        try {
            obj.wait(timeout);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
