/*
 * Process-wide entry point that drives push through Android services. start launches IMService and
 * IMDaemonService unless their processes, named as the package name plus the Constact suffixes,
 * are already running, and end stops them only if they are running. setToken and restart save the
 * token to shared preferences and then start IMService, while pause closes the IMClient singleton
 * in whichever process calls it.
 */
package com.belvinia.im;

import android.content.Context;
import android.content.Intent;

import com.belvinia.im.service.IMDaemonService;
import com.belvinia.im.service.IMService;
import com.belvinia.im.service.Utils;

public class IMPush {
    /**
     * 推送核心代码，一个进程只实现一种实例 .
     */
    private static IMPush imPush;
    private Context       mContext = null;

    /**
     * The Context from the first getInstance call is kept for the life of the process; later calls
     * ignore theirs.
     */
    private IMPush(Context context) {
        mContext = context;
    }

    public static synchronized IMPush getInstance(Context context) {
        if (imPush == null) {
            imPush = new IMPush(context);
        }
        return imPush;
    }

    /**
     * 设置是否开启debug模式
     */
    public void setIsDebug(boolean isDebug) {
        IMClient.isDebuge = isDebug;
    }

    /**
     * 开启推送 .
     */

    public void start() {
        startService();
        startDaemonService();
    }

    /**
     * 暂停推送.
     */
    public void pause() {
        IMClient.getInstance().close();
    }

    /**
     * 重新开始推送
     */
    public void restart(String token) {
        this.setToken(token);
    }

    /**
     * token的注册
     */
    public void setToken(String token) {
        // Saved before the start intent is sent, so the token is in preferences when it reaches
        // IMService; the start intent is sent even when the service is already running.
        Token.saveIMToken(token, mContext);
        mContext.startService(new Intent(mContext, IMService.class));
    }

    /**
     * 推送结束 .
     */
    public void end() {
        endService();
        endDaemonService();
    }

    private void endService() {
        // The process name checked is, for example, com.example.app:IMService for package
        // com.example.app.
        if (Utils.isProessRunning(mContext, mContext.getPackageName() + Constact.PROGRESS_NAME_SERVICE)) {
            mContext.stopService(new Intent(mContext, IMService.class));
        }

    }

    private void endDaemonService() {
        if (Utils.isProessRunning(mContext, mContext.getPackageName() + Constact.PROGRESS_NAME_DAEMON_SERVICE)) {
            mContext.stopService(new Intent(mContext, IMDaemonService.class));
        }

    }

    public void startService() {
        if (!Utils.isProessRunning(mContext, mContext.getPackageName() + Constact.PROGRESS_NAME_SERVICE)) {
            mContext.startService(new Intent(mContext, IMService.class));
        }

    }

    public void startDaemonService() {
        if (!Utils.isProessRunning(mContext, mContext.getPackageName() + Constact.PROGRESS_NAME_DAEMON_SERVICE)) {
            mContext.startService(new Intent(mContext, IMDaemonService.class));
        }

    }
}
