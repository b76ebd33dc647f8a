/*
 * Callback interface with one no-argument method, onChange, for change notifications.
 */
package me.jaldavan.service.listener;

public interface ChangeListener {
  void onChange();
}
