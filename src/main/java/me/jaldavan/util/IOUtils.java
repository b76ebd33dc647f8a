/*
 * Moves bytes between streams, files and content URIs. A picked Uri is resolved to a filesystem
 * path. When the provider exposes no file path, the content is copied into the disk cache
 * directory through outFile. The copy helpers report success as a boolean instead of throwing, and
 * outFile and inputStreamToOutputStream close the streams passed to them. saveInputStreamToFile
 * does throw: it writes to a temp file beside the target and renames it into place, so a failed
 * write never leaves a file under the target name.
 */
package me.jaldavan.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import me.jaldavan.cache.Cache;

public class IOUtils {



    /**
     * Receives percentages computed from bytes written against the expected length. It is only
     * called when a positive length is passed.
     */
    public interface SaveProgressListener {
        public void onProgressChange(int percent);
    }

    /**
     * get file path from uri
     * @param context current activity
     * @param uri uri
     * @return
     */
    public static String getFilepathFromUri(Activity context, Uri uri) {
        String filePath = null;
        if (uri != null) {
            filePath = uri.toString();
            if (filePath.toLowerCase().startsWith("content:")) {
                filePath = getFilepathFromContentUri(context, uri);
            } else if (filePath.toLowerCase().startsWith("file://") && filePath.length() > 7) {
                filePath = filePath.substring(7, filePath.length());
            }
        }
        return filePath;
    }

    public static boolean isEmpty(File file) {
        // A null, missing or zero-length file all report true, so callers can't tell these cases
        // apart.
        if (file == null || !file.exists() || file.length() <= 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * get file path from content uri
     * @param activity current activity
     * @param contentUri uri
     * @return
     */
    public static String getFilepathFromContentUri(Activity activity, Uri contentUri) {
        String path = null;
        try {
            String[] proj = { "_data" };
            // Asks for the "_data" column, the media-store file path; if it is missing, the
            // content is copied as below.
            Cursor cursor = activity.managedQuery(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndex("_data");
            cursor.moveToFirst();
            if (column_index >= 0) {
                path = cursor.getString(column_index);
            }
            if (StringUtils.isEmpty(path)) {

                ContentResolver cr = activity.getContentResolver();
                // A random UUID name keeps separate copies from overwriting each other in the
                // cache directory.
                File file = new File(Cache.getFileDiskCacheDir(activity) + File.separator + UUID.randomUUID() + ".cache");

                outFile(cr.openInputStream(contentUri), file);
                if (file.exists()) {
                    path = file.getAbsolutePath();
                }

            }
        } catch (Throwable e) {
            // Any failure, including a null cursor or a failed copy, returns null rather than a
            // partial path.
            e.printStackTrace();
            path = null;
        }
        return path;
    }

    /**
     * 输出文件
     * @param ipt
     * @param file
     * @return
     */
    public static boolean outFile(InputStream ipt, File file) {
        boolean ret = false;
        long begin = System.currentTimeMillis();
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            // Copies in 1 MiB (1,048,576-byte) chunks and flushes after each.
            byte[] buf = new byte[1024 * 1024];// 每次读取、写入的数据的缓存块大小
            int len = 0;
            // The caller's stream is consumed and closed by this method, so it can't be reused
            // after the call.
            while ((len = ipt.read(buf)) != -1) {
                fos.write(buf, 0, len);
                fos.flush();
            }
            if (ipt != null) {
                try {
                    ipt.close();
                } catch (IOException e) {
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }

            long end = System.currentTimeMillis();
            // Elapsed time is logged only on success. An IOException is logged through Logger and
            // yields false.
            Logger.tag("IOUtils").i("outFile time =" + (end - begin));
            ret = true;
        } catch (IOException e) {
            Logger.error(e, "IOUtils");
            e.printStackTrace();
        } finally {
            if (ipt != null) {
                try {
                    ipt.close();
                } catch (IOException e) {
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e1) {
                }
            }
        }
        return ret;
    }

    /**
     * 复制文件
     * @param sourceFile
     * @param newFile
     * @return
     */
    public static boolean copyFile(File sourceFile, File newFile) {
        // Overwrites newFile if it exists. A missing source or any read or write error returns
        // false with nothing logged, and may leave a partly written newFile.
        boolean ret = false;
        long begin = System.currentTimeMillis();
        FileInputStream input = null;
        FileOutputStream output = null;
        try {
            input = new FileInputStream(sourceFile);
            output = new FileOutputStream(newFile);
            byte[] buf = new byte[1024 * 1024];// 每次读取、写入的数据的缓存块大小
            int len = 0;
            while ((len = input.read(buf)) != -1) {
                output.write(buf, 0, len);
                output.flush();
            }
            ret = true;
        } catch (FileNotFoundException e1) {
        } catch (IOException e2) {
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e1) {
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e1) {
                }
            }
        }
        long end = System.currentTimeMillis();
        return ret;
    }

    /**
     * 将输入流写入输出流
     * @param sourceStream
     * @param desStream
     * @return
     */
    public static synchronized boolean inputStreamToOutputStream(InputStream sourceStream, OutputStream desStream) {
        // Being static synchronized, the method locks IOUtils.class, so concurrent calls from any
        // thread run one at a time. Both streams get 8192-byte buffers, so the byte-at-a-time loop
        // does not reach the underlying streams once per byte.
        BufferedOutputStream output = null;
        BufferedInputStream input = null;
        boolean result = false;
        try {
            InputStream inInputStream = new BufferedInputStream(sourceStream, 8192);
            input = (BufferedInputStream) inInputStream;
            OutputStream outOutputStream = new BufferedOutputStream(desStream, 8192);
            output = (BufferedOutputStream) outOutputStream;
            int i;
            while ((i = input.read()) != -1) {
                output.write(i);
            }
            result = true;
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        } finally {
            // Closing the wrappers also closes the caller's streams. The output is closed first,
            // which flushes its buffered bytes to desStream.
            try {
                if (output != null) {
                    output.close();
                    output = null;
                }
                if (input != null) {
                    input.close();
                    input = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }


    /**
     * 存储文件
     * @param inStream
     * @param filePath
     * @throws Exception
     */
    public static File saveInputStreamToFile(InputStream inStream, String filePath) throws Exception {
        // Passes length 0 and no listener, which turns off progress reporting.
        return saveInputStreamToFile(inStream, filePath, 0, null);
    }

    /**
     * 存储文件
     * @param inStream
     * @param filePath
     * @param streamLength
     * @param listener
     * @return
     * @throws Exception
     */
    public static File saveInputStreamToFile(InputStream inStream, String filePath, int streamLength,
            SaveProgressListener listener) throws Exception {

        // Requires a '/' after the first character: "a.txt" and "/a.txt" both return null, while
        // "/dir/a.txt" goes on.
        if (StringUtils.isEmpty(filePath) || filePath.lastIndexOf("/") < 1) {
            return null;
        }

        filePath = StringUtils.modifyLongFileName(filePath);

        // The temp file sits in the target's directory, so the final renameTo stays within that
        // directory.
        String tempFileName = filePath.substring(0, filePath.lastIndexOf("/")) + "/ct_temp_"
                + UUID.randomUUID().toString();
        File tempFile = new File(tempFileName);
        try {
            tempFile.createNewFile();
        } catch (IOException e1) {
        }
        FileOutputStream fos = new FileOutputStream(tempFile);
        byte[] buffer = new byte[1024];
        int len = 0;
        int saveLen = 0;
        try {
            while ((len = inStream.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
                saveLen += len;
                if (listener != null && streamLength > 0) {
                    // Progress is truncated to an int, so 512 of 2048 bytes reports 25. It can
                    // pass 100 if the stream is longer than streamLength.
                    listener.onProgressChange((int) (saveLen * 100f / streamLength));
                }
            }
        } catch (Exception e) {
            try {
                fos.close();
            } catch (IOException e2) {
            }
            tempFile.delete();
            throw e;
        }
        // A read or write failure closes and deletes the temp file before propagating.
        fos.close();

        // Only the file stream is closed here. inStream stays open and remains the caller's to
        // close.
        File file = new File(filePath);
        tempFile.renameTo(file);
        return file;
    }

    /**
     * 读取assets的行文件
     * @param context
     * @param assetName
     * @return
     */
    public static List<String> getAssetsLineString(Context context, String assetName) {
        List<String> lines = new ArrayList<String>();
        // An empty asset name gives an empty list, while a read failure gives null, so callers
        // must handle both.
        if (TextUtils.isEmpty(assetName)) {
            return lines;
        }
        InputStream in = null;
        try {
            in = context.getResources().getAssets().open(assetName);

            // Decodes as UTF-8 and stores each line without its terminator.
            BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String str = null;
            while ((str = br.readLine()) != null) {
                lines.add(str);
            }
        } catch (IOException e) {
            lines = null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return lines;
    }
}
