/*
 * Lets a loaded object receive its source URI and validate itself.
 */
package com.duanqu.qupai.stage.watermark;

import java.net.URI;

public interface UriValidatable {
    void setURI(URI uri);
    boolean validate();
}
