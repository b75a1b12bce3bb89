/*
 * An exception that carries an error id, a user-facing message and an optional internal message.
 * It also holds an Exception captured at construction, so the creation stack can be shown later.
 * The constructors chain into the (id, cause, message) form, which sets the cause and captures
 * that stack.
 */
package rs.lib.mp;

/**
 * Basic class to handle errors:
 * to be able to store the error id, message, internal message and construction stack trace
 */
public class RsError extends Exception {

    public static final Companion Companion = new Companion();

    private String id;

    private String message;

    private String internalMessage;

    public Exception constructionStack;

    /**
     * Copies the id, message and internal message and reuses the cause, but the construction stack
     * is not copied and stays null.
     */
    public RsError(RsError error) {
        super(error.getCause());
        copyFrom(error);
    }

    public final Exception getConstructionStack() {
        return this.constructionStack;
    }

    public final String getId() {
        return this.id;
    }

    public final String getInternalMessage() {
        return this.internalMessage;
    }

    public final String getErrorMessage() {
        return this.message;
    }

    public final void copyFrom(RsError error) {
        this.id = error.id;
        this.message = error.message;
        this.internalMessage = error.internalMessage;
    }

    public final void setInternalMessage(String internalMessage) {
        this.internalMessage = internalMessage;
    }

    @Override
    public String toString() {
        String text = "id=" + this.id + ", message=" + this.message + "\"";
        // With an internal message set, the text gains a line reading internal... followed by that
        // message on its own line.
        if (this.internalMessage != null) {
            StringBuilder sb = new StringBuilder();
            sb.append(text);
            StringBuilder sb2 = new StringBuilder();
            sb2.append("\ninternal...\n");
            sb2.append(this.internalMessage);
            sb.append(sb2.toString());
            text = sb.toString();
        }
        return text;
    }

    public RsError(String id, String internalMessage) {
        // In this two-string form the second argument is the internal message, and the user
        // message is left null.
        this(id, (String) null, internalMessage);
    }

    public RsError(String id, String message, String internalMessage) {
        this(id, (Exception) null, message);
        // Set after the chained call, because that constructor takes only the user message.
        this.internalMessage = internalMessage;
    }

    public RsError(Exception exception, String message) {
        // Without an id, the id defaults to "error".
        this("error", exception, message);
    }

    public RsError(String id, Exception cause, String message) {
        super(cause);
        this.id = id;
        this.message = message;
        this.constructionStack = new Exception();
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
