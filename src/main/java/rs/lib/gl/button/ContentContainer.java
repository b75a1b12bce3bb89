/*
 * Wraps at most one child Control and sizes itself to it. setContent swaps the child and
 * subscribes to its onResize, so a resize invalidates this container. doLayout then validates the
 * child, copies its width and height, and sets its X and Y to its own pivot. With no content the
 * container lays out at 20 by 20.
 */
package rs.lib.gl.button;

import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;

public class ContentContainer extends Control {

    private Control content;
    /**
     * Invalidates on a content resize unless doLayout is running. Validating the content there can
     * resize it, and without this check that resize would queue another layout.
     */
    private EventListener<Event> contentListener = new EventListener<Event>() {

        public void onEvent(Event e) {
            if (!ContentContainer.this.layingOut) {
                ContentContainer.this.invalidate();
            }
        }
    };
    private boolean layingOut = false;

    public ContentContainer(Control content) {
        if (content != null) {
            setContent(content);
        }
    }

    protected void doLayout() {
        this.layingOut = true;
        float width = 20.0f;
        float height = 20.0f;
        Control control = this.content;
        if (control != null) {
            control.validate();
            width = this.content.getWidth();
            height = this.content.getHeight();
        }
        setSizeInternal(width, height, false);
        if (this.content != null) {
            this.content.setX(this.content.getPivotX());
            this.content.setY(this.content.getPivotY());
        }
        this.layingOut = false;
    }

    public void setContent(Control content) {
        // Passing the current instance, including null when there is none, changes nothing and
        // does not invalidate.
        if (this.content == content) {
            return;
        }
        Control control = this.content;
        if (control != null) {
            control.onResize.removeListener(this.contentListener);
            removeChild(this.content);
        }
        this.content = content;
        if (this.content != null) {
            addChild(this.content);
            this.content.onResize.addListener(this.contentListener);
        }
        invalidate();
    }
}
