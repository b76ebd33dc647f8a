package me.jaldavan.service.listener;

public interface ErrorListener {
  /**
   * Called when an error is encountered.
   */
  void onError();
}
