/*
 * A plain holder for one album folder in the picker: its name, path, cover path, counts, checked
 * flag, type and list of media.
 */
package me.jaldavan.component.picture.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 相册文件夹：名称、路径、封面、图片数、选中数和其中的媒体
 */
public class PictureMediaFolder {

    private String name;
    private String path;
    private String firstImagePath;
    /**
     * imageNum and checkedNum are stored as they are set and are not worked out from images, so
     * callers must keep them in step.
     */
    private int imageNum;
    private int checkedNum;
    private boolean checked;
    /**
     * This starts at 0, unlike PictureMedia, whose type defaults to 1.
     */
    private int type;
    private List<PictureMedia> images = new ArrayList<>();

    public PictureMediaFolder() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getFirstImagePath() {
        return firstImagePath;
    }

    public void setFirstImagePath(String firstImagePath) {
        this.firstImagePath = firstImagePath;
    }

    public int getImageNum() {
        return imageNum;
    }

    public void setImageNum(int imageNum) {
        this.imageNum = imageNum;
    }

    public int getCheckedNum() {
        return checkedNum;
    }

    public void setCheckedNum(int checkedNum) {
        this.checkedNum = checkedNum;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * This returns the live list, so adding to it changes this folder.
     */
    public List<PictureMedia> getImages() {
        return images;
    }

    public void setImages(List<PictureMedia> images) {
        // Null becomes a new empty list, so getImages never returns null; a non-null list is kept
        // as given, not copied.
        this.images = images != null ? images : new ArrayList<PictureMedia>();
    }
}
