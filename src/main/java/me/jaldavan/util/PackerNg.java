/*
 * Finds the market name by reading back from the end of the installed APK: first the trailing
 * magic, then the two length bytes before it, then the name before those. getMarket reads the file
 * once under the class lock and caches the result. A failed or missing read is cached as an empty
 * string, so later calls return the default without opening the file again.
 */
package me.jaldavan.util;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;

/**
 * Reads the market (channel) name that the packer-ng build step writes into the APK's zip
 * comment: the name, its length as two little-endian bytes, then the magic "!ZXK!".
 */
public class PackerNg {

    private static final byte[] MAGIC = "!ZXK!".getBytes(Charset.forName("UTF-8"));

    private static String cachedMarket;

    public static synchronized String getMarket(Context context, String defaultMarket) {
        if (cachedMarket == null) {
            String market = null;
            try {
                market = readMarket(new File(context.getApplicationInfo().sourceDir));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Storing "" instead of null marks the read as done, so a failure is not retried.
            cachedMarket = market == null ? "" : market;
        }
        return TextUtils.isEmpty(cachedMarket) ? defaultMarket : cachedMarket;
    }

    private static String readMarket(File apk) throws IOException {
        if (apk == null || !apk.isFile()) {
            return null;
        }
        RandomAccessFile raf = new RandomAccessFile(apk, "r");
        try {
            long length = raf.length();
            // The file must hold at least the magic plus the two length bytes.
            if (length < MAGIC.length + 2) {
                return null;
            }
            byte[] magic = new byte[MAGIC.length];
            raf.seek(length - MAGIC.length);
            raf.readFully(magic);
            for (int i = 0; i < MAGIC.length; i++) {
                if (magic[i] != MAGIC[i]) {
                    return null;
                }
            }
            raf.seek(length - MAGIC.length - 2);
            // Little-endian: bytes 0x0A then 0x00 give a size of 10.
            int size = (raf.read() & 0xFF) | ((raf.read() & 0xFF) << 8);
            // Zero sizes and sizes larger than the bytes before the length field are rejected, so
            // the next seek cannot go before the start of the file.
            if (size <= 0 || size > length - MAGIC.length - 2) {
                return null;
            }
            byte[] data = new byte[size];
            raf.seek(length - MAGIC.length - 2 - size);
            raf.readFully(data);
            // Surrounding whitespace is trimmed from the name.
            return new String(data, "UTF-8").trim();
        } finally {
            raf.close();
        }
    }
}
