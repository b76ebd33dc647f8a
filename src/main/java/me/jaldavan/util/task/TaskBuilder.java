/*
 * Builds a download-then-unzip chain. The file downloaded to savePath is the archive the unzip
 * task checks against md5 and extracts into targetDir. Only the outer serial task gets the
 * callback.
 */
package me.jaldavan.util.task;

import me.jaldavan.util.task.core.BaseTask;
import me.jaldavan.util.task.core.TaskCallback;

public class TaskBuilder {

    public static BaseTask createDownloadUnzipTask(String tag, String downloadUrl,
                                                   String savePath, String targetDir,
                                                   String md5, TaskCallback<Void> callback) {
        DownloadTask.DownloadParams downloadParams = new DownloadTask.DownloadParams(downloadUrl, savePath);
        DownloadTask downloadTask = new DownloadTask("download" + downloadUrl, downloadParams);
        UnzipTask.UnzipParams unzipParams = new UnzipTask.UnzipParams(savePath, targetDir, md5);
        UnzipTask unzipTask = new UnzipTask("UNZIP" + downloadUrl, unzipParams);
        // The order matters: the unzip step reads the file the download step writes at savePath.
        SerialTask serialTask = new SerialTask(tag, downloadTask, unzipTask);
        serialTask.setCallback(callback);
        return serialTask;
    }
}
