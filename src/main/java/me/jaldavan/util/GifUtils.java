/*
 * Checks whether a file or path holds a GIF by the type ImageTypeUtils reports for the file. An
 * IOException counts as not a GIF, and because the file is read these calls belong off the main
 * thread.
 */
package me.jaldavan.util;

import android.support.annotation.WorkerThread;

import com.allaren.image.util.ImageType;
import com.allaren.image.util.ImageTypeUtils;

import java.io.File;
import java.io.IOException;

public class GifUtils {

    @WorkerThread
    public static boolean isGifFile(File file) {
        boolean result = false;
        try {
            result = ImageTypeUtils.getImageType(file) == ImageType.GIF;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    @WorkerThread
    public static boolean isGifPath(String imagePath) {
        // The path is turned into a File by FileUtils.toFile before the check.
        return isGifFile(FileUtils.toFile(imagePath));
    }
}
