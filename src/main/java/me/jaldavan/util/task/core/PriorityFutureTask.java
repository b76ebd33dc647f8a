/*
 * A FutureTask that carries an int priority and compares by it, so a PriorityBlockingQueue of
 * these hands out the highest priority first.
 */
package me.jaldavan.util.task.core;

import android.support.annotation.NonNull;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

class PriorityFutureTask<V> extends FutureTask<V> implements Comparable {
    protected int priority = 1;

    public PriorityFutureTask(Callable<V> callable) {
        super(callable);
    }

    public int getPriority() {
        return priority;
    }

    public int comparePriority(@NonNull PriorityFutureTask<V> task) {
        // Returns the other priority minus this one. For example, this 5 against other 1 gives -4,
        // so this task sorts first. A null argument gives 1.
        return task == null ? 1 : task.getPriority() - getPriority();
    }

    public PriorityFutureTask<V> setPriority(@BaseTask.Priority int priority) {
        this.priority = priority;
        return this;
    }

    @Override
    public int compareTo(@NonNull Object o) {
        return comparePriority(((PriorityFutureTask) o));
    }

}
