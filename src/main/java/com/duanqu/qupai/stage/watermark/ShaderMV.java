/*
 * Template loaded from JSON: canvas size, animations, filters, effects, freeze sequences, music
 * fields and the URI it came from. validate checks the canvas size, resolves effect sources and
 * reorders effects so each follows all its sources. It then validates every animation, stopping at
 * the first failure.
 */
package com.duanqu.qupai.stage.watermark;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.net.URI;
import java.util.ArrayList;

public class ShaderMV implements UriValidatable{
    private static final String TAG = "MVTemplate";

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public ArrayList<MVAnimation>   animations;
    public String name;

    /**
     * Used when the JSON omits them; validate rejects a zero width or height.
     */
    public int width = 480;
    public int height = 480;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public ArrayList<MVFilter>  filters;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public ArrayList<MVEffect>  effects;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public ArrayList<MVSequence>  freeze;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public float[]  time;

    private URI _ContentURI;

    public String icon;
    public String music;


    public String musicIcon;

    public ArrayList<Integer> musicId;

    public String musicName;

    public String sound;

    public URI getURI() {

        return _ContentURI ;
    }

    @Override
    public void setURI(URI _ContentURI) {
        this._ContentURI = _ContentURI;
    }

    @Override
    public boolean validate() {

        if (width == 0 || height == 0) {
            Log.e(TAG, "invalid canvas size: " + width + ", " + height);
            return false;
        }

        // Every effect must be resolved before sorting, because topoVisit walks the src arrays.
        // effects is then replaced by a fresh list that topoVisit fills in post-order, so on
        // success sources come first. On failure the list stays partial.
        if (effects != null) {
            for (MVEffect effect : effects) {
                effect.resolve(effects);
            }

            ArrayList<MVEffect> unsorted = effects;

            effects  = new ArrayList<MVEffect>();
            for (MVEffect effect : unsorted) {
                if (!topoVisit(effect)) {
                    return false;
                }
            }
        }

        if (animations != null) {
            for (MVAnimation animation : animations) {
                if (!animation.validate()) {
                    return false;
                }
            }
        }

        return true;
    }

    // return false if not a DAG
    private boolean topoVisit(MVEffect node) {
        // -1 means the node is on the current path, so meeting it again is a cycle, e.g. A
        // sourcing B sourcing A. 1 means it was already emitted, so it is not added twice.
        if (node.topoMark < 0) {
            Log.e(TAG, "MVEffect graph is not a DAG: invalid node found:" + node.eid);
            return false;
        }
        if (node.topoMark > 0) {
            return true;
        }

        node.topoMark = -1; //mark temporary state

        for (MVEffect predecessor : node.src) {
            if (!topoVisit(predecessor)) {
                return false;
            }
        }

        node.topoMark = 1;
        effects.add(node);

        return true;
    }
}
