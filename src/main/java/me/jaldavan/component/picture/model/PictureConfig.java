/*
 * Holds picker settings gathered with the nested Builder and carries them between screens as a
 * Parcelable. Instances are made through Builder, which fills one private instance field by field,
 * or from a Parcel. The Parcel constructor reads fields in exactly the order writeToParcel writes
 * them, and the selected media travel as a typed list of PictureMedia. Fields start at the
 * defaults below, so an option that is never set keeps its default.
 */
package me.jaldavan.component.picture.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片选择器的配置，由 {@link Builder} 生成，以 "function_config" 传给选择界面。
 * type：1 图片，2 视频；selectMode：1 多选，2 单选，3 拍照
 */
public class PictureConfig implements Parcelable {

    /**
     * The defaults are images, multi-select and up to 9 picks, with a span count of 4.
     */
    private int type = 1;
    private int selectMode = 1;
    private int maxSelectNum = 9;
    /**
     * The Builder has no setter for imageSpanCount, enablePreview, previewVideo, checkNumMode,
     * recordVideoSecond or recordVideoQuality, so configs built through it keep these defaults.
     */
    private int imageSpanCount = 4;
    private String btnText = "完成";
    private boolean compress;
    private int compressFlag = 1;
    /**
     * compressW and compressH stay 0 unless they are set through the Builder.
     */
    private int compressW;
    private int compressH;
    private int cropSize = 1080;
    private boolean enableCrop;
    private boolean enablePreview = true;
    private boolean previewVideo = true;
    private boolean checkNumMode = true;
    private boolean loadGif;
    private boolean showCamera = true;
    private int recordVideoSecond = 60;
    private int recordVideoQuality = 1;
    private ArrayList<PictureMedia> selectMedia = new ArrayList<>();

    /**
     * The constructor is private so that outside code goes through Builder.
     */
    private PictureConfig() {
    }

    /**
     * The read order mirrors writeToParcel field for field; adding, removing or reordering a field
     * on one side only shifts every later read. Booleans come back from single bytes, where
     * non-zero means true.
     */
    protected PictureConfig(Parcel in) {
        type = in.readInt();
        selectMode = in.readInt();
        maxSelectNum = in.readInt();
        imageSpanCount = in.readInt();
        btnText = in.readString();
        compress = in.readByte() != 0;
        compressFlag = in.readInt();
        compressW = in.readInt();
        compressH = in.readInt();
        cropSize = in.readInt();
        enableCrop = in.readByte() != 0;
        enablePreview = in.readByte() != 0;
        previewVideo = in.readByte() != 0;
        checkNumMode = in.readByte() != 0;
        loadGif = in.readByte() != 0;
        showCamera = in.readByte() != 0;
        recordVideoSecond = in.readInt();
        recordVideoQuality = in.readInt();
        // Items are rebuilt with PictureMedia.CREATOR, so each one is a new object, and its
        // grid-only position field comes back as 0.
        selectMedia = in.createTypedArrayList(PictureMedia.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeInt(selectMode);
        dest.writeInt(maxSelectNum);
        dest.writeInt(imageSpanCount);
        dest.writeString(btnText);
        // Each boolean goes out as one byte, 1 or 0.
        dest.writeByte((byte) (compress ? 1 : 0));
        dest.writeInt(compressFlag);
        dest.writeInt(compressW);
        dest.writeInt(compressH);
        dest.writeInt(cropSize);
        dest.writeByte((byte) (enableCrop ? 1 : 0));
        dest.writeByte((byte) (enablePreview ? 1 : 0));
        dest.writeByte((byte) (previewVideo ? 1 : 0));
        dest.writeByte((byte) (checkNumMode ? 1 : 0));
        dest.writeByte((byte) (loadGif ? 1 : 0));
        dest.writeByte((byte) (showCamera ? 1 : 0));
        dest.writeInt(recordVideoSecond);
        dest.writeInt(recordVideoQuality);
        dest.writeTypedList(selectMedia);
    }

    @Override
    public int describeContents() {
        // The contents hold no file descriptors.
        return 0;
    }

    /**
     * Intent extras and typed lists use this to rebuild configs from a Parcel.
     */
    public static final Creator<PictureConfig> CREATOR = new Creator<PictureConfig>() {
        @Override
        public PictureConfig createFromParcel(Parcel in) {
            return new PictureConfig(in);
        }

        @Override
        public PictureConfig[] newArray(int size) {
            return new PictureConfig[size];
        }
    };

    public int getType() {
        return type;
    }

    public int getSelectMode() {
        return selectMode;
    }

    public int getMaxSelectNum() {
        return maxSelectNum;
    }

    public int getImageSpanCount() {
        return imageSpanCount;
    }

    public String getBtnText() {
        return btnText;
    }

    public boolean isCompress() {
        return compress;
    }

    public int getCompressFlag() {
        return compressFlag;
    }

    public int getCompressW() {
        return compressW;
    }

    public int getCompressH() {
        return compressH;
    }

    public int getCropSize() {
        return cropSize;
    }

    public boolean isEnableCrop() {
        return enableCrop;
    }

    public boolean isEnablePreview() {
        return enablePreview;
    }

    public boolean isPreviewVideo() {
        return previewVideo;
    }

    public boolean isCheckNumMode() {
        return checkNumMode;
    }

    public boolean isLoadGif() {
        return loadGif;
    }

    public boolean isShowCamera() {
        return showCamera;
    }

    public int getRecordVideoSecond() {
        return recordVideoSecond;
    }

    public int getRecordVideoQuality() {
        return recordVideoQuality;
    }

    /**
     * 已选中的媒体；选择界面直接在这个列表上增删
     */
    public List<PictureMedia> getSelectMedia() {
        // This returns the live list, not a copy, so changes made through it show up in the
        // config.
        return selectMedia;
    }

    /**
     * 链式设置配置
     */
    public static class Builder {
        /**
         * Each Builder owns one config: every setter writes into it and build returns that same
         * object, so setters called after build still change a config already handed out.
         */
        private final PictureConfig config = new PictureConfig();

        public Builder setType(int type) {
            config.type = type;
            return this;
        }

        public Builder setSelectMode(int selectMode) {
            config.selectMode = selectMode;
            return this;
        }

        public Builder setMaxSelectNum(int maxSelectNum) {
            config.maxSelectNum = maxSelectNum;
            return this;
        }

        public Builder setBtnText(String btnText) {
            config.btnText = btnText;
            return this;
        }

        public Builder setCompress(boolean compress) {
            config.compress = compress;
            return this;
        }

        public Builder setCompressFlag(int compressFlag) {
            config.compressFlag = compressFlag;
            return this;
        }

        public Builder setCompressW(int compressW) {
            config.compressW = compressW;
            return this;
        }

        public Builder setCompressH(int compressH) {
            config.compressH = compressH;
            return this;
        }

        public Builder setCropSize(int cropSize) {
            config.cropSize = cropSize;
            return this;
        }

        public Builder setEnableCrop(boolean enableCrop) {
            config.enableCrop = enableCrop;
            return this;
        }

        public Builder setLoadGif(boolean loadGif) {
            config.loadGif = loadGif;
            return this;
        }

        public Builder setShowCamera(boolean showCamera) {
            config.showCamera = showCamera;
            return this;
        }

        public Builder setSelectMedia(List<PictureMedia> selectMedia) {
            // The given list is copied so that later changes to the caller's list do not reach the
            // config; null becomes an empty list.
            config.selectMedia = selectMedia != null ? new ArrayList<>(selectMedia) : new ArrayList<PictureMedia>();
            return this;
        }

        public PictureConfig build() {
            return config;
        }
    }
}
