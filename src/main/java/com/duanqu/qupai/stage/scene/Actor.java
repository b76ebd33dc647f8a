/*
 * Abstract node of a scene graph that Jackson reads and writes polymorphically, where the "kind"
 * property names the concrete subclass listed below. Each node carries an optional transform, a
 * size, a visibility flag, a time window from inPoint to outPoint, and an animation list created
 * on first add. Lookup is by name: findActor here matches only this node, and ActorGroup overrides
 * it to walk its children.
 */
package com.duanqu.qupai.stage.scene;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;

@JsonTypeInfo(
        use= JsonTypeInfo.Id.NAME,
        include= JsonTypeInfo.As.PROPERTY,
        property="kind"
)
@JsonSubTypes({
        @JsonSubTypes.Type(name="VideoView",value=VideoActor.class),
        @JsonSubTypes.Type(name="ActorGroup",value=ActorGroup.class),
        @JsonSubTypes.Type(name="ImageView",value=ImageActor.class),
		@JsonSubTypes.Type(name="RGBAPlanarVideo",value=PlanarVideoActor.class)
})

public abstract class Actor {

    private String name;

    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public float[] transform;

    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public float width;

    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public float height;

    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public boolean visible = true;

    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public double inPoint = Double.NEGATIVE_INFINITY;

    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public double outPoint = Double.POSITIVE_INFINITY;

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public ArrayList<Animation2> vAnimation;

    @JsonProperty("name")
    public String getName() {
        // An unset name falls back to toString() and is stored, so every later call and
        // serialization gives the same default.
        if(name == null)
            name = toString();
        return name;
    }

    @JsonProperty("name")
    public void setName(String name){
        this.name = name;
    }

    public void addAnimation(Animation2 a) {
        if(vAnimation == null)
            vAnimation = new ArrayList<Animation2>();
        vAnimation.add(a);
    }

    public void setSize(float width, float height) {
        this.width = width;
        this.height = height;
    }

    // Reads the field rather than getName(), so an actor whose name was never set or read yet is
    // never found.
    public Actor findActor(String name)
    {if(this.name == null) return null;
        return this.name.equals(name) ? this : null;
    }
}
