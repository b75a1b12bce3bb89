/*
 * Shows the moon phase row of the phone inspector: a horizontal container holding a text with the
 * phase as a whole percent and an arrow whose angle depends on whether the moon is growing.
 * doAttach builds the container once, and update, which needs those views, rewrites the text,
 * turns the arrow and reapplies the host's color and alpha.
 */
package yo.lib.gl.ui.inspector.phone;

import app.main.stage.WeatherSession;

import app.gl.TextureSprite;
import app.text.field.TextField;

import rs.lib.gl.display.Container;
import rs.lib.gl.layout.HorizontalLayout;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.locale.LocaleStrings;

import yo.lib.gl.ui.ArrowControl;

public class MoonPhasePart extends PhoneInspectorPart {
   /**
    * Arrow angles in degrees for a growing and a shrinking moon. update converts the chosen one to
    * radians, e.g. -155 becomes about -2.705 and -25 about -0.436.
    */
   public static float ANGLE_GROWING = -155.0F;
   public static float ANGLE_SHRINKING = -25.0F;
   private ArrowControl myArrow;
   private Container myContainer;
   private TextField myTxt;

   private void updateColor() {
      this.myContainer.setColorLight(this.myHost.getTextColor());
      this.myContainer.setAlpha(this.myHost.getTextAlpha());
   }

   @Override
   public void doAttach() {
      if(this.myContainer == null) {
         HorizontalLayout layout = new HorizontalLayout();
         layout.setAlignment(2);
         this.myContainer = new Container(layout);
         this.myContainer.name = "moonPhase";
         TextField txt = this.myHost.createSimpleTextField("[moonPhase]");
         this.myTxt = txt;
         this.myContainer.addChild(txt);
         TextureSprite arrowSprite = WeatherSession.current().task.getRegion("arrow1");
         arrowSprite.setFiltering(1);
         ArrowControl arrow = new ArrowControl(arrowSprite);
         this.myArrow = arrow;
         this.myContainer.addChild(arrow);
      }
   }

   @Override
   public void doDetach() {
   }

   @Override
   public DisplayObject getView() {
      return this.myContainer;
   }

   @Override
   public void onSchemeChange() {
      this.updateColor();
   }

   @Override
   public void update() {
      String text = LocaleStrings.translate("Moon Phase");
      // The phase is scaled to a whole percent, e.g. 0.374 rounds to 37, so the text becomes the
      // translated title followed by "37%".
      long percent = Math.round(this.myHost.getMomentModel().astro.sunMoonState.phase * 100.0D);
      StringBuilder percentText = new StringBuilder();
      percentText.append(percent);
      percentText.append("%");
      text = text + " " + percentText.toString();
      this.myTxt.setText(text);
      ArrowControl arrow = this.myArrow;
      double angle;
      if(this.myHost.getMomentModel().day.isMoonGrowing()) {
         angle = (double)ANGLE_GROWING;
      } else {
         angle = (double)ANGLE_SHRINKING;
      }

      arrow.setDirection((float)(angle * 3.141592653589793D / 180.0D));
      // Invalidate so the layout measures the new text width and places the arrow again.
      this.myContainer.invalidate();
      this.updateColor();
   }
}
