/*
 * Shows the sunset time of the inspected moment as a rounded label with an icon and text. doAttach
 * builds the label once from a host text field and the "sunset" texture region. update reads the
 * day's set time and formats it with the current clock format, then reapplies the host's text
 * color and alpha; onSchemeChange reapplies only the color and alpha.
 */
package yo.lib.gl.ui.inspector.phone;

import java.util.Locale;

import app.main.stage.WeatherSession;

import app.gl.GlStage;
import app.gl.TextureSprite;
import app.text.field.TextField;

import rs.lib.gl.button.TextFieldControl;
import rs.lib.gl.layout.HorizontalLayout;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.locale.LocaleStrings;
import rs.lib.mp.time.ClockFormat;

import yo.lib.model.location.moment.MomentModel;

public class SunsetPart extends PhoneInspectorPart {
    // Controls
    private TextFieldControl myLabel;

    private void updateColor() {
        myLabel.setColorLight(myHost.getTextColor());
        myLabel.setAlpha(myHost.getTextAlpha());
    }

    @Override
    public void doAttach() {
        // A second attach keeps the existing label, so the label is built only once.
        if (this.myLabel != null) {
            return;
        }
        float res = GlStage.Companion.getInstance().getUiManager().scale;
        // The corner radius follows the UI scale: a scale of 2 gives 8.
        float cornerRadius = res * 4;
        TextField txt = myHost.createSimpleTextField("[sunset]");
        TextureSprite texture = WeatherSession.current().task.getRegion("sunset");
        myLabel =  new TextFieldControl(texture, txt);
        myLabel.setCornerRadius(cornerRadius);
        HorizontalLayout l = (HorizontalLayout) myLabel.getLayout();
        l.setAlignment(2);
    }

    @Override
    public DisplayObject getView() {
        return myLabel;
    }

    @Override
    public void onSchemeChange() {
        updateColor();
    }

    @Override
    public void update() {
        MomentModel model = myHost.getMomentModel();
        long time = model.day.getSunRiseSetTime().getSetMillis();
        // A set time of 0 is treated as no sunset, so the lower-cased translation of "Absent" is
        // shown instead of a clock time.
        String text = time != 0 ? ClockFormat.getFormat().format(time, false, true) : LocaleStrings.translate("Absent").toLowerCase(Locale.getDefault());
        myLabel.getTxt().setText(text);
        updateColor();
    }

    @Override
    public void doDetach() {

    }
}
