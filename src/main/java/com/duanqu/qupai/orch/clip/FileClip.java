/*
 * A clip whose source path src is serialized by Jackson; its kind is always FileClip.
 */
package com.duanqu.qupai.orch.clip;

import com.fasterxml.jackson.annotation.JsonProperty;

public class FileClip extends Clip {
    @JsonProperty
    public String src;

    @Override
    public ClipKind getKind() {
        return ClipKind.FileClip;
    }
}
