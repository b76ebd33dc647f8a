/*
 * Node of an effect graph loaded from JSON. The "src" string lists the ids of source effects, and
 * resolve turns them into references once all effects exist. topoMark is left for the caller's
 * depth-first sort.
 */
package com.duanqu.qupai.stage.watermark;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

public class MVEffect {
    public int                   topoMark; //-1: visiting; 1: visited

    public int          eid;
    public EffectInfo   info;
    public String       filterName;
    public String       video;
    private int[]       sourceIDList;
    public MVEffect[]   src;
    public String       range;

    /**
     * Linear search per id: an unmatched id leaves a null slot, and when eids repeat the last
     * match wins.
     */
    public void resolve(ArrayList<MVEffect> effects) {
        if (sourceIDList == null) {
            src = new MVEffect[0];
        } else {
            src = new MVEffect[sourceIDList.length];
            for (int i = 0; i < sourceIDList.length; ++i) {
                for (MVEffect effect : effects) {
                    if (effect.eid == sourceIDList[i]) {
                        src[i] = effect;
                    }
                }
            }
        }
    }

    /**
     * For example, "3,7" gives ids 3 and 7. Null or empty means no sources. Parts with spaces or
     * non-digits throw NumberFormatException.
     */
    @JsonProperty("src")
    public void setSourceList(String sources) {
        if (TextUtils.isEmpty(sources)) {
            sourceIDList = null;
        } else {
            String[] ids = sources.split(",");
            sourceIDList = new int[ids.length];
            for (int i = 0; i < ids.length; ++i) {
                sourceIDList[i] = Integer.parseInt(ids[i]);
            }
        }
    }
}
