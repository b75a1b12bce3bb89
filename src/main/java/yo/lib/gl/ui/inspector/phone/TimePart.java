/*
 * Shows the time of the inspected moment with a TimeLabel that is built once on attach from the
 * model's moment. update does nothing here, and getView returns null until attach has run.
 */
package yo.lib.gl.ui.inspector.phone;

import rs.lib.mp.display.DisplayObject;

import yo.lib.gl.ui.TimeLabel;

public class TimePart extends PhoneInspectorPart {

    // Controls
    private TimeLabel myLabel;

    @Override
    public void doAttach() {
        if (myLabel != null) {
            return;
        }
        // The label is given the model's moment object when it is first attached.
        myLabel = new TimeLabel(myHost.getMomentModel().moment);
    }

    @Override
    public DisplayObject getView() {
        return myLabel;
    }

    @Override
    public void doDetach() {

    }

    @Override
    public void update() {

    }
}
