/*
 * Records named events, optionally with string parameters, in one static list shared by the whole
 * process, and hands that list to TrackUploader after each addition.
 */
package com.duanqu.qupai.tracking;

import android.content.Context;

import com.duanqu.qupai.upload.TrackEvent;
import com.duanqu.qupai.upload.TrackUploader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EventReporter {
    static List<TrackEvent> events = new ArrayList<TrackEvent>();
    public static void onEvent(String event,Context context){
        TrackEvent te = new TrackEvent();
        te.setName(event);
        te.setTime(System.currentTimeMillis());
        events.add(te);
        // Each call passes the whole list to startTrack; once the tenth event has been passed
        // along with the nine before it, the list is cleared.
        TrackUploader.getInstance().startTrack(events,context);
        if(events.size()>=10){
            events.clear();
        }
    }

    /**
     * 用户自定义事件统计
     * @param eventId
     * @param params
     */
    public static void onEvent(String eventId,Map<String,String> params,Context context){
        TrackEvent te = new TrackEvent();
        te.setName(eventId);
        te.setTime(System.currentTimeMillis());
        te.setParams(params);
        events.add(te);
        TrackUploader.getInstance().startTrack(events,context);
        if(events.size()>=10){
            events.clear();
        }
    }
}
