package com.igexin.sdk.message;

/**
 * Stands in for the GeTui SDK's GTNotificationMessage (com.igexin.sdk.message), which no registry
 * serves: a notification the SDK showed. The app reads nothing from it.
 */
public class GTNotificationMessage {
}
