/*
 * Returns the URI of the file sound.mp3 inside the given media source.
 */
package com.duanqu.qupai.asset;

public class MediaHelper {

    public static String getMVSound(MediaSource media){

        return media.getMediaURIString("sound.mp3");

    }

}
