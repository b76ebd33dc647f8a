/*
 * Sets up the Qupai video SDK and describes its recording sessions. Static builders fix the export
 * and session settings once, and `createEditorInfo` wraps them in one shared editor description
 * for each recording. `init` runs once per process: it registers a logging auth listener on the
 * SDK's singleton and starts a background task. That task injects the application context, fills
 * in the credentials and starts authentication, then sends device information only the first time
 * it ever runs on the device.
 */
package me.jaldavan.util;

import android.content.Context;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;

import com.duanqu.qupai.engine.session.MovieExportOptions;
import com.duanqu.qupai.engine.session.VideoSessionCreateInfo;
import com.duanqu.qupai.tracking.DeviceInfo;
import com.duanqu.qupai.common.AppConfig;
import com.duanqu.qupai.common.n;
import com.duanqu.qupai.recorder.EditorCreateInfo;
import com.duanqu.qupai.upload.j;
import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.util.UUID;

import me.jaldavan.App;

/**
 * 趣拍SDk初始化
 */
public class QupaiInitializer {

    /**
     * One `EditorCreateInfo` shared by all callers; the fixed settings are set once, and only the
     * output paths change on each call.
     */
    private static EditorCreateInfo editorInfo;
    private static boolean initialized;

    private static MovieExportOptions exportOptions = new MovieExportOptions.Builder()//导出配置项
            .setVideoProfile("high")
            .setVideoBitrate(1024000)//视频比特流
            .setVideoPreset("medium")
            .setOutputVideoTune("zerolatency")
            .build();

    /**
     * Built when the class is first loaded, so `DensityUtils.dp2px` runs at that moment and the
     * capture height is fixed from then on.
     */
    private static VideoSessionCreateInfo sessionInfo = new VideoSessionCreateInfo.Builder()
            .setOutputDurationLimit(10f)//录制时间片上限
            .setOutputDurationMin(3.0) //录制时间片下限
            .setMovieExportOptions(exportOptions)//设置导出相关参数
            .setBeautyProgress(60)//美颜等级
            .setCameraFacing(Camera.CameraInfo.CAMERA_FACING_FRONT)//摄像头参数(前后置)
            .setVideoSize(768, 1366)
            .setCaptureHeight(DensityUtils.dp2px(118f))
            .setBeautySkinViewOn(true)//是否开启美肤模块
            .setFlashLightOn(true)//是否开启闪光灯
            .setHasEditorPage(true)//是否开启直接编辑模式
            .setTimelineTimeIndicator(true)//是否显示视频时间指示器
            .build();

    public static EditorCreateInfo createEditorInfo(String videoPath, String thumbPath) {
        // Later calls reuse the same object, so a reference returned earlier sees the paths set by
        // the most recent call.
        if (editorInfo == null) {
            editorInfo = new EditorCreateInfo();
            editorInfo.setSessionCreateInfo(sessionInfo);
            editorInfo.setNextIntent(null);
            editorInfo.setOutputThumbnailSize(768, 1280);
        }
        editorInfo.setOutputVideoPath(videoPath);
        editorInfo.setOutputThumbnailPath(thumbPath);
        return editorInfo;
    }

    public static void init(Context context) {

        if (initialized) {
            return;
        }
        // The flag is set before any work, so a second call returns at once even if the background
        // task below has not finished or has failed.
        initialized = true;
        com.duanqu.qupai.upload.a upload = com.duanqu.qupai.upload.a.getInstance();
        upload.setQupaiAuthListener(new j() {

            @Override
            public void onAuthError(int errorCode, String message) {
                Logger.e("qupai:%s", "errorCode=" + errorCode + "message=" + message);
            }

            @Override
            public void onAuthComplte(int type, String msg) {
                Logger.e("qupai:初始化完成 %s %s", type, msg);
            }
        });

        // The network and reflection work runs on an `AsyncTask` worker thread. The listener above
        // was already registered on the calling thread.
        new SdkInitTask().execute();
    }

    private static class SdkInitTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... unused) {
            com.duanqu.qupai.upload.a upload = com.duanqu.qupai.upload.a.getInstance();

            try {
                // Reflection writes the application context into the singleton's private `context`
                // field. If the field is absent or not accessible, the stack trace is printed and
                // initialisation goes on without it.
                Field contextField = upload.getClass().getDeclaredField("context");
                contextField.setAccessible(true);
                contextField.set(upload, App.appContext);
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }

            //初始化
            AppConfig.appkey = "YOUR_QUPAI_APP_KEY";             //AppKey
            AppConfig.space = "YOUR_QUPAI_SPACE";             //AppKey对应的空间名
            AppConfig.appSecret = "YOUR_QUPAI_APP_SECRET"; //AppKey对应的AppSecret

            // The credentials are built from the `AppConfig` values set just above plus the app's
            // package name and the result of `n.getSingInfo`; those same fields become the request
            // parameters below.
            com.duanqu.qupai.model.AppCredentials credentials = null;
            try {
                credentials = new com.duanqu.qupai.model.AppCredentials();
                credentials.setAppkey(AppConfig.appkey);
                credentials.setAppsecret(AppConfig.appSecret);
                credentials.setPackageName(App.appContext.getPackageName());
                credentials.setSignature(n.getSingInfo(App.appContext));
                credentials.setQuid("YOUR_QUPAI_SPACE");
                // A `MalformedURLException` while building this request is only printed, and the
                // client-info step below still runs.
                new com.duanqu.qupai.upload.h(
                        credentials.getQuid(),
                        "http://auth.qupai.me/auth")
                        .addParameter("appKey", credentials.getAppkey())
                        .addParameter("appSecret", credentials.getAppsecret())
                        .addParameter("packageName", credentials.getPackageName())
                        .addParameter("signature", credentials.getSignature())
                        .addParameter("quid", credentials.getQuid())
                        .setCustomUserAgent("AuthService")
                        .setMaxRetries(2)
                        .startAuth();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            //Client_Info
            com.duanqu.qupai.common.GlobalConfig globalConfig = new com.duanqu.qupai.common.GlobalConfig(App.appContext);
            // A persisted flag limits the client-info upload to the first run on a device; after
            // that, the task ends here.
            boolean first = globalConfig.getBooleanGlobalItem("qupai.minisdk.client.info", false);
            if (first) {
                return null;
            }
            // The flag is saved before the upload is attempted, so a failed or thrown upload is
            // not tried again on a later launch.
            globalConfig.saveGlobalConfigItem("qupai.minisdk.client.info", true);
            try {
                DeviceInfo clientInfo = new DeviceInfo();
                final String androidID = Settings.Secure.getString(App.appContext.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                // The device id is a UUID whose high 64 bits are the hash of the Android ID and
                // whose low 64 bits take the IMEI string's hash in their upper 32 bits.
                String deviceId = new UUID(
                        androidID.hashCode(),
                        ((long) DensityUtils.getImei(App.appContext).hashCode()
                                << 32)
                                |
                                "".hashCode())
                        .toString();
                // `DensityUtils.getImei` is called again for each field and header that needs the
                // IMEI rather than read once.
                clientInfo.setDeviceId(deviceId);
                clientInfo.setImei(DensityUtils.getImei(App.appContext));
                clientInfo.setMachion(Build.BRAND + Build.MODEL);
                clientInfo.setRom(Build.BRAND);
                clientInfo.setRomVersion(Build.VERSION.CODENAME);
                clientInfo.setSysVersion(Build.VERSION.SDK);
                clientInfo.setFlatform("Android");

                com.duanqu.qupai.upload.b trackInfo = new com.duanqu.qupai.upload.b(
                        DensityUtils.getImei(App.appContext),
                        "http://log.qupai.me/logger/clientinfo");
                ((com.duanqu.qupai.upload.b) trackInfo.addHeader("X-Qupai-Sdk", DensityUtils.getImei(App.appContext))
                        .addHeader("X-Qupai-UA", AppConfig.appkey + "/" + AppConfig.space)
                        .setJson(toJson(clientInfo)))
                        .setCustomUserAgent("Android1.0")
                        .setMaxRetries(2)
                        .startTrack();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Serialises with Jackson's `ObjectMapper`. The generator also writes the object to standard
     * output, and the returned text comes from `writeValueAsString`. The result is null if either
     * write throws `IOException`.
     */
    private static String toJson(DeviceInfo clientInfo) {
        ObjectMapper jsonMapper = new ObjectMapper();
        String jsonContent = null;
        try {
            JsonGenerator jsonGenerator =
                    jsonMapper.getJsonFactory().createJsonGenerator(
                            System.out, JsonEncoding.UTF8);
            jsonGenerator.writeObject(clientInfo);
            jsonContent = jsonMapper.writeValueAsString(clientInfo);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return jsonContent;
    }

}
