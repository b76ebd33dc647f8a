/*
 * Actor carrying a video source string and an optional time remapper.
 */
package com.duanqu.qupai.stage.scene;

public class PlanarVideoActor extends Actor{
	
	public String src;
    public TimeRemapper timeRemapper;
}
