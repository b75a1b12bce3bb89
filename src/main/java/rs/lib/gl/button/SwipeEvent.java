/*
 * Swipe-typed event flagging whether a user action started the scroll.
 */
package rs.lib.gl.button;

import rs.lib.mp.x.Event;

public class SwipeEvent extends Event {
   public boolean isUserDriven = true;

   public SwipeEvent() {
      super("swipe");
   }
}
