/*
 * Resource whose URL is exactly the given source string.
 */
package com.duanqu.qupai.stage.scene;

public class UrlSource extends Resource {
    public String src;

    public UrlSource(String src) {
        this.src = src;
    }

    public String getURL() {
        return src;
    }
}
