/*
 * Empty marker event; SubmitIDActivity finishes whenever one is posted.
 */
package me.jaldavan.entity.event;

public class ExitAppEvent {
}
