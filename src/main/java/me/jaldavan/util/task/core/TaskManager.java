/*
 * Runs BaseTask futures on shared thread pools and keeps a static registry of live tasks, by tag
 * and by concrete class. Executing a task first registers it, cancelling any earlier task with the
 * same tag. It then attaches an observer that removes the task from both maps when it reports
 * success, failure or cancellation. THREAD_POOL_EXECUTOR and PRIORITY_EXECUTOR share one thread
 * factory. SERIAL_EXECUTOR throttles work into THREAD_POOL_EXECUTOR through its own bounded deque.
 */
package me.jaldavan.util.task.core;

import android.app.DownloadManager;
import android.support.annotation.NonNull;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class TaskManager {

    private static final Map<Class<?>, List<BaseTask>> tasksByClass = new ConcurrentHashMap<>();
    private static final Map<String, BaseTask> tasksByTag = new ConcurrentHashMap<>();
    /**
     * The SerialExecutor constructor reads this value while SERIAL_EXECUTOR is being built, so
     * this field must stay declared above that one.
     */
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    private static final int CORE_POOL_SIZE = CPU_COUNT;
    public static final Executor SERIAL_EXECUTOR = new SerialExecutor();
    public static final ThreadPoolExecutor THREAD_POOL_EXECUTOR;
    public static final ThreadPoolExecutor PRIORITY_EXECUTOR;

    private static TaskManager instance;
    private static final ThreadFactory threadFactory = new ThreadFactory() {
        // Shared by both pools, so thread numbers are unique across them: TaskManager #1, #2 and
        // so on.
        private final AtomicInteger threadNumber = new AtomicInteger(1);

        @Override
        public Thread newThread(@NonNull Runnable r) {
            return new Thread(r, "TaskManager #" + threadNumber.getAndIncrement());
        }
    };

    static {
        // The deque is unbounded, so the pool never grows past CPU_COUNT threads; further work
        // waits in the deque.
        THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE,
                Integer.MAX_VALUE, 1, TimeUnit.SECONDS,
                new LinkedBlockingDeque<Runnable>(), threadFactory);
    }

    /**
     * Ordering calls compareTo with a cast, so every entry must be a PriorityFutureTask. Higher
     * priority is taken first.
     */
    private static final PriorityBlockingQueue<Runnable> taskQueue = new PriorityBlockingQueue<>();//优先级队列

    static {
        // Priority only orders tasks that wait in the queue. While fewer than CORE_POOL_SIZE
        // threads exist, a new task starts at once, whatever its priority.
        PRIORITY_EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE,
                CORE_POOL_SIZE * 2, //这个参数没用
                1,
                TimeUnit.SECONDS,
                taskQueue,
                threadFactory);
    }

    private TaskManager() {
    }

    /**
     * All state is static, so the single instance only gives callers a handle to it.
     */
    public static TaskManager getInstance() {
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null) {
                    instance = new TaskManager();
                }
            }
        }
        return instance;
    }

    private static TaskObserver finishListener = new TaskObserver() {
        @Override
        public void onTaskFinished(String tag, BaseTask task) {
            // Runs on the task's worker thread and undoes both entries that register added.
            super.onTaskFinished(tag, task);
            tasksByTag.remove(tag);
            List<BaseTask> taskList = tasksByClass.get(task.getClass());
            if (taskList != null) {
                taskList.remove(task);
            }
        }
    };

    private synchronized void register(BaseTask task) {
        // A duplicate tag cancels and unregisters the earlier task before the new one takes its
        // slot.
        if (tasksByTag.get(task.tag) != null) {
            cancelTask(task.tag);
        }
        tasksByTag.put(task.tag, task);
        List<BaseTask> taskList = tasksByClass.get(task.getClass());
        if (taskList == null) {
            // A synchronized list, because tasks are added here but removed from worker threads
            // through the observer.
            taskList = Collections.synchronizedList(new ArrayList<BaseTask>());
            tasksByClass.put(task.getClass(), taskList);
        }
        taskList.add(task);
    }

    @SuppressWarnings("unchecked")
    public <T extends BaseTask> T getTask(String tag) {
        return (T) tasksByTag.get(tag);
    }

    public void executePriority(BaseTask task) {
        register(task);
        // Set after register and before execute, so the observer is in place before call() can
        // run.
        task.setObserver(finishListener);
        FutureTask future = task.getFuture();
        PRIORITY_EXECUTOR.execute(future);
    }

    /**
     * Removes the task from both maps and cancels it with interruption. Returns the removed task,
     * or null for a null or unknown tag.
     */
    public BaseTask cancelTask(String tag) {
        if (tag == null) {
            return null;
        }
        BaseTask baseTask = tasksByTag.remove(tag);
        if (baseTask != null) {
            baseTask.cancel(true);
            List<BaseTask> taskList = tasksByClass.get(baseTask.getClass());
            if (taskList != null) {
                taskList.remove(baseTask);
            }
        }
        return baseTask;
    }

    public void executeParallel(BaseTask task) {
        register(task);
        task.setObserver(finishListener);
        FutureTask future = task.getFuture();
        THREAD_POOL_EXECUTOR.execute(future);
    }


    /**
     * Passes work straight to THREAD_POOL_EXECUTOR while fewer than maxThreads threads are active.
     * Otherwise it parks the work in its own deque, and one parked entry is started each time a
     * wrapped runnable ends.
     */
    private static class SerialExecutor implements Executor {
        private ArrayDeque<Runnable> tasks;
        /**
         * Never reassigned, so scheduleNext always takes the most recently parked runnable first.
         */
        private QueueOrder order = QueueOrder.LIFO;
        private static int maxThreads;
        private static int maxQueueSize;

        private enum QueueOrder {
            LIFO, FIFO
        }

        public SerialExecutor() {
            this.tasks = new ArrayDeque<>();
            init(CPU_COUNT);
        }

        private void init(int maxChainedNetworkRequests) {
            maxThreads = maxChainedNetworkRequests;
            // For example, with 4 processors maxThreads is 4 and maxQueueSize is (4 + 3) * 16 =
            // 112.
            maxQueueSize = (maxChainedNetworkRequests + 3) * 16;
        }

        private void runAndScheduleNext(final Runnable r) {
            try {
                r.run();
            } finally {
                // Reached whether or not r.run() returns normally.
                scheduleNext();
            }
        }

        public synchronized void scheduleNext() {
            Runnable r = null;
            switch (this.order) {
                case FIFO:
                    r = this.tasks.pollFirst();
                    break;
                case LIFO:
                    r = this.tasks.pollLast();
                    break;
                default:
                    r = this.tasks.pollLast();
                    break;
            }
            if (r != null) {
                THREAD_POOL_EXECUTOR.execute(r);
            }
        }

        @Override
        public synchronized void execute(@NonNull final Runnable r) {
            // The wrapper makes each run end by starting the next parked runnable.
            Runnable runnable = () -> SerialExecutor.this.runAndScheduleNext(r);
            if (THREAD_POOL_EXECUTOR.getActiveCount() >= maxThreads) {
                if (tasks.size() >= maxQueueSize) {
                    // At capacity the oldest parked runnable is discarded and never runs.
                    this.tasks.pollFirst();
                }
                this.tasks.offerLast(runnable);
            } else {
                THREAD_POOL_EXECUTOR.execute(runnable);
            }
        }
    }


}
