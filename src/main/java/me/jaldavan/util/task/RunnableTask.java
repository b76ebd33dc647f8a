/*
 * Runs a Runnable as a background task; the result is always an empty string, and exceptions from
 * run are not caught here.
 */
package me.jaldavan.util.task;

import android.support.annotation.NonNull;

import me.jaldavan.util.task.core.BaseTask;

public class RunnableTask extends BaseTask<Runnable, String> {
    public RunnableTask(@NonNull String tag, Runnable runnable) {
        super(tag, runnable);
    }

    @Override
    protected String doInBackground2(Runnable runnable) {
        runnable.run();
        return "";
    }
}
