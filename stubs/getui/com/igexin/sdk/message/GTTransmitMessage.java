package com.igexin.sdk.message;

/**
 * Stands in for the GeTui SDK's GTTransmitMessage (com.igexin.sdk.message), which no registry
 * serves: a pass-through message with its payload bytes.
 */
public class GTTransmitMessage {

    private final String taskId;
    private final String messageId;
    private final byte[] payload;

    public GTTransmitMessage(String taskId, String messageId, byte[] payload) {
        this.taskId = taskId;
        this.messageId = messageId;
        this.payload = payload;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getMessageId() {
        return messageId;
    }

    public byte[] getPayload() {
        return payload;
    }
}
