package com.tencent.mm.sdk.modelmsg;

/**
 * Stands in for the WeChat SDK's WXWebpageObject (com.tencent.mm.sdk.modelmsg), which no registry
 * serves: a link to a web page.
 */
public class WXWebpageObject implements WXMediaMessage.IMediaObject {

    public String webpageUrl;

    @Override
    public boolean checkArgs() {
        return webpageUrl != null && webpageUrl.length() > 0;
    }
}
