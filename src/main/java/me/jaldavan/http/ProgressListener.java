/*
 * Callback for transfer progress; each update reaches the listener as an int.
 */
package me.jaldavan.http;

public interface ProgressListener {

    /**
     * 进度更新
     */
    void progress(int progress);
}
