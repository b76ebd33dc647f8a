package com.duanqu.qupai.stage.scene;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.HashMap;

public final class RenderPass {

    public HashMap<String,String> vDefinition;

    public ArrayList<String> vVertexShader;

    public ArrayList<String> vFragmentShader;

    public HashMap<String,String> vTexture;

    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public BlendMode    blendMode;

    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public String       layer;

    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public Geometry     geometry;


    public void addDefinition(String key, String value) {
        if(vDefinition == null)
            vDefinition = new HashMap<String,String>();
        vDefinition.put(key, value);
    }

    /**
     * Numbers are stored as text, e.g. 0.5f becomes "0.5" and 3 becomes "3".
     */
    public void addDefinition(String key, float v) {
        addDefinition(key, Float.toString(v));
    }

    public void addDefinition(String key, int v) {
        addDefinition(key, Integer.toString(v));
    }

    public void addVertexShader(String shader) {
        if(vVertexShader == null)
            vVertexShader = new ArrayList<String>();
        vVertexShader.add(shader);
    }

    public void addFragmentShader(String shader) {
        if(vFragmentShader == null)
            vFragmentShader = new ArrayList<String>();
        vFragmentShader.add(shader);
    }

    public void addTexture(String key, Resource resource) {
        addTexture(key, resource.getURL());
    }

    public void addTexture(String key, Actor actor, Layer layer) {
        addTexture(key, new ActorUrl(actor.getName(), layer.name));
    }

    /**
     * A repeated key replaces the earlier URL, as HashMap.put does.
     */
    public void addTexture(String key, String url) {
        if(vTexture == null)
            vTexture = new HashMap<String,String>();

        vTexture.put(key, url);
    }

}
