/*
 * Serializable description of an emoticon package: its name, version, zip URL and that zip's MD5,
 * two scale factors, and the list of emoji entries. Packages are identified by name alone through
 * equals and hashCode. update overwrites this package's fields with another package's values.
 */
package me.jaldavan.model.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 表情包
 */
public class EmoticonPackage implements Serializable {

    private String name;
    private int version;
    private String zipUrl;
    private String zipMd5;
    private float panelScale;
    private float displayScale;
    List<String> emojis;

    public float getDisplayScale() {
        return displayScale;
    }

    public List<String> getEmojis() {
        return emojis;
    }

    public String getName() {
        return name;
    }

    public float getPanelScale() {
        return panelScale;
    }

    public int getVersion() {
        return version;
    }

    public String getZipMd5() {
        return zipMd5;
    }

    public String getZipUrl() {
        return zipUrl;
    }

    public void setDisplayScale(float displayScale) {
        this.displayScale = displayScale;
    }

    public void setEmojis(List<String> emojis) {
        this.emojis = emojis;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPanelScale(float panelScale) {
        this.panelScale = panelScale;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setZipMd5(String zipMd5) {
        this.zipMd5 = zipMd5;
    }

    public void setZipUrl(String zipUrl) {
        this.zipUrl = zipUrl;
    }


    /**
     * panelScale and displayScale are not part of this text.
     */
    @Override
    public String toString() {
        return "EmoticonPackage{" +
                "name='" + name + '\'' +
                ", version=" + version +
                ", zipUrl='" + zipUrl + '\'' +
                ", zipMd5='" + zipMd5 + '\'' +
                ", emojis=" + emojis +
                '}';
    }

    /**
     * Copies every field, including both scales. emojis is shared by reference, so later changes
     * to that list show in both packages. The argument must not be null.
     */
    public void update(EmoticonPackage emoticonPackage) {
        name = emoticonPackage.name;
        version = emoticonPackage.version;
        zipUrl = emoticonPackage.zipUrl;
        zipMd5 = emoticonPackage.zipMd5;
        panelScale = emoticonPackage.panelScale;
        displayScale = emoticonPackage.displayScale;
        emojis = emoticonPackage.emojis;
    }

    /**
     * name must be set, because equals and hashCode both dereference it. Differences in version,
     * URL or emojis do not affect equality.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EmoticonPackage that = (EmoticonPackage) o;

        return name.equals(that.name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
