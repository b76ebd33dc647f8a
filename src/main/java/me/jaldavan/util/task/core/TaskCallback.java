/*
 * Empty hooks that a caller overrides as needed. BaseTask's handler calls them on the main thread.
 */
package me.jaldavan.util.task.core;

public class TaskCallback<Result> {

    public void onStart() {

    }

    public void onProgress(int progress, int total) {

    }

    public void onError( Exception e) {

    }

    public void onSuccess( Result result) {

    }

}
