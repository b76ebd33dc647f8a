/*
 * Actor for one stream of a video source, with optional time remapping and blending.
 */
package com.duanqu.qupai.stage.scene;

import com.fasterxml.jackson.annotation.JsonInclude;

public final class VideoActor extends Actor{

    public String src;

    public TimeRemapper timeRemapper;

    public int streamIndex;

    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public BlendMode blendMode;
}
