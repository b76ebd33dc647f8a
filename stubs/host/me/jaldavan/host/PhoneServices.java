package me.jaldavan.host;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;

import com.igexin.sdk.PushManager;

import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import me.jaldavan.stub.server.ApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the phone itself does for the app, outside it: the permission dialog, the camera app, the
 * gallery ({@link Gallery}) and the push service's delivery.
 * <ul>
 *   <li>The phone has an Android ID, 64 random bits as 16 hex digits, made at its first start.</li>
 *   <li>A permission request (the system's REQUEST_PERMISSIONS activity) is answered as the
 *       phone's user allowing it: the permissions are granted and the requesting activity gets
 *       onRequestPermissionsResult with all of them granted.</li>
 *   <li>The camera app (com.android.camera2) takes ACTION_IMAGE_CAPTURE and ACTION_VIDEO_CAPTURE:
 *       it writes a 1280x960 JPEG, or a video (6 s, or the EXTRA_DURATION_LIMIT if shorter, see
 *       {@link MediaMaker}), to the EXTRA_OUTPUT uri (a file uri or a FileProvider content uri)
 *       and returns RESULT_OK; without EXTRA_OUTPUT a picture comes back as the "data" thumbnail,
 *       a video as a new gallery item's uri.</li>
 *   <li>Pushes: what the server stand-in hands the push service for this phone's push id (the
 *       GeTui client id) reaches the app through the GeTui stand-in's delivery, in order, each
 *       once, while the push SDK runs; as the push service keeps them, those sent while it is
 *       stopped arrive when it runs again.</li>
 * </ul>
 */
final class PhoneServices {

    private static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
    private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";
    /** Activity's "who" for the results of a permission request. */
    private static final String PERMISSIONS_WHO = "@android:requestPermissions:";
    private static final ComponentName CAMERA = new ComponentName("com.android.camera2",
            "com.android.camera.CaptureActivity");
    private static final int VIDEO_SECONDS = 6;

    private final Application app;
    private final PrintStream out;
    /** Pushes already handed to the app, by push id. */
    private final Map<String, Integer> delivered = new HashMap<>();
    private int pushNumber;

    private PhoneServices(Application app, PrintStream out) {
        this.app = app;
        this.out = out;
    }

    /**
     * Gives the phone its Android ID, installs the gallery and the camera app; returns the services
     * for the phone's hooks.
     */
    static PhoneServices install(Application app, PrintStream out) throws IOException {
        Gallery.install(app);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID,
                String.format("%016x", new Random().nextLong()));
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.addActivityIfNotPresent(CAMERA);
        for (String action : new String[]{MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE}) {
            IntentFilter filter = new IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            packages.addIntentFilterForActivity(CAMERA, filter);
        }
        return new PhoneServices(app, out);
    }

    /**
     * Answers an intent that no activity of the app takes, started by caller with requestCode;
     * false when the phone has nothing for it.
     */
    boolean answer(Activity caller, Intent intent, int requestCode) throws IOException {
        if (caller == null) {
            return false;
        }
        String action = intent.getAction();
        if (REQUEST_PERMISSIONS.equals(action)) {
            allow(caller, intent, requestCode);
            return true;
        }
        if (MediaStore.ACTION_IMAGE_CAPTURE.equals(action) || MediaStore.ACTION_VIDEO_CAPTURE.equals(action)) {
            capture(caller, intent, requestCode, MediaStore.ACTION_VIDEO_CAPTURE.equals(action));
            return true;
        }
        return false;
    }

    private void allow(Activity caller, Intent intent, int requestCode) {
        String[] names = intent.getStringArrayExtra(PERMISSION_NAMES);
        if (names == null && shadowOf(caller).getLastRequestedPermission() != null) {
            names = shadowOf(caller).getLastRequestedPermission().requestedPermissions;
        }
        if (names == null) {
            names = new String[0];
        }
        shadowOf(app).grantPermissions(names);
        int[] results = new int[names.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        out.println("(the phone's user allowed " + String.join(", ", names) + ")");
        Intent data = new Intent().putExtra(PERMISSION_NAMES, names).putExtra(PERMISSION_RESULTS, results);
        shadowOf(caller).internalCallDispatchActivityResult(PERMISSIONS_WHO, requestCode, Activity.RESULT_OK, data);
    }

    private void capture(Activity caller, Intent intent, int requestCode, boolean video) throws IOException {
        Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Intent data = null;
        if (output == null && !video) {
            Bitmap thumbnail = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
            thumbnail.eraseColor(0xFF6A8CAF);
            data = new Intent().putExtra("data", thumbnail);
            out.println("(the camera took a picture)");
        } else {
            File file = output == null
                    ? new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/VID_" + System.currentTimeMillis() + ".mp4")
                    : fileOf(output);
            File made = file != null ? file : File.createTempFile("capture", video ? ".mp4" : ".jpg");
            if (video) {
                int limit = intent.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0);
                int seconds = limit > 0 ? Math.min(limit, VIDEO_SECONDS) : VIDEO_SECONDS;
                MediaMaker.video(made, seconds);
                out.println("(the camera filmed " + seconds + " s: " + (file != null ? file : output) + ")");
            } else {
                MediaMaker.picture(made, 1280, 960, (int) (System.currentTimeMillis() / 1000));
                out.println("(the camera took a picture: " + (file != null ? file : output) + ")");
            }
            if (file == null) {
                try (OutputStream stream = app.getContentResolver().openOutputStream(output)) {
                    Files.copy(made.toPath(), stream);
                }
            }
            if (output == null) {
                data = new Intent().setData(Gallery.add(file));
            }
        }
        if (requestCode >= 0) {
            shadowOf(caller).callOnActivityResult(requestCode, Activity.RESULT_OK, data);
        }
    }

    /**
     * The file behind a uri the camera is to write: a file uri's path, or the file that a
     * FileProvider (the app's) maps its content uri to; null for another content uri, which is
     * written through its stream.
     */
    private File fileOf(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return new File(uri.getPath());
        }
        ProviderInfo provider = app.getPackageManager().resolveContentProvider(uri.getAuthority(), 0);
        try {
            Class<?> fileProvider = Class.forName("android.support.v4.content.FileProvider");
            if (provider == null || !fileProvider.isAssignableFrom(Class.forName(provider.name))) {
                return null;
            }
            Method strategyOf = fileProvider.getDeclaredMethod("getPathStrategy",
                    android.content.Context.class, String.class);
            strategyOf.setAccessible(true);
            Object strategy = strategyOf.invoke(null, app, uri.getAuthority());
            Method fileFor = strategy.getClass().getDeclaredMethod("getFileForUri", Uri.class);
            fileFor.setAccessible(true);
            File file = (File) fileFor.invoke(strategy, uri);
            file.getParentFile().mkdirs();
            return file;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /** Hands the app the pushes for this phone's push id that it has not had yet. */
    void deliverPushes() {
        PushManager sdk = PushManager.getInstance();
        String pushId = sdk.getClientid(app);
        if (pushId == null) {
            return;
        }
        List<String> pushes;
        try {
            pushes = ApiServer.pushesTo(pushId);
        } catch (IllegalStateException e) {
            return; // no server stand-in running
        }
        int done = delivered.getOrDefault(pushId, 0);
        while (done < pushes.size()) {
            pushNumber++;
            byte[] payload = pushes.get(done).getBytes(StandardCharsets.UTF_8);
            if (!sdk.deliverMessage("host-task-" + pushNumber, "host-msg-" + pushNumber, payload)) {
                break;
            }
            out.println("(a push arrived: " + pushes.get(done) + ")");
            done++;
        }
        delivered.put(pushId, done);
    }
}
