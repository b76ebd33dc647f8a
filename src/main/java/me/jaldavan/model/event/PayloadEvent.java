/*
 * Pairs a name with an untyped payload; a reader must cast the Object from getPayload to the type
 * it expects.
 */
package me.jaldavan.model.event;

public class PayloadEvent {

    private String name;
    private Object payload;

    public PayloadEvent(String name, Object payload) {
        this.name = name;
        this.payload = payload;
    }

    public Object getPayload() {
        return payload;
    }

    public String getName() {
        return name;
    }
}
