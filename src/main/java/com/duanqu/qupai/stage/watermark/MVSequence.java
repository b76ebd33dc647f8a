/*
 * Named list of frame entries. It can add a blit render pass for a resource under a root group,
 * and it derives freeze keys for time remapping from the frames.
 */
package com.duanqu.qupai.stage.watermark;

import com.duanqu.qupai.stage.scene.ActorGroup;
import com.duanqu.qupai.stage.scene.BlendMode;
import com.duanqu.qupai.stage.scene.RenderPass;
import com.duanqu.qupai.stage.scene.Resource;
import com.duanqu.qupai.stage.scene.TimeRemapper;

import java.util.ArrayList;

public class MVSequence {

    public String                 name;
    public ArrayList<FrameInfo> frames;

    public void addAnimation(ActorGroup root, Resource id, BlendMode blend, int w, int h, boolean normalizeColor) {
        ActorGroup group = new ActorGroup();

        RenderPass pass = group.addPass();
        pass.addVertexShader("AnimatedBlit.vsh");
        pass.addFragmentShader("Blit.fsh");


        pass.addTexture("sTexture", id);

        root.addChild(group);
    }

    /**
     * Each frame with freeze set, except the last, adds one key. The key spans its t/30 up to
     * (next t + 1)/30, and frame.t/30 is passed for both remaining times. For example, t 30
     * followed by t 59 gives a key from 1 s to 2 s with 1 s twice.
     */
    public TimeRemapper getTimeRemapper(){
        TimeRemapper remapper = new TimeRemapper();

        for(int index = 0; index < frames.size();index++){
            FrameInfo frame = frames.get(index);

            if(frame.freeze && index < frames.size()-1){
                FrameInfo next = frames.get(index+1);
                float start = frame.t/MVAnimation.FRAME_RATE;
                float endTime = (next.t+1)/MVAnimation.FRAME_RATE;
                remapper.addKey(start,endTime,
                        frame.t/MVAnimation.FRAME_RATE,
                        frame.t/MVAnimation.FRAME_RATE,true);
            }
        }

        return remapper ;
    }

}
