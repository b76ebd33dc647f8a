/*
 * Frame entry that MVSequence reads when it builds freeze keys.
 */
package com.duanqu.qupai.stage.watermark;

public class FrameInfo {
    public float    t;
    public boolean freeze;
    public float   ft;

}
