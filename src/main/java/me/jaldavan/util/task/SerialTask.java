/*
 * Runs a fixed sequence of tasks one after another on this task's thread, stopping at the first
 * one that ends aborted and reporting a failure for the whole chain.
 */
package me.jaldavan.util.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.jaldavan.util.helper.ErrorLogger;
import me.jaldavan.util.task.core.BaseTask;

public class SerialTask extends BaseTask<Void, Void> {
    private List<BaseTask> tasks = new ArrayList<>();

    public SerialTask(String tag, BaseTask... baseTasks) {
        super(tag, null);

        // With no tasks, only a message is reported, and doInBackground2 then does nothing.
        if (baseTasks.length == 0) {
            ErrorLogger.reportMessage("SerializerTask:任务数量必须大于一...");
        } else {
            tasks.addAll(Arrays.asList(baseTasks));
        }
    }

    @Override
    protected Void doInBackground2(Void aVoid) {
        for (BaseTask task : tasks) {
            // The future runs synchronously, so the next task starts only after this one finishes.
            task.getFuture().run();
            if (task.isAborted()) {
                notifyFailure(new RuntimeException("任务错误"));
                break;
            }
        }

        return aVoid;
    }
}
