/*
 * Key-frame values of one animation track, plus a test comparing them against values derived from
 * the canvas size.
 */
package com.duanqu.qupai.stage.watermark;

// Field names are the JSON keys of a key frame.
public class MVKeyFrame {
    public float  cx;
    public float  cy;
    public float  a;
    public float  fx;
    public float  fy;
    public float  fw;
    public float  fh;
    public float  w;
    public float  h;
    /**
     * MVAnimation.Track counts any frame below this default as translucent.
     */
    public float  alpha = 100;
    public float  t;
    public float  x;
    public float  y;
    public String filter;
    public String track;

    /**
     * For a 480x480 canvas: a, fx and fy must be 0; w and h must be 1; fw and fh must be 480; cx,
     * cy, x and y must be 240. Comparisons are exact; alpha and t are ignored.
     */
    public boolean isTrivial(float width, float height) {
        //filter/track is not considered trivial
        if (a != 0
                || fx != 0 || fy != 0
                || w != 1 || h != 1
                || fw != width || fh != height
                || cx != width / 2 || cy != height / 2
                || x != width / 2 || y != height / 2) {
            return false;
        }
        return true;
    }
}
