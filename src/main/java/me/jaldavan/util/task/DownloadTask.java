/*
 * Downloads a url into a file. It repeats the request up to retryCount extra times, streams the
 * body into savePath plus ".download", then replaces any existing file at savePath by renaming the
 * temporary file. Request progress is published out of 100. Every path returns savePath, and
 * failure is signalled only through notifyFailure, so callers must rely on that rather than on the
 * result.
 */
package me.jaldavan.util.task;

import android.support.annotation.NonNull;

import com.squareup.okhttp.ResponseBody;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import me.jaldavan.http.ApiRequester;
import me.jaldavan.util.FileUtils;
import me.jaldavan.util.task.core.BaseTask;

public class DownloadTask extends BaseTask<DownloadTask.DownloadParams, String> {

    public DownloadTask(String tag, @NonNull DownloadParams downloadParams) {
        super(tag, downloadParams);
    }

    private void reportProgress(int progress) {
        // The total is fixed at 100, so the reported value is treated as a percentage.
        publishProgress(progress, 100);
    }

    /**
     * Further attempts after a failed request; 0 by default.
     */
    private int retryCount;

    public DownloadTask setRetryCount(int retryCount) {
        this.retryCount = Math.max(0, retryCount);
        return this;
    }

    /**
     * Requests the url, once more per retry while the request fails or gets no body.
     */
    private ResponseBody download(String url) throws Exception {
        // The loop has no exit condition and ends only by return or throw. With retryCount 2,
        // attempts 0, 1 and 2 run; the third attempt's exception is rethrown, or its null body is
        // returned.
        for (int attempt = 0; ; attempt++) {
            try {
                ResponseBody body = ApiRequester.downloadWithProgress(url, this::reportProgress);
                // A null body with retries left falls through to another attempt.
                if (body != null || attempt >= retryCount) {
                    return body;
                }
            } catch (Exception e) {
                if (attempt >= retryCount) {
                    throw e;
                }
            }
        }
    }

    @Override
    public String doInBackground2(DownloadParams params) {
        ResponseBody responseBody = null;
        try {
            responseBody = download(params.url);

            if (responseBody != null) {
                InputStream inputStream = responseBody.byteStream();
                String path = params.savePath;
                // Writing to a temporary path keeps a partial download from overwriting an
                // existing file at savePath.
                String tempPath = path + ".download";
                String key = null;
                // If the copy reports false, control falls past the finally block to the final
                // failure below.
                if (FileUtils.copyStreamBuffered(inputStream, new FileOutputStream(tempPath))) {
                    File f = new File(tempPath);
                    File file = null;
                    if (f.exists()) {
                        file = new File(path);
                        // Any existing target is deleted before the rename. If deletion or the
                        // rename fails, key stays null.
                        if (!file.exists() || file.delete()) {
                            if (f.renameTo(file)) {
                                key = params.savePath;
                            }
                        }
                    }
                    // A missing temporary file or a failed rename reports failure, yet savePath is
                    // still returned.
                    if (file == null || key == null) {
                        notifyFailure(new IllegalStateException("下载失败了2"));
                        key = params.savePath;
                    }
                    return key;
                }
            } else {
                notifyFailure(new IllegalStateException("下载失败了1"));
                return params.savePath;
            }
        } catch (Exception e) {
            e.printStackTrace();
            notifyFailure(e);
            return params.savePath;
        } finally {
            try {
                // The body is closed on every path, including after a successful rename.
                if (responseBody != null) {
                    responseBody.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // copy failed
        notifyFailure(new IllegalStateException("下载失败了3:" + params.url));
        return params.savePath;
    }

    @Override
    protected void onFinish(DownloadParams params) {
        super.onFinish(params);
    }

    public static class DownloadParams {
        private String url;
        private String savePath;

        public DownloadParams(String url, String savePath) {
            this.url = url;
            this.savePath = savePath;
        }
    }
}
