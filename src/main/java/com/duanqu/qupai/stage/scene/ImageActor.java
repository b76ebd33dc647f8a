/*
 * Actor leaf that carries an image source string.
 */
package com.duanqu.qupai.stage.scene;

public class ImageActor  extends Actor{

    public String src;
}
