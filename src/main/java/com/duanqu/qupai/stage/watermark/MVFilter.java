/*
 * Named filter data: a fragment string and a list of image strings.
 */
package com.duanqu.qupai.stage.watermark;

public class MVFilter {
    public String name;
    public String fragment;

    public String[]	images;


}
