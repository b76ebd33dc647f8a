/*
 * Base for animations attached to an actor; each subclass reports its kind.
 */
package com.duanqu.qupai.stage.scene;

public abstract class Animation2 {

    public enum AnimationKind{
        PropertyAnimation
    }
    public abstract AnimationKind getKind();
}
