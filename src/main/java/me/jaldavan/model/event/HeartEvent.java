/*
 * Carries a heart state, a value, a uid and a tag, all set once in the constructor and read
 * through getters.
 */
package me.jaldavan.model.event;

public class HeartEvent {

    private int heartState;
    private int value;
    /**
     * The empty default is always overwritten by the constructor argument, so uid can still end up
     * null.
     */
    private String uid = "";
    private String tag;

    public HeartEvent(int heartState, int value, String uid, String tag) {
        this.heartState = heartState;
        this.value = value;
        this.uid = uid;
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    public int getHeartState() {
        return heartState;
    }

    public String getUid() {
        return uid;
    }

    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        // The text includes heartState, uid and tag but omits value.
        return "HeartEvent{" +
                "heartState=" + heartState +
                ", uid='" + uid + '\'' +
                ", tag='" + tag + '\'' +
                '}';
    }
}
