/*
 * Caches, once per process and under a lock, whether the image engine class can be loaded, so
 * BitmapUtils.init can skip engine setup when it is absent.
 */
package com.allaren.bitmap;

import com.allaren.image.util.LoaderLock;

class ImageLoaderChecker {

    /**
     * 0 means not yet checked, 1 means the class loaded, and -1 means it was not found.
     */
    private static int loadState = 0;

    public static boolean isImageLoaderAvailable() {
        if (loadState == 0) {
            synchronized (LoaderLock.class) {
                if (loadState == 0) {
                    try {
                        Class.forName("com.allaren.image.ImageEngine");
                        loadState = 1;
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                        loadState = -1;
                    }
                }
            }
        }
        return loadState == 1;
    }

}
