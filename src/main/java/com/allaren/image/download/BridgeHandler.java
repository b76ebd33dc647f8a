package com.allaren.image.download;

import java.io.File;

import com.allaren.image.LogType;

/**
 * Lets an app download some urls through a file of its own first (a "bridge" file); the library
 * then copies that file into the disk cache and reports it.
 */
public class BridgeHandler {

    /**
     * The file to download this url into, or null to write straight into the disk cache.
     */
    protected File getBridgeFile(String url, int retryCount) {
        return null;
    }

    /**
     * Called once the bridge file has been copied into the disk cache.
     */
    protected void onBridgeFileDownloaded(File file, String url) {
        LogType.REQUEST.log("bridge file done " + url);
    }

    public final File bridgeFileFor(String url, int retryCount) {
        return getBridgeFile(url, retryCount);
    }

    public final void bridgeFileDone(File file, String url) {
        onBridgeFileDownloaded(file, url);
    }
}
