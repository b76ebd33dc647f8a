/*
 * Computes MD5 digests of files and UTF-8 strings as lowercase hex, either in full 32-character
 * form or as a 16-character form cut from the middle. Both paths format the digest bytes with
 * toHex. Both return an empty string for missing input or on failure, except that the string path
 * first falls back to ByteEncoder.encode.
 */
package me.jaldavan.util.helper;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;

import me.jaldavan.util.FileUtils;

public class Md5Utils {

    public static String fileMd5(File file) {
        return fileMd5(file, 32);
    }

    public static String fileMd5(File file, int length) {
        if (file == null || !file.exists()) {
            return "";
        }

        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            // The file is read in 1 KB chunks, so memory use does not grow with file size.
            byte[] buffer = new byte[1024];
            MessageDigest digest = MessageDigest.getInstance("MD5");

            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }

            String result = toHex(digest.digest());
            // A length of 16 keeps hex characters 8 through 23, the middle half of the digest; any
            // other length returns all 32.
            if (length == 16 && result.length() == 32) {
                return result.substring(8, 24);
            } else {
                return result;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FileUtils.closeQuietly(in);
        }

        return "";
    }

    // get MD5 value
    public static String md5(String origin) {
        return md5(origin, 32);
    }

    public static String md5(String origin, int length) {
        if (origin == null || origin.length() <= 0) {
            return "";
        }

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            if (length == 16) {
                return toHex(md.digest(origin.getBytes("utf-8"))).substring(8, 24);
            } else {
                return toHex(md.digest(origin.getBytes("utf-8")));
            }
        } catch (Exception e) {
            // On failure, the UTF-8 bytes are passed to ByteEncoder.encode and returned as a
            // string; if that also fails, the result is empty.
            try {
                byte[] bResult = ByteEncoder.encode(origin.getBytes("utf-8"));
                return new String(bResult);
            } catch (Exception e1) {
            }
        }

        return "";
    }

    // convert byte array to hex string
    public static String toHex(byte[] buffer) {
        if (buffer == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder(buffer.length * 2);
        for (byte b : buffer) {
            // Masking turns the signed byte into a value from 0 to 255, and a single digit is
            // padded with a zero: -1 becomes ff and 10 becomes 0a.
            String str = Integer.toString(b & 0xFF, 16);
            if (str.length() == 1) {
                str = '0' + str;
            }
            sb.append(str);
        }
        return sb.toString();
    }
}
