/*
 * Shows a text description of the moment model's current weather in one host-created text field,
 * built only on the first attach. update replaces the text through TemperatureFormatter.describe
 * and then reapplies the host's color and alpha. A scheme change repeats only that color step.
 */
package yo.lib.gl.ui.inspector.phone;

import app.weather.current.TemperatureFormatter;

import app.text.field.TextField;

import rs.lib.mp.display.DisplayObject;

public class DescriptionPart extends PhoneInspectorPart {
   private TextField myTxt;

   private void updateColor() {
      this.myTxt.setColor(this.myHost.getTextColor());
      this.myTxt.setAlpha(this.myHost.getTextAlpha());
   }

   @Override
   public void doAttach() {
      if(this.myTxt == null) {
         this.myTxt = this.myHost.createSimpleTextField("[description]");
      }
   }

   @Override
   public void doDetach() {
   }

   @Override
   public DisplayObject getView() {
      return this.myTxt;
   }

   @Override
   public void onSchemeChange() {
      this.updateColor();
   }

   @Override
   public void update() {
      String text = TemperatureFormatter.describe(this.myHost.getMomentModel().weather);
      this.myTxt.setText(text);
      this.updateColor();
   }
}
