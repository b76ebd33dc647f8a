/*
 * Wraps a unit of background work as a Callable inside its own PriorityFutureTask, so that an
 * executor runs call() on a worker thread. call() runs onPreExecute, checks for cancellation, then
 * runs doInBackground2, onFinish and finish. Outcomes reach the TaskCallback on the main thread as
 * numbered messages sent to one shared MainHandler, while the TaskObserver is told directly on the
 * worker. The failed and cancelled flags decide which outcome finish reports. The future's done()
 * covers tasks that never reached started, such as ones cancelled before running.
 */
package me.jaldavan.util.task.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

import me.jaldavan.util.Logger;
import me.jaldavan.util.helper.ErrorLogger;

public abstract class BaseTask<Params, Result> implements Callable<Result> {
    protected final String tag;
    /**
     * Set by notifyFailure. Once it is true, finish delivers no result and notifyCancelled stays
     * silent, so a failed task reports only its error.
     */
    protected final AtomicBoolean failed = new AtomicBoolean();
    /**
     * Set by cancel() before the future itself is cancelled, so both call() and the done() path
     * see it and report cancellation instead of success.
     */
    protected final AtomicBoolean cancelled = new AtomicBoolean();
    /**
     * Set just before doInBackground2 runs. postResult checks it so that a task whose body ran,
     * and which has already reported through finish, is not reported again from done().
     */
    private final AtomicBoolean started = new AtomicBoolean();
    public Params params;
    public TaskCallback<Result> callback;
    public TaskObserver observer;
    /**
     * Replaced by the worker thread's name when call() starts, so done() logs under that name. A
     * task cancelled before it runs keeps this default.
     */
    private String threadName = "BaseTask";

    private static MainHandler sHandler;

    private final PriorityFutureTask<Result> future;

    /**
     * Creates the main-looper handler once, under the class lock, so every task posts to the same
     * handler.
     */
    private static Handler getHandler() {
        synchronized (BaseTask.class) {
            if (sHandler == null) {
                sHandler = new MainHandler();
            }
            return sHandler;
        }
    }

    public BaseTask(@NonNull String tag, Params params) {
        this.tag = tag;
        this.params = params;
        // The future wraps this task as its Callable. done() runs once the future completes,
        // whether normally, by exception or by cancel.
        this.future = new PriorityFutureTask<Result>(this) {
            @Override
            protected void done() {
                try {
                    // get() does not block here because the future is already complete. postResult
                    // uses the value only when call() never set started.
                    postResult(get());
                } catch (InterruptedException e) {
                    Logger.d(threadName, e);
                } catch (ExecutionException e) {
                    ErrorLogger.reportException(new RuntimeException(
                            "An error occured while executing doInBackground()",
                            e.getCause()));
                } catch (CancellationException e) {
                    postResult(null);
                }
            }
        };

    }

    @WorkerThread
    protected abstract Result doInBackground2(Params params);

    public FutureTask<Result> getFuture() {
        return this.future;
    }

    /**
     * Only affects ordering while the future waits in a PriorityBlockingQueue. Changing it after
     * the future is queued does not reorder that queue.
     */
    public BaseTask<Params, Result> setPriority(@Priority int priority) {
        this.future.setPriority(priority);
        return this;
    }

    public BaseTask setCallback(TaskCallback<Result> listener) {
        this.callback = listener;
        return this;
    }

    @WorkerThread
    protected void publishProgress(int corrent, int total) {
        // Sent as message 2 with an Integer[] of {corrent, total}. The varargs parameter receives
        // that same array, so the handler's cast to Integer[] holds.
        if (callback != null)
            getHandler().obtainMessage(2, new TaskMessage(this, new Integer[]{corrent, total})).sendToTarget();
    }

    @WorkerThread
    protected final void notifyFailure(Exception e) {
        // The flag is set before messaging, so a later finish or notifyCancelled on this task
        // stays silent.
        failed.set(true);
        if (callback != null)
            getHandler().obtainMessage(3, new TaskMessage(this, new Exception[]{e})).sendToTarget();
        if (observer != null) {
            observer.onTaskFinished(tag, this);
        }
    }

    void setObserver(TaskObserver finishListener) {
        this.observer = finishListener;
    }

    @WorkerThread
    protected void onPreExecute(Params params) {

    }

    /**
     * Runs on the worker right after doInBackground2, before the result is delivered.
     */
    @WorkerThread
    protected void onFinish(Params params) {

    }

    /**
     * The flag must be set first: FutureTask runs done() inside future.cancel, and finish must
     * already see cancelled to report cancellation rather than success.
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        this.cancelled.set(true);
        return this.future.cancel(mayInterruptIfRunning);
    }

    /**
     * Whether the task has ended: finished, failed or cancelled.
     */
    public boolean isDone() {
        return this.future.isDone();
    }

    public final boolean isCancelled() {
        return this.cancelled.get();
    }

    public boolean isAborted() {
        return failed.get() || cancelled.get();
    }

    @WorkerThread
    protected Result finish(Result result) {
        // A failed task reports nothing here because notifyFailure already did. A cancelled one
        // reports cancellation even if a result exists. Otherwise message 1 carries the result.
        if (failed.get()) {
            //报错
        } else if (cancelled.get()) {
            notifyCancelled();
        } else {
            if (callback != null)
                getHandler().obtainMessage(1, new TaskMessage(this, result)).sendToTarget();
            if (observer != null) {
                observer.onTaskFinished(tag, this);
            }
        }
        return result;
    }

    private void postResult(Result result) {
        if (!started.get()) {
            finish(result);
        }
    }

    @Override
    public final Result call() {
        threadName = Thread.currentThread().getName();
        // onPreExecute may call cancel(). The check below then stops the task before
        // doInBackground2 runs.
        onPreExecute(this.params);
        if (isCancelled()) {
            notifyCancelled();
            return null;
        }
        started.set(true);
        // Lowers the priority of the pool thread itself, and that thread keeps it for any later
        // task it runs.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        Result result = doInBackground2(params);
        onFinish(params);
        return finish(result);
    }

    @WorkerThread
    protected final void notifyCancelled() {
        // A failed task has already reported its error, so cancellation is not reported on top of
        // it.
        if (!failed.get()) {
            if (callback != null)
                getHandler().obtainMessage(4, new TaskMessage(this)).sendToTarget();
            if (observer != null) {
                observer.onTaskFinished(tag, this);
            }
        }
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface Priority {

    }

    private static class TaskMessage<Data> {
        final BaseTask task;
        final Data[] data;

        @SafeVarargs
        TaskMessage(@NonNull BaseTask task, Data... data) {
            this.task = task;
            this.data = data;
        }
    }

    @SuppressWarnings("unchecked")
    private static class MainHandler extends Handler {
        public MainHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            TaskMessage message = (TaskMessage) msg.obj;
            // The callback is read again on the main thread, so a task whose callback was cleared
            // after posting gets nothing.
            if (message.task.callback == null) {
                return;
            }

            switch (msg.what) {
                case 1://do  finish
                    message.task.callback.onSuccess(message.data[0]);
                    break;
                case 2://on progress
                    Integer[] data = (Integer[]) message.data;
                    message.task.callback.onProgress(data[0], data[1]);
                    break;
                case 3://on error
                    message.task.callback.onError((Exception) message.data[0]);
                    break;
                case 4://on cancel
                    message.task.callback.onStart();
                    break;

            }
        }
    }
}
