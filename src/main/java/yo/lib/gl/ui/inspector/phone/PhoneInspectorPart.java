package yo.lib.gl.ui.inspector.phone;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;

/**
 * Base of one phone inspector part. attach sets the host, builds the view, adds it to the parent
 * and fills it; detach does the reverse and clears the host.
 */
public abstract class PhoneInspectorPart {
    protected PhoneInspector myHost;

    public void attach(PhoneInspector host, DisplayObjectContainer parent) {
        myHost = host;
        doAttach();
        parent.addChild(getView());
        update();
    }

    public void detach() {
        doDetach();
        DisplayObject view = getView();
        if (view.parent != null) view.parent.removeChild(view);
        myHost = null;
    }

    public boolean isAttached() {
        return myHost != null;
    }

    public abstract void doAttach();

    public abstract void doDetach();

    public abstract DisplayObject getView();

    public void onSchemeChange() {
    }

    /**
     * Refreshes its contents.
     */
    public abstract void update();
}
