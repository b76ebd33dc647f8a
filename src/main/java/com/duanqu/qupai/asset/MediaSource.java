/*
 * Gives URIs for a media bundle's scene, descriptor and named files.
 */
package com.duanqu.qupai.asset;

public interface MediaSource {

    /** 获取场景地址 */
    String getSceneURL();

    /** 获取描述符资源uri */
    String getMediaURIString();

    String getMediaURIString(String fileName);

}
