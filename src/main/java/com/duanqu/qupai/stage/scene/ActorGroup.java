/*
 * Actor that owns child actors plus the render setup for them: offscreen layers, render passes and
 * an optional time remapper. Each list is created on its first add, so null means none added,
 * which hasPass and hasLayer test. capture ties existing passes to a new layer, and findActor and
 * findLayer search by name.
 */
package com.duanqu.qupai.stage.scene;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;

public class ActorGroup extends Actor{

    public TimeRemapper vRemapper;

    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public ArrayList<Actor> vChild;

    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public ArrayList<Layer> vLayer;

    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public ArrayList<RenderPass> vPass;

    /**
     * Returns this so several addChild calls can be chained.
     */
    public ActorGroup addChild(Actor child) {
        if(vChild == null)
            vChild = new ArrayList<Actor>();
        vChild.add(child);
        return this;
    }

    public void addPass(RenderPass p) {
        if(vPass == null)
            vPass = new ArrayList<RenderPass>();
        vPass.add(p);
    }

    public RenderPass addPass() {
        if(vPass == null)
            vPass = new ArrayList<RenderPass>();
        RenderPass p = new RenderPass();
        vPass.add(p);
        return p;
    }

    public Layer addLayer(String name, int width, int height) {
        if(vLayer == null)
            vLayer = new ArrayList<Layer>();

        Layer layer = new Layer();
        layer.name = name ;
        layer.width = width;
        layer.height = height;
        vLayer.add(layer);
        return layer;
    }

    public void addLayer(Layer l) {
        if(vLayer == null)
            vLayer = new ArrayList<Layer>();

        vLayer.add(l);
    }

    public void setTimeRemmaper( TimeRemapper vRemapper )
    {
        this.vRemapper = vRemapper;
    }

    /**
     * Adds a layer with an identity-hash name and points each already added pass whose layer is
     * null at it; passes added later are not touched. E.g. with passes targeting "a" and null,
     * only the second gets the new layer's name.
     */
    public Layer capture(int w, int h) {
        Layer l = new Layer();
        addLayer(l);
        if(vPass != null) {
            for (RenderPass p : vPass) {
                if(p.layer == null) {
                    p.layer = l.name;
                }
            }
        }

        l.width = w;
        l.height = h;

        return l;
    }

    /**
     * Depth-first: this group's own name first, then each child in list order, returning the first
     * match.
     */
    @Override
    public Actor findActor(String name) {
        Actor actor = super.findActor(name);
        if(actor != null)
            return actor;

        if(vChild == null)
            return null;

        for(Actor a : vChild) {
            actor  = a.findActor(name);
            if(actor != null)
                return actor;
        }

        return null;
    }

    public Layer findLayer(String name)
    {
        if(vLayer == null)
            return null;

        for( Layer layer:vLayer)
        {
            Layer l = layer.name.equals( name )?layer:null;
            if( l != null ) return l;
        }

        return null;
    }

    public boolean hasPass() {
        return vPass != null && vPass.size() > 0;
    }

    public boolean hasLayer() {
        return vLayer != null && vLayer.size() > 0;
    }

    /**
     * Caller must check hasLayer first, since nothing here handles a null or empty list.
     */
    public Layer lastLayer() {
        return vLayer.get(vLayer.size() - 1);
    }

}
