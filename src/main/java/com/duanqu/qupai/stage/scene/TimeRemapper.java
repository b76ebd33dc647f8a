/*
 * Ordered list of keys, each mapping a start-end span to an in-out range with a stretch flag; keys
 * keep the order they were added in.
 */
package com.duanqu.qupai.stage.scene;

import java.util.ArrayList;

public class TimeRemapper extends ArrayList<TimeRemapper.Key>{

    /**
     * In and out points arrive as float and are widened to double in the key.
     */
    public void addKey(double nStartTime, double nEndTime, float nInPoint, float nOutPoint, boolean bStretch )
    {
        Key key = new Key();
        key.startTime = nStartTime;
        key.endTime = nEndTime;
        key.inPoint = nInPoint;
        key.outPoint = nOutPoint;
        key.stretch = bStretch;
        this.add( key );
    }

    public static class Key {
        public double startTime;
        public double endTime;
        public double inPoint;
        public double outPoint;
        public boolean stretch;
    }
}
