package me.jaldavan.service.a;

public interface ErrorListener {
  /**
   * Called when an error is encountered.
   */
  void onError();
}
