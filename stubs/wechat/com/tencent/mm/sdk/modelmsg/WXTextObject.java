package com.tencent.mm.sdk.modelmsg;

/**
 * Stands in for the WeChat SDK's WXTextObject (com.tencent.mm.sdk.modelmsg), which no registry
 * serves: text content.
 */
public class WXTextObject implements WXMediaMessage.IMediaObject {

    public String text;

    @Override
    public boolean checkArgs() {
        return text != null && text.length() > 0;
    }
}
