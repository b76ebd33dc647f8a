/*
 * Skin beautifier settings; the two-argument constructor keeps the no-argument defaults and
 * replaces only level and radius.
 */
package com.duanqu.qupai.stage.watermark;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SkinBeautifier {

    @JsonProperty
    public int level;
    public float	skinRed;
    public float	skinBlue;
    public float	sigma;

    @JsonProperty
    public int radius;

    public SkinBeautifier(){
        level = 7;
        // Stored as fractions of 0xFF, so both fall between 0 and 1.
        skinRed = (float)0x7F / 0xFF;
        skinBlue = (float)0x8C / 0xFF;
        sigma = 2.0f;
    }

    public SkinBeautifier(int level,int radius){
        this();
        this.level = level;
        this.radius = radius;
    }

}
