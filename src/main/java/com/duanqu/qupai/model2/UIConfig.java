/*
 * UI state serialized only through its @JsonProperty accessors, since auto-detection is turned off
 * and unknown keys are ignored. Getters substitute FILTER_EFFECT for null pages, while validate()
 * fills missing page fields in place.
 */
package com.duanqu.qupai.model2;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE
        , getterVisibility = JsonAutoDetect.Visibility.NONE
        , isGetterVisibility = JsonAutoDetect.Visibility.NONE
        , setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public final class UIConfig {

    /**
     * Null is treated as recorder mode by isRecorderMode and as not editor mode.
     */
    private UIMode _UIMode;

    private EditorPage _ActiveEditorPage = EditorPage.FILTER_EFFECT;

    private EditorPage _VideoRenderMode;

    @JsonProperty
    public EditorPage getActiveEditorPage() {
        return _ActiveEditorPage == null
                ? EditorPage.FILTER_EFFECT
                : _ActiveEditorPage ;
    }

    @JsonProperty("uiMode")
    public UIMode getUIMode() {
        return _UIMode;
    }

    @JsonProperty
    public EditorPage getVideoRenderMode() {
        return _VideoRenderMode == null
                ? EditorPage.FILTER_EFFECT
                : _VideoRenderMode ;
    }

    public boolean isEditorMode() {
        return _UIMode == UIMode.EDITOR;
    }

    public boolean isRecorderMode() {
        return _UIMode == null || _UIMode == UIMode.RECORDER;
    }

    /**
     * Copies all three fields directly, including nulls that the getters would hide.
     */
    public void set(UIConfig that) {
        _UIMode = that._UIMode;
        _ActiveEditorPage = that._ActiveEditorPage;
        _VideoRenderMode = that._VideoRenderMode;
    }

    @JsonProperty
    public void setActiveEditorPage(EditorPage page) {
        _ActiveEditorPage = page;
    }

    @JsonProperty("uiMode")
    public void setUIMode(UIMode uiMode) {
        _UIMode = uiMode;
    }

    @JsonProperty
    public void setVideoRenderMode(EditorPage renderMode) {
        _VideoRenderMode = renderMode;
    }

    /**
     * Defaults a missing render mode from the active page: AUDIO_MIX maps to MV, any other page to
     * itself, so active CAPTION with no render mode yields CAPTION. Always returns true and leaves
     * _UIMode untouched.
     */
    public boolean validate() {
        if( _ActiveEditorPage == null ) {
            _ActiveEditorPage = EditorPage.FILTER_EFFECT;
        }

        if( _VideoRenderMode == null ) {
            EditorPage m;

            switch(_ActiveEditorPage) {
                case AUDIO_MIX:
                    m = EditorPage.MV;
                    break;
                default:
                    m = _ActiveEditorPage;
                    break;
            }

            _VideoRenderMode = m;
        }

        return true;
    }

}
