/*
 * Base type for download tasks: a Task2 with a fixed URL plus settable details that
 * HttpDownloadTask reads when it starts. The manual flag, exception and stack are passed to
 * DownloadsMonitor.notifyStart for rate checking and diagnostics, so they must be set before the
 * task starts to have any effect.
 */
package rs.lib.mp.download;

import rs.lib.mp.task.Task2;

public abstract class DownloadTask extends Task2 {
    private String contentType;
    private boolean manual;
    private String stack;
    private Exception exception;
    private final String url;

    public DownloadTask(String url) {
        super();
        this.url = url;
    }

    public final boolean isManual() {
        return this.manual;
    }

    public final Exception getException() {
        return this.exception;
    }

    public final String getStack() {
        return this.stack;
    }

    public final String getContentType() {
        return this.contentType;
    }

    public final String getUrl() {
        return this.url;
    }

    public final void setManual(boolean manual) {
        this.manual = manual;
    }

    public final void setException(Exception exception) {
        this.exception = exception;
    }

    public final void setStack(String stack) {
        this.stack = stack;
    }

    public final void setContentType(String contentType) {
        this.contentType = contentType;
    }
}
