/*
 * Blend modes chosen by render passes and video actors.
 */
package com.duanqu.qupai.stage.scene;

public enum BlendMode{
    REPLACE,
    ASSOCIATED_ALPHA,
    UNASSOCIATED_ALPHA,
    UNASSOCIATED_ALPHA_MERGE,
    ADD,
    SCREEN
}
