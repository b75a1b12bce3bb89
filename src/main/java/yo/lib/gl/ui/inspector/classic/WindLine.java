/*
 * Builds and refreshes the wind row of the classic inspector: a horizontal container holding a
 * summary text, a direction arrow and a direction label. doAttach creates these views once, and
 * update must run after it because it uses them directly. update reads the host's moment model and
 * decides visibility from weather availability and the wind's error id. It then writes a calm
 * text, a variable-direction text or a speed text with a direction. Colors come from the host on
 * every update and on every scheme change, so a scheme switch repaints the row without rebuilding
 * it.
 */
package yo.lib.gl.ui.inspector.classic;

import java.util.Locale;

import app.main.stage.WeatherSession;
import app.weather.current.CurrentWeather;
import app.weather.current.TemperatureFormatter;
import app.weather.current.items.Wind;

import app.gl.GlStage;
import app.gl.TextureSprite;
import app.text.field.TextField;

import rs.lib.gl.display.Container;
import rs.lib.gl.layout.HorizontalLayout;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.locale.LocaleStrings;
import rs.lib.mp.units.UnitLabels;
import rs.lib.mp.units.UnitSystems;

import yo.lib.gl.ui.ArrowControl;
import yo.lib.gl.ui.weather.WeatherUi;

public class WindLine extends TabletInspectorLine {
   private Container myContainer;
   private TextField myTxt;
   private TextField myStateTxt;
   private ArrowControl myArrow;

   /**
    * Copies the host's text color and alpha onto both text fields. The arrow image keeps a fixed
    * color and takes only the alpha.
    */
   private void updateColor() {
      int textColor = this.myHost.getTextColor();
      float textAlpha = this.myHost.getTextAlpha();
      this.myArrow.getImage().setColor(16777215);
      this.myArrow.getImage().setAlpha(textAlpha);
      this.myTxt.setColor(textColor);
      this.myTxt.setAlpha(textAlpha);
      this.myStateTxt.setColor(textColor);
      this.myStateTxt.setAlpha(textAlpha);
   }

   @Override
   public void doAttach() {
      // The views are built only on the first attach. Later attaches reuse them, and doDetach
      // leaves them in place.
      if(this.myContainer == null) {
         float dpiScale = GlStage.getInstance().getUiManager().scale;
         HorizontalLayout layout = new HorizontalLayout();
         // Spacing is multiplied by the UI manager's scale, e.g. 7.5 × 2 = 15 at scale 2.
         layout.setSpacing(7.5F * dpiScale);
         layout.setAlignment(2);
         this.myContainer = new Container(layout);
         TextField txt = new TextField(this.myHost.fontStyle);
         this.myTxt = txt;
         txt.alignment = 0;
         this.myContainer.addChild(txt);
         TextureSprite arrowSprite = WeatherSession.current().task.getRegion("arrow1");
         arrowSprite.setFiltering(1);
         ArrowControl arrow = new ArrowControl(arrowSprite);
         this.myArrow = arrow;
         // 30 degrees, in radians
         arrow.setDirection(0.5235988F);
         this.myContainer.addChild(this.myArrow);
         TextField stateTxt = new TextField(this.myHost.fontStyle);
         this.myStateTxt = stateTxt;
         stateTxt.alignment = 0;
         this.myContainer.addChild(stateTxt);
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
      // The translated title is reused as the prefix of the calm, variable, full-speed and error
      // texts.
      WeatherUi weatherUi = WeatherSession.current().weatherUi;
      String title = LocaleStrings.translate("Wind");
      CurrentWeather weather = this.myHost.getMomentModel().weather;
      Wind wind = weather.wind;
      float speed = wind.speed.getValue();
      boolean visible = weather.hasWeather;
      boolean arrowVisible = false;
      String text = "";
      boolean canShowArrow;
      String errorId;
      // A wind error id either hides the whole row, when the weather UI says to skip it, or
      // replaces the text with a formatted error. In both cases the arrow stays hidden.
      if(visible) {
         errorId = wind.getErrorId();
         if(errorId != null) {
            if(weatherUi.skip(errorId)) {
               visible = false;
            } else {
               text = weatherUi.formatErrorText(title, errorId);
            }

            canShowArrow = false;
         } else {
            canShowArrow = visible;
         }
      } else {
         errorId = null;
         canShowArrow = visible;
      }

      // When the container is hidden, every text and arrow update below is skipped, so a hidden
      // row keeps its previous contents.
      this.myContainer.setVisible(visible);
      if(visible) {
         // The direction label starts hidden and is shown again only in the fixed-direction
         // branch.
         this.myStateTxt.setVisible(false);
         if(errorId == null) {
            if(wind.speed.calm) {
               StringBuilder calmText = new StringBuilder();
               calmText.append(title);
               calmText.append(":  ");
               calmText.append(LocaleStrings.translate("Calm"));
               text = calmText.toString();
            } else {
               String speedText = UnitSystems.format("wind_speed", Math.abs(speed), false);
               float gust = wind.gust.getValue();
               // A gust turns the speed into a hyphenated range only if the gust exists and
               // differs from the speed by more than 0.01. For example, speed 5 with gust 8
               // (difference 3) gives a range, while speed 5 with gust 5.005 does not.
               if(!Float.isNaN(gust) && Math.abs(Math.abs(speed) - Math.abs(gust)) > 0.01D) {
                  String gustText = UnitSystems.format("wind_speed", Math.abs(gust), false);
                  StringBuilder rangeText = new StringBuilder();
                  rangeText.append(speedText);
                  rangeText.append("-");
                  rangeText.append(gustText);
                  speedText = rangeText.toString();
               }

               String unit = UnitSystems.getCurrent().getUnit("wind_speed");
               StringBuilder fullText = new StringBuilder();
               fullText.append(title);
               fullText.append("  ");
               fullText.append(speedText);
               fullText.append(" ");
               fullText.append(UnitLabels.getPostfix(unit));
               String fullLine = fullText.toString();
               this.myStateTxt.setVisible(false);
               // A variable direction appends the lowercased translated word to the full line, and
               // neither the arrow nor the direction label is shown.
               if(wind.direction.variable) {
                  StringBuilder variableText = new StringBuilder();
                  variableText.append(fullLine);
                  variableText.append(" ");
                  Locale locale = Locale.getDefault();
                  String variableLabel = LocaleStrings.translate("Variable");
                  variableText.append(variableLabel.toLowerCase(locale));
                  text = variableText.toString();
               } else {
                  this.myStateTxt.setVisible(true);
                  float direction = wind.direction.getValue();
                  if(canShowArrow) {
                     // Converts degrees to radians, e.g. 90 becomes about 1.5708.
                     float radians = (float)((double)direction * 3.141592653589793D / 180.0D);
                     this.myArrow.setDirection(radians);
                  }

                  StringBuilder shortText = new StringBuilder();
                  // The fixed-direction text leaves out the title, unlike the calm and variable
                  // texts; the direction goes into the separate label instead.
                  shortText.append(speedText);
                  shortText.append(" ");
                  shortText.append(UnitLabels.getPostfix(unit));
                  String shortLine = shortText.toString();
                  TextField stateTxt = this.myStateTxt;
                  stateTxt.setText(TemperatureFormatter.formatWindDirection(direction, true, false));
                  text = shortLine;
                  // the arrow is shown only when the wind has a fixed direction
                  arrowVisible = canShowArrow;
               }
            }
         } else {
            // In the error branch canShowArrow is always false, so the arrow is hidden here as
            // well.
            arrowVisible = canShowArrow;
         }

         this.myTxt.setText(text);
         // Invalidate after the text changes so the horizontal layout measures the children again.
         this.myContainer.invalidate();
         ArrowControl arrow = this.myArrow;
         boolean showArrow;
         if(arrowVisible) {
            showArrow = true;
         } else {
            showArrow = false;
         }

         arrow.setVisible(showArrow);
         // Colors are reapplied on every update, not only on a scheme change.
         this.updateColor();
      }
   }
}
