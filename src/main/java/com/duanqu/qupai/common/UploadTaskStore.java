/*
 * Keeps resumable upload state and prepares upload chunks. Task state is a VideoUploadInfo,
 * written as JSON by getJsonString into a file named by its uuid inside a qupaiUploadTask
 * directory under the app's external files area. getUploadTaskList reads every such file back,
 * deleteTaskFile removes one and deleteJsonFile empties the directory. For the data itself,
 * getCuteRange parses a "start-end" string, cuteFile copies that byte range of the video into a
 * temporary file at the external storage root, and getFileMD5 gives the file's uppercase hex
 * digest.
 */
package com.duanqu.qupai.common;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.duanqu.qupai.model.VideoUploadInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadTaskStore {
    private static String LOG_TAG = "LOG";
    /**
     * Read once when the class loads.
     */
    private static final String DEFAULT_SDPATH = Environment
            .getExternalStorageDirectory().getPath();

    /**
     * 分块切割文件，建立临时文件，存储文件，以便上传或下载文件块，并发操作
     *
     * @param file  原始文件
     * @param start 起始位置
     * @param end   结束位置
     * @return 切割后的文件块
     */
    public static File cuteFile(File file, long start, long end) {
        // A null or missing source comes back unchanged rather than as a chunk, so callers get
        // null for null input.
        if (null == file || !file.exists()) {
            return file;
        }
        // The temp file at the external storage root is named after the source path and range,
        // so only a call for the same chunk overwrites it.
        File tempFile = new File(DEFAULT_SDPATH, "upload_part_" + file.getAbsolutePath().hashCode()
                + "_" + start + "_" + end + ".temp");//临时文件

        RandomAccessFile randomAccessFile = null;
        FileOutputStream fileOutputStream = null;

        try {
            fileOutputStream = new FileOutputStream(tempFile);
            randomAccessFile = new RandomAccessFile(file, "r");
            randomAccessFile.seek(start);
            byte[] b = new byte[1024];
            int len = -1;         // 读取的文件标记
            int copylen = 0;      // 读取的起始位置标记
            while (true) {

                if ((len = randomAccessFile.read(b)) != -1) {
                    // Trims the last read so the chunk holds end - start bytes, with end
                    // exclusive; e.g. start 0, end 2500: two full reads copy 2048, the third is
                    // cut to 452 and copylen reaches 2500.
                    if (copylen + start + len > end) {
                        len = (int) Math.max(0, end - start - copylen);
                    }
                    fileOutputStream.write(b, 0, len);
                    copylen += len;
                    if (copylen + start >= end) {
                        fileOutputStream.flush();
                        break;
                    }
                } else {
                    // If the source ends before end, the chunk is shorter than requested and no
                    // error is raised.
                    break;
                }
            }
            fileOutputStream.flush();
            // The streams are closed again in finally; closing an already closed stream has no
            // effect.
            fileOutputStream.close();
            randomAccessFile.close();
            return tempFile;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fileOutputStream != null)
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            if (randomAccessFile != null)
                try {
                    randomAccessFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        // Reached only after an I/O failure; the temp file may already exist, partly written.
        return null;
    }


    private static File getStorageDir(Context context) {

        // Environment.MEDIA_MOUNTED is passed as the type argument, so it names a subdirectory of
        // the app-specific external files directory, and qupaiUploadTask sits under it.
        File file = new File(context.
                getExternalFilesDir(Environment.MEDIA_MOUNTED), "qupaiUploadTask");
        if (!file.exists()) {
            if (!file.mkdirs()) {
                // Failure is only logged and the File is still returned; saveJsonFile checks
                // exists() before writing.
                Log.e(LOG_TAG, "Directory not created");
            }
        }
        return file;
    }

    /**
     * 存储视频上传信息，以便继续上传
     *
     * @param info
     */
    public static void saveJsonFile(Context context, VideoUploadInfo info) {

        File file = getStorageDir(context);
        if (file.exists()) {
            FileWriter writer = null;
            try {
                // One file per uuid, so saving the same task again overwrites its earlier state.
                writer = new FileWriter(file.getPath() + "/" + info.getUuid());
                writer.write(getJsonString(info));
                writer.flush();
                writer.close();
            } catch (IOException e) {
                Log.e("TAG", "Error in Writing: " + e.getLocalizedMessage());
            } finally {
                if (writer != null)
                    try {
                        writer.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
            }
        }
    }

    /**
     * 删除任务文件
     */
    public static boolean deleteTaskFile(Context context, String uuid) {
        File dir = getStorageDir(context);
        File file = new File(dir.getPath() + "/" + uuid);
        if (file.exists()) {
            // Returns delete()'s result; false also means no task file existed.
            return file.delete();
        }
        return false;

    }

    /**
     * 删除上传任务所有文件
     */
    public static boolean deleteJsonFile(Context context) {

        // Builds the same path as getStorageDir without creating it, so nothing is made when the
        // directory is absent.
        File dir = new File(context.
                getExternalFilesDir(Environment.MEDIA_MOUNTED), "qupaiUploadTask");
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {

                new File(dir, children[i]).delete();
            }
        }

        // Returns true whatever happened, since each delete result is ignored.
        return true;
    }

    /**
     * 获取断点续传list
     *
     * @return
     */
    public static List<VideoUploadInfo> getUploadTaskList(Context context) {

        List<VideoUploadInfo> list = new ArrayList<VideoUploadInfo>();
        File[] files = getStorageDir(context).listFiles();
        if (files != null && files.length > 0) {
            FileInputStream inputStream;
            FileChannel fc;
            MappedByteBuffer byteBuffer;
            String res;
            JSONObject jsonObject;
            VideoUploadInfo info;
            // One try wraps the whole loop. A file that fails to parse is skipped; one that fails to
            // read ends the scan, and tasks parsed before it are still returned.
            try {

                for (int i = 0; i < files.length; i++) {

                    inputStream = new FileInputStream(files[i]);
                    try {
                        fc = inputStream.getChannel();
                        // Maps the whole file and decodes it with the default charset, the same
                        // one FileWriter used when saveJsonFile wrote it.
                        byteBuffer = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc
                                .size());
                        res = Charset.defaultCharset().decode(byteBuffer)
                                .toString();
                        jsonObject = new JSONObject(res);
                        info = new VideoUploadInfo();
                        // getString and getLong make uuid, videoFile, thumbnail, fileSize, tags
                        // and description required. A missing one throws JSONException and that
                        // file is skipped; the opt calls fall back to empty strings or 0.
                        info.setUuid(jsonObject.getString("uuid"));
                        info.setVideoFile(jsonObject.getString("videoFile"));
                        info.setThumbnail(jsonObject.getString("thumbnail"));
                        info.setFileMd5(jsonObject.optString("fileMd5"));
                        info.setFileSize(jsonObject.getLong("fileSize"));
                        info.setAccessToken(jsonObject
                                .optString("accessToken"));
                        info.setQuid(jsonObject.optString("quid"));
                        info.setShare(jsonObject.optInt("share"));
                        info.setTags(jsonObject.getString("tags"));
                        info.setDescription(jsonObject
                                .getString("description"));
                        info.setUploadId(jsonObject.optString("uploadId"));
                        info.setRange(jsonObject.optString("range"));
                        // Saved JSON holds no status, so every restored task starts as UNUPLOAD.
                        info.setUploadStatus(VideoUploadInfo.UploadStatus.UNUPLOAD);
                        list.add(info);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } finally {
                        // Closes even when parsing fails; an IOException from close goes to the
                        // outer catch and ends the scan.
                        inputStream.close();
                    }
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        return list;
    }

    /**
     * Writes the fields that getUploadTaskList reads back, under the same keys; upload status is
     * not stored. In org.json a null value removes the key, so a null uuid leaves no "uuid" entry
     * and that task file is later skipped on load.
     */
    public static String getJsonString(VideoUploadInfo info) {
        JSONObject uploadTask = new JSONObject();
        try {
            uploadTask.put("uuid", info.getUuid());
            uploadTask.put("uploadId", info.getUploadId());
            uploadTask.put("videoFile", info.getVideoFile());
            uploadTask.put("thumbnail", info.getThumbnail());
            uploadTask.put("fileMd5", info.getFileMd5());
            uploadTask.put("range", info.getRange());
            uploadTask.put("fileSize", info.getFileSize());
            uploadTask.put("accessToken", info.getAccessToken());
            uploadTask.put("quid", info.getQuid());
            uploadTask.put("share", info.getShare());
            uploadTask.put("tags", info.getTags());
            uploadTask.put("description", info.getDescription());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return uploadTask.toString();
    }

    /**
     * 获取切割的文件块大小
     *
     * @param range
     * @return
     */
    public static long[] getCuteRange(String range) {
        // Without a range the first chunk is 0 to 204800 (200 * 1024).
        if (null == range) {
            return new long[]{0, 200 * 1024};
        } else {
            // "100-300" gives {100, 300}. Anything that does not split into exactly two parts,
            // such as "5" or "-5-10", gives null.
            String[] rangeArray = range.split("-");
            if (rangeArray.length != 2) {
                return null;
            } else {
                // Long.valueOf throws NumberFormatException for non-numeric parts such as "a-b";
                // it is not caught here.
                long[] rangeLong = {Long.valueOf(rangeArray[0]), Long.valueOf(rangeArray[1])};
                return rangeLong;
            }
        }
    }

    /**
     * 获取md5
     *
     * @param file
     * @return
     */
    public static String getFileMD5(File file) {

        // Returns null for a missing path or a directory.
        if (!file.isFile()) {
            return null;
        }
        MessageDigest digest;
        FileInputStream fileInputStream = null;

        byte buffer[] = new byte[1024];
        int len;
        try {
            digest = MessageDigest.getInstance("MD5");
            fileInputStream = new FileInputStream(file);

            // Reads in 1024-byte blocks, so memory use does not grow with file size.
            while ((len = fileInputStream.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }
            fileInputStream.close();
            // Uppercase hex from byteArrayToHex, unlike the lowercase output of Md5Utils.md5, so
            // the two differ as strings for the same content.
            return Md5Utils.byteArrayToHex(digest.digest());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fileInputStream != null)
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        return null;
    }
}
