/*
 * Holds no data, so its type alone carries the meaning for whoever receives it.
 */
package me.jaldavan.model.event;

public class SignalEvent {

	public SignalEvent() {

	}
}
