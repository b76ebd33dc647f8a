/*
 * Geometry holding per-frame vertex data in raw byte arrays; setLayout records the counts and
 * allocates both arrays.
 */
package com.duanqu.qupai.stage.scene;

public class VertexAnimationData implements Geometry{
    public int frameCount;
    public int vertexCount;
    public int vertexSize;
    public byte[] timeData;
    public byte[] arrayData;
    
    public void setLayout(int frameCount, int vertexCount, int vertexSize) { 
        this.frameCount = frameCount;
        this.vertexCount = vertexCount;
        this.vertexSize = vertexSize;

        // Four bytes per frame, e.g. 10 frames give 40 bytes; arrayData for 10 frames of 4
        // vertices of 8 bytes is 320 bytes.
        timeData = new byte[Float.SIZE / 8 * frameCount];
        arrayData = new byte[vertexSize * vertexCount * frameCount];
        
        
    }
}
