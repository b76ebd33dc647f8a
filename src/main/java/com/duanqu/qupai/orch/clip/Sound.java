/*
 * A sound holding duration, sample rate and a clip list created on the first addClip.
 */
package com.duanqu.qupai.orch.clip;

import java.util.ArrayList;

public class Sound {
    public ArrayList<Clip> vClip;

    public long duration;
    public int sampleRate;

    public void addClip(Clip clip) {
        if(null == vClip)
            vClip = new ArrayList<Clip>();
        vClip.add(clip);
    }

}
