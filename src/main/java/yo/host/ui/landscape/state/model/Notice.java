/*
 * Message to show the user, flagged as either an error or plain information.
 */
package yo.host.ui.landscape.state.model;

public final class Notice {
    public boolean isError;
    public String message;


    public Notice(String message, boolean isError) {
        this.message = message;
        this.isError = isError;
    }
}
