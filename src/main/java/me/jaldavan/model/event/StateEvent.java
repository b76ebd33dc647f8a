/*
 * Keeps an int state but exposes only whether that state equals 2.
 */
package me.jaldavan.model.event;

public class StateEvent {

   private int state;

   public StateEvent(int state) {
      this.state = state;
   }

   public boolean isStateTwo() {
      return state == 2;
   }
}
