/*
 * An empty hook called on the worker thread when a task ends; TaskManager overrides it.
 */
package me.jaldavan.util.task.core;

class TaskObserver {
    public void onTaskFinished(String tag, BaseTask task) {

    }
}
