package com.duanqu.qupai.model2;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Stands in for the Qupai SDK's text part of an overlay: caption text, colour, font and
 * alignment as the renderer draws them. fontId -1 means no font.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class TextElement {

    @JsonProperty
    public String text;

    @JsonProperty
    public int textColor;

    @JsonProperty
    public long fontId = -1;

    @JsonProperty
    public int textAlignment;
}
