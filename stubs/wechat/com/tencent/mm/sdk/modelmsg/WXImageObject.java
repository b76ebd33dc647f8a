package com.tencent.mm.sdk.modelmsg;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * Stands in for the WeChat SDK's WXImageObject (com.tencent.mm.sdk.modelmsg), which no registry
 * serves: image content given as bytes, a local file path or an address.
 */
public class WXImageObject implements WXMediaMessage.IMediaObject {

    public byte[] imageData;
    public String imagePath;
    public String imageUrl;

    public WXImageObject() {
    }

    public WXImageObject(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        imageData = out.toByteArray();
    }

    @Override
    public boolean checkArgs() {
        return (imageData != null && imageData.length > 0)
                || (imagePath != null && imagePath.length() > 0)
                || (imageUrl != null && imageUrl.length() > 0);
    }
}
