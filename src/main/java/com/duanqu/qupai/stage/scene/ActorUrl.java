/*
 * Resource that names a layer produced by an actor, so a pass can sample it as a texture.
 */
package com.duanqu.qupai.stage.scene;

public class ActorUrl extends Resource {

    public static final String SCHEME_ACTOR = "actor";

    public String actor;

    public String layer;

    public ActorUrl(String actor, String layer) {
        this.actor = actor;
        this.layer = layer;
    }

    public ActorUrl(Actor actor, Layer layer) {
        this.actor = actor.getName();
        this.layer = layer.name;
    }

    public String getURL() {
        return SCHEME_ACTOR + "://" + actor + "/" + layer;
    }
}
