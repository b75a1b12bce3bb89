/*
 * Abstract task holding a path and text fixed at construction, exposed to subclasses only through
 * protected getters.
 */
package rs.lib.mp.support;

import rs.lib.mp.task.Task2;

public abstract class TextResource extends Task2 {

    private final String text;
    private final String path;

    public TextResource(String path, String text) {
        super();
        this.path = path;
        this.text = text;
    }

    protected final String getText() {
        return this.text;
    }

    protected final String getPath() {
        return this.path;
    }
}
