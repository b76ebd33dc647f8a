/*
 * Extracts a zip archive into a target directory. When an expected MD5 of 16 or 32 characters is
 * given, it first verifies the file's digest. Returns true on success. A digest mismatch or
 * IOException returns false after notifyFailure.
 */
package me.jaldavan.util.task;

import java.io.File;
import java.io.IOException;

import me.jaldavan.util.FileUtils;
import me.jaldavan.util.Logger;
import me.jaldavan.util.helper.ErrorLogger;
import me.jaldavan.util.helper.Md5Utils;
import me.jaldavan.util.task.core.BaseTask;

public class UnzipTask extends BaseTask<UnzipTask.UnzipParams, Boolean> {

    public UnzipTask(String tag, UnzipParams unzipParams) {
        super(tag, unzipParams);
    }

    @Override
    public Boolean doInBackground2(UnzipParams params) {
        try {
            // A null md5 or any other length skips verification entirely; for example, an empty
            // string or a 31-character value unzips unchecked.
            if (params.md5 != null && (params.md5.length() == 16 || params.md5.length() == 32)) {
                // The expected length is passed so the computed digest has the same form. The
                // equals comparison below is case-sensitive.
                String md5 = Md5Utils.fileMd5(new File(params.zipPath), params.md5.length());
                if (!md5.equals(params.md5)) {
                    Logger.log("文件MD5错误，解压失败了 %s != %s", md5, params.md5);
                    notifyFailure(new RuntimeException("文件MD5错误，解压失败了"));
                    return false;
                } else {
                    Logger.log("文件MD5正确，进入解压");
                }
            }

            FileUtils.unzip(params.zipPath, params.targetDir, false);
        } catch (IOException e) {
            ErrorLogger.postException(e);
            notifyFailure(e);
            return false;
        }

        return true;
    }

    @Override
    protected void onFinish(UnzipParams params) {
        super.onFinish(params);
    }

    public static class UnzipParams {
        private String zipPath;
        private String targetDir;
        private String md5;

        public UnzipParams(String zipPath, String targetDir, String md5) {
            this.zipPath = zipPath;
            this.targetDir = targetDir;
            this.md5 = md5;
        }
    }
}
