package com.duanqu.qupai.engine.session;

import java.io.Serializable;

/**
 * Stands in for the Qupai SDK's session settings: the output limits and video size a recording
 * session is created with. It travels in the recorder's intent, so it is Serializable.
 */
public interface SessionInfo extends Serializable {

    /**
     * Longest clip in seconds.
     */
    float getOutputDurationLimit();

    int getOutputVideoFramerate();

    int getVideoWidth();

    int getVideoHeight();
}
