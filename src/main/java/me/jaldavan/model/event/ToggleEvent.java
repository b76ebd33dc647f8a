/*
 * Carries one boolean flag that is fixed at construction and read through isEnabled.
 */
package me.jaldavan.model.event;

public class ToggleEvent {

   private boolean enabled;

   public ToggleEvent(boolean enabled) {
      this.enabled = enabled;
   }

   public boolean isEnabled() {
      return enabled;
   }

}
