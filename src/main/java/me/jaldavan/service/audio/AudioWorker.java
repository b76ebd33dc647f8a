/*
 * Starts one background thread named audio when the class loads and gives subclasses its Handler,
 * so posted audio work runs in order.
 */
package me.jaldavan.service.audio;

import android.os.Handler;
import android.os.HandlerThread;

public class AudioWorker {

  static {
    HandlerThread thread = new HandlerThread("audio");
    thread.start();
    handler = new Handler(thread.getLooper());
  }

  protected static Handler handler;

}
