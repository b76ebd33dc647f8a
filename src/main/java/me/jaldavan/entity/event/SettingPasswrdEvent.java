/*
 * Empty marker event type carrying no data; only its type matters.
 */
package me.jaldavan.entity.event;

public class SettingPasswrdEvent {
}
