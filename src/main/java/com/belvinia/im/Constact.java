/*
 * Shared string constants: broadcast action names, the intent extra key, and the process-name
 * suffixes that IMPush appends to the package name.
 */
package com.belvinia.im;

public class Constact {
    public static final String ACTION_CLIENT_STATE_CHANGE = "com.belvinia.imv2.state.change";
    public static final String ACTION_RECEVIER_MSG = "com.belvinia.imv2.receiver.msg";
    public static final String SDK_INTENT_NAME = "intentData";
    public static String PROGRESS_NAME_SERVICE = ":IMService";
    public static String PROGRESS_NAME_DAEMON_SERVICE = ":IMDaemonService";
}
