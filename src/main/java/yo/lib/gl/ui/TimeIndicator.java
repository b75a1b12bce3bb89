/*
 * Skinned control that hosts a TimeLabel for the given moment and sets its width from the display
 * scale and the clock format. The width is recomputed on stage-added and, when Flags.enabled, on
 * clock-format changes. A transparent skin can replace the default one.
 */
package yo.lib.gl.ui;

import app.core.DeviceProfile;

import rs.lib.gl.button.SkinnedControl;
import rs.lib.mp.Flags;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.x.EventListener;
import rs.lib.mp.time.ClockFormat;
import rs.lib.mp.time.Moment;

public class TimeIndicator extends SkinnedControl {
    private boolean myIsTransparent = false;
    private DisplayObjectContainer myTransparentSkin;

    private EventListener onTimeFormatChange = (e) -> {
        updateSize();
    };

    public TimeIndicator(Moment moment) {
        super(new TimeLabel(moment));

        name = "timeIndicator";
    }

    /**
     * Example at scale 2 on a 12-hour clock: 200 + 40 = 240, and on a non-phone ×1.5 gives 360.
     */
    private void updateSize() {
        float scale = getStage().getDisplayController().scale;
        float w = 100 * scale;
        if (!ClockFormat.getFormat().is24Hour()) {
            w += 20 * scale;
        }
        if (!DeviceProfile.isPhone) w *= DeviceProfile.isLeanback ? (float)1.5 :(float)1.5;
        setSize((int)w, Float.NaN);
    }

    @Override
    protected DisplayObject doPickSkin() {
        DisplayObject result = myDefaultSkin;
        if (myIsTransparent) result = myTransparentSkin;
        return result;
    }

    @Override
    protected void doStageAdded() {
        super.doStageAdded();
        // Registration and removal both test Flags.enabled, so the listener is added and removed
        // under the same condition.
        if (Flags.enabled) {
            ClockFormat.onChange.addListener(onTimeFormatChange);
        }
        updateSize();
    }

    @Override
    protected void doStageRemoved() {
        if (Flags.enabled) {
            ClockFormat.onChange.removeListener(onTimeFormatChange);
        }
        super.doStageRemoved();
    }

    /**
     * The cast relies on the content being the TimeLabel handed to the superclass in the
     * constructor.
     */
    public TimeLabel getTimeLabel() {
        return (TimeLabel)getContent();
    }

    public void setTransparent(boolean value) {
        if (myIsTransparent == value) return;
        myIsTransparent = value;
        invalidateSkin();
    }

    public void setTransparentSkin(DisplayObjectContainer value) {
        if (myTransparentSkin == value) return;
        myTransparentSkin = value;
        invalidateSkin();
    }
}
