package com.igexin.sdk.message;

/**
 * Stands in for the GeTui SDK's GTCmdMessage (com.igexin.sdk.message), which no registry serves:
 * the result of a command, with its action code.
 */
public class GTCmdMessage {

    private final int action;

    public GTCmdMessage(int action) {
        this.action = action;
    }

    public int getAction() {
        return action;
    }
}
