/*
 * Abstract base for a timed clip with a time range, weight and group; Jackson serializes getKind,
 * so the kind is written out.
 */
package com.duanqu.qupai.orch.clip;

import com.fasterxml.jackson.annotation.JsonProperty;

public abstract class Clip {

    public enum ClipKind {
        FileClip;
    }

    // time range of the clip
    public long endTime;
    public long startTime;

    public float weight = 1.0f;
    public int groupID = 0;

    @JsonProperty
    public abstract ClipKind getKind();

}
