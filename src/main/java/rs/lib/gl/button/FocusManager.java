/*
 * Moves keyboard focus among registered controls with the D-pad, choosing the nearest visible
 * control on the pressed side, measured in global coordinates. Controls join or leave the
 * candidate list through updateFocusable, onKeyEvent turns arrow presses into moveFocus calls, and
 * setFocus records the focused control and fires the primary events. When a left press finds no
 * target, the secondary events fire instead.
 */
package rs.lib.gl.button;

import android.view.KeyEvent;

import java.util.ArrayList;

import app.gl.KeyEventMessage;
import rs.lib.gl.display.DisplayUtil;
import rs.lib.mp.display.Rect2;
import rs.lib.mp.theme.EventHub;
import rs.lib.mp.theme.ViewHost;

public final class FocusManager extends EventHub {
   /**
    * Candidates in registration order; a control registered twice appears twice, and remove drops
    * only the first copy.
    */
   private ArrayList<Control> controls = new ArrayList<>();
   private Control focusedControl;

   public FocusManager(ViewHost host) {
      super(host);
   }

   /**
    * With nothing focused, the first press focuses the first registered control. Otherwise each
    * candidate gets a distance along the pressed axis, and the smallest distance wins. Candidates
    * not on that side get Long.MAX_VALUE, which never beats the starting bound because the
    * comparison is strict, so nextControl stays null when none qualify. Example for right: the
    * focused control spans x 0..100, A starts at 120 (distance 20) and B at 300 (distance 200),
    * both level with it, so A gets focus.
    */
   private final void moveFocus(int direction) {
      if (this.controls.size() == 0) {
         return;
      } else {
         Control focusedControl = this.focusedControl;
         if (focusedControl == null) {
            focusedControl = this.controls.get(0);
            this.focusedControl = focusedControl;
            focusedControl.setFocused(true);
         } else {
            Rect2 src = new Rect2();
            Rect2 dst = new Rect2();
            Control nextControl = null;
            int nextControlDx = 0;
            int nextControlDy = 0;
            if (direction == KeyEvent.KEYCODE_DPAD_LEFT) {
               nextControlDx = -1;
            } else if (direction == KeyEvent.KEYCODE_DPAD_RIGHT) {
               nextControlDx = 1;
            } else if (direction == KeyEvent.KEYCODE_DPAD_UP) {
               nextControlDy = -1;
            } else if (direction == KeyEvent.KEYCODE_DPAD_DOWN) {
               nextControlDy = 1;
            }

            // Both rectangles are converted to global space so that controls under different
            // parents compare on one scale.
            src.setBounds(0.0F, 0.0F, focusedControl.getWidth(), focusedControl.getHeight());
            focusedControl.rectLocalToGlobal(src, src);
            float df = Long.MAX_VALUE;

            int index = 0;
            for (int count = this.controls.size(); index < count; ++index) {
               Control candidate = this.controls.get(index);
               // Hidden candidates are skipped, as are those that DisplayUtil.isDescendantOf
               // reports against the focused control.
               if (candidate.isVisible() && !DisplayUtil.isDescendantOf(candidate, this.focusedControl)) {
                  dst.setBounds(0.0F, 0.0F, candidate.getWidth(), candidate.getHeight());
                  candidate.rectLocalToGlobal(dst, dst);
                  float distance;
                  // A candidate that overlaps the focused one on this axis yields a negative
                  // distance, which ranks it ahead of any separated candidate.
                  if (nextControlDx == 1 && dst.getX() > src.getX() && dst.getBottom() > src.getY()) {
                     distance = dst.getX() - src.getRight();
                  } else if (nextControlDx == -1 && dst.getRight() < src.getRight()) {
                     distance = src.getX() - dst.getRight();
                  } else if (nextControlDy == 1 && dst.getY() > src.getY()) {
                     distance = dst.getY() - src.getBottom();
                  } else if (nextControlDy == -1 && dst.getBottom() < src.getBottom()) {
                     distance = src.getY() - dst.getBottom();
                  } else {
                     distance = Long.MAX_VALUE;
                  }

                  if (distance < df) {
                     df = distance;
                     nextControl = candidate;
                  }
               }
            }

            if (nextControl != null) {
               nextControl.setFocused(true);
            } else if (direction == KeyEvent.KEYCODE_DPAD_LEFT) {
               this.fireSecondary();
            }

         }
      }
   }

   @Override
   public void dispose() {
      this.controls.clear();
   }

   @Override
   public void fireSecondary() {
      this.getSecondaryEvents().dispatch(null);
   }

   public final Control getFocusedControl() {
      return this.focusedControl;
   }

   public final boolean onKeyEvent(KeyEventMessage e) {
      int keyCode = e.getChange().getKeyCode();
      int action = e.getChange().getAction();
      // Arrow keys are consumed on ACTION_DOWN and ACTION_MULTIPLE; their key-up and every other
      // key return false.
      if ((action == KeyEvent.ACTION_DOWN || action == KeyEvent.ACTION_MULTIPLE) && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) {
         this.moveFocus(keyCode);
         return true;
      } else {
         return false;
      }
   }

   /**
    * The field is cleared before the old control hears setFocused(false), so anything it triggers
    * sees no focused control. Setting the same control again does nothing and fires no event.
    */
   public final void setFocus(Control control) {
      Control focusedControl = this.focusedControl;
      if (focusedControl == control) {
         return;
      } else {
         if (focusedControl != null) {
            this.focusedControl = null;
            focusedControl.setFocused(false);
         }

         this.focusedControl = control;
         this.getPrimaryEvents().dispatch(null);
      }
   }

   public final void updateFocusable(Control control, boolean focusable) {
      if (focusable) {
         this.controls.add(control);
      } else {
         this.controls.remove(control);
      }
   }
}
