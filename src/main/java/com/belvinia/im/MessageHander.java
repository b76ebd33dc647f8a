/*
 * Receives every message IMClient gets except pong, welcome and invalid-token replies.
 */
package com.belvinia.im;

public interface MessageHander {
    public void handle(Message message);
}
