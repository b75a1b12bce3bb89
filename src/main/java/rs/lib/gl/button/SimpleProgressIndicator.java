/*
 * Draws a horizontal progress bar as two colored quads: a full-size background and a fill inset by
 * padding whose width follows the progress percent. setProgress clamps and stores the percent and
 * calls invalidate, and doLayout sizes both quads from the control's current size.
 */
package rs.lib.gl.button;

import app.core.DebugLog;
import app.gl.ColoredQuad;

public class SimpleProgressIndicator extends Control {
   private float progress = 0f;
   private float padding = 2;
   private ColoredQuad background = null;
   private ColoredQuad fill = null;

   public SimpleProgressIndicator() {
      this.background = new ColoredQuad();
      this.background.setColor(0xffffff);
      this.background.setSize(4, 4);
      this.addChild(this.background);
      this.fill = new ColoredQuad();
      this.fill.setColor(0x39ee04);
      this.fill.setSize(4, 4);
      this.addChild(this.fill);
      this.setSize(200, 4);
   }

   public void setBackgroundAlpha(float value) {
      // The style setters skip unchanged values and do not invalidate.
      if (background.getAlpha() == value) return;
      this.background.setAlpha(value);
   }

   public void setBackgroundColor(int value) {
      if (background.getColor() == value) return;
      this.background.setColor(value);
   }

   public void setFillAlpha(float value) {
      if (fill.getAlpha() == value) return;
      this.fill.setAlpha(value);
   }

   public void setFillColor(int value) {
      if (fill.getColor() == value) return;
      this.fill.setColor(value);
   }

   @Override
   protected void doLayout() {
      float progressFactor = this.progress / 100.0F;
      this.background.setWidth(this.getWidth());
      this.background.setHeight(this.getHeight());
      this.fill.setX(this.padding);
      this.fill.setY(this.padding);
      // Fill width is the progress share of the full width minus both paddings, floored at 0:
      // width 200, padding 2 and progress 50 give 100 - 4 = 96.
      this.fill.setWidth(Math.max(0, this.getWidth() * progressFactor - this.padding * 2.0F));
      this.fill.setHeight(this.getHeight() - this.padding * 2.0F);
   }

   public void setPadding(float value) {
      if (this.padding == value) {
         return;
      } else {
         this.padding = value;
         this.invalidate();
      }
   }

   public void setProgress(float value) {
      // NaN is logged and ignored, leaving the previous progress in place; other values are
      // clamped to 0..100.
      if (Float.isNaN(value)) {
         DebugLog.logSevere("SimpleProgressIndicator.set-progress(), percent is Float.NaN");
      } else {
         if (value < 0.0F) {
            value = 0.0F;
         }

         this.progress = value > 100.0F ? 100.0F : value;
         this.invalidate();
      }
   }
}
