package com.duanqu.qupai.upload;

import java.util.Map;

/**
 * Stands in for the Qupai SDK's usage event record: a name, its time and optional parameters.
 */
public class TrackEvent {

    private String _Name;
    private Map<String, String> _Params;
    private long _Time;

    public void setName(String name) {
        _Name = name;
    }

    public void setParams(Map<String, String> params) {
        _Params = params;
    }

    /**
     * Milliseconds since the epoch.
     */
    public void setTime(long time) {
        _Time = time;
    }
}
