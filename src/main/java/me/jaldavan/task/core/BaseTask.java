/*
 * Base for background jobs run as a Callable inside a WorkerFuture, reporting to a ResultCallback
 * through one lazily created, shared TaskHandler. call() runs onPreExecute, then either posts a
 * cancel or marks the task started, lowers the thread priority and passes the result of
 * doInBackground to postResult. Outcomes go out as handler messages carrying a TaskMessage, and an
 * optional TaskListener is told when the task ends. The failed, cancelled and started flags are
 * atomics because they are set and read from different threads.
 */
package me.jaldavan.task.core;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BaseTask<Params, Result> implements Callable<Result> {

    /**
     * Shared by every task and created on first use under the class lock.
     */
    private static TaskHandler workerFuture;
    private final TaskFuture<Result> future;
    public Params params;
    public ResultCallback<Result> resultCallback;
    public TaskListener taskListener;
    protected final String taskName;

    protected String threadName = "BaseTask";
    /**
     * Once notifyError sets it, later success and cancel posts are suppressed so the callback sees
     * only the error.
     */
    protected final AtomicBoolean failed = new AtomicBoolean();
    protected final AtomicBoolean cancelled = new AtomicBoolean();
    /**
     * Set only just before doInBackground runs; deliverResult posts only while it is still false.
     */
    private final AtomicBoolean started = new AtomicBoolean();

    private static Handler getHandler() {
        synchronized (BaseTask.class) {
            if (workerFuture == null) {
                workerFuture = new TaskHandler();
            }
            return workerFuture;
        }
    }

    public BaseTask(@NonNull String taskName, Params params) {
        this.taskName = taskName;
        this.params = params;
        future = new WorkerFuture(this, this);
    }

    @WorkerThread
    protected abstract Result doInBackground(Params params);

    public FutureTask<Result> getFuture() {
        return future;
    }

    /**
     * Returns this for chaining, as in requestPayProduct(...).setResultCallback(...).
     */
    public BaseTask setResultCallback(ResultCallback<Result> callback) {
        this.resultCallback = callback;
        return this;
    }

    @WorkerThread
    protected final void notifyError(Exception e) {
        // The flag goes up before any message, so postResult or postCancel called afterwards stay
        // silent.
        failed.set(true);
        if (resultCallback != null) {
            // 3: 任务出错
            getHandler().obtainMessage(3, new TaskMessage(this, new Exception[]{e})).sendToTarget();
        }
        // The listener is told even when no callback is set.
        if (taskListener != null) {
            taskListener.onTaskFinished(taskName, this);
        }
    }

    public void setTaskListener(TaskListener taskListener) {
        this.taskListener = taskListener;
    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        // The flag is set first so call() and postResult see the cancel even if the future has not
        // started or cannot be interrupted.
        cancelled.set(true);
        return future.cancel(mayInterruptIfRunning);
    }

    @WorkerThread
    protected void onPreExecute(Params params) {
    }

    /**
     * Posts a result from outside call() only while doInBackground has not begun; once started,
     * the result is dropped here.
     */
    final void deliverResult(Result result) {
        if (!started.get()) {
            postResult(result);
        }
    }

    public final boolean isCancelled() {
        return cancelled.get();
    }

    @WorkerThread
    protected Result postResult(Result result) {
        // Error outranks cancel, and cancel outranks success: a failed task posts nothing here,
        // and a cancelled one reports cancel instead of its result.
        if (!failed.get()) {
            if (cancelled.get()) {
                postCancel();
            } else {
                if (resultCallback != null) {
                    // 1: 任务成功
                    getHandler().obtainMessage(1, new TaskMessage(this, result)).sendToTarget();
                }
                if (taskListener != null) {
                    taskListener.onTaskFinished(taskName, this);
                }
            }
        }
        // The result is returned in every branch and becomes the future's value.
        return result;
    }

    @WorkerThread
    protected final void postCancel() {
        if (!failed.get()) {
            if (resultCallback != null) {
                // 4: 任务取消
                getHandler().obtainMessage(4, new TaskMessage(this)).sendToTarget();
            }
            if (taskListener != null) {
                taskListener.onTaskFinished(taskName, this);
            }
        }
    }

    @Override
    public final Result call() {

        threadName = Thread.currentThread().getName();
        Result result = null;

        // Runs on the worker thread before the cancel check, so cancelling from inside it skips
        // doInBackground.
        onPreExecute(params);

        if (isCancelled()) {
            postCancel();
        } else {
            // Marked started before the work, so deliverResult no longer posts from here on.
            started.set(true);
            // Lowers the priority of the thread running this task; it is not restored afterwards.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            result = postResult(doInBackground(params));
        }

        return result;
    }

}
