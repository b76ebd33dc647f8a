package com.duanqu.qupai.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stands in for the Qupai SDK's signing-certificate helper, whose result the SDK sends with its
 * licence request.
 */
public final class n {

    private static final String TAG = "SignInfo";

    private n() {
    }

    /**
     * MD5 of the app's first signing certificate in upper-case hex, or "" when the package
     * information cannot be read.
     */
    public static String getSingInfo(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            if (signatures == null || signatures.length == 0) {
                return "";
            }
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            return Md5Utils.byteArrayToHex(md5.digest(signatures[0].toByteArray()));
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "package not found", e);
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "no MD5", e);
        }
        return "";
    }
}
