/*
 * Tracks download starts: each call to notifyStart logs the URL, dispatches a DownloadEvent on a
 * shared static signal and keeps recent events in a static queue. Events more than a minute old
 * are pruned from the front of the queue on every call. A non-manual request is refused with an
 * exception when the queue already holds more than ten non-manual requests for the same URL since
 * the most recent manual event of any URL. HttpDownloadTask calls it at the start of every
 * download.
 */
package rs.lib.mp.download;

import java.util.ArrayList;
import java.util.Objects;

import rs.lib.mp.Crashlytics;
import rs.lib.mp.Log2;
import rs.lib.mp.deferred.ControllerRegistry;
import rs.lib.mp.x.Event;
import app.event.Signal;
import rs.lib.mp.time.Clock;
import rs.lib.mp.util.UrlProcessor;

public final class DownloadsMonitor {
    public static final DownloadsMonitor instance = new DownloadsMonitor();
    private static Signal<DownloadEvent> eventSignal = new Signal<>(false, 1, null);
    /**
     * Ordered by insertion; pruning assumes the front entry is the oldest.
     */
    private static final ArrayList<DownloadEvent> eventQueue = new ArrayList<>();

    /**
     * One download start; change carries the manual flag, and timestamp is the Clock.now value
     * that the one-minute window is measured against.
     */
    public static final class DownloadEvent extends Event {
        private long timestamp;
        private boolean change;
        private Exception exception;
        private String stack;
        private String url;

        public DownloadEvent(String url) {
            super("download");
            this.url = url;
        }

        public final boolean getChange() {
            return this.change;
        }

        public final Exception getException() {
            return this.exception;
        }

        public final String getStack() {
            return this.stack;
        }

        public final long getTimestamp() {
            return this.timestamp;
        }

        public final String getUrl() {
            return this.url;
        }

        public final void setChange(boolean change) {
            this.change = change;
        }

        public final void setException(Exception exception) {
            this.exception = exception;
        }

        public final void setStack(String stack) {
            this.stack = stack;
        }

        public final void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }
    }

    private DownloadsMonitor() {
    }

    public static final Signal<DownloadEvent> getEventSignal() {
        return eventSignal;
    }

    public static final void notifyStart(String inUrl, Exception exception, String stack, boolean manual) {
        ControllerRegistry.instance.getMainController().prepare();
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("DownloadsMonitor.notifyStart(), url=");
        stringBuilder.append(inUrl);
        stringBuilder.append(", manual=");
        stringBuilder.append(manual);
        Log2.info(stringBuilder.toString());
        // The URL goes through UrlProcessor before it is stored, so the same-URL comparison below
        // works on processed URLs, not the raw input.
        String url = UrlProcessor.instance.process(inUrl);
        DownloadEvent downloadEvent = new DownloadEvent(url);
        long now = Clock.now();
        downloadEvent.setTimestamp(now);
        downloadEvent.setChange(manual);
        downloadEvent.setStack(stack);
        downloadEvent.setException(exception);
        // Listeners get the event before the rate check, so they still see it when this call then
        // throws.
        eventSignal.dispatch(downloadEvent);
        // Drop queued events that are older than a minute
        int i = 0;
        // Example: now=100000 with a front timestamp of 30000 gives age 70000, which is removed; a
        // front timestamp of 50000 gives age 50000, which stops the loop. A negative age, from a
        // clock that moved back, is also removed.
        while (i < 1000) {
            if (eventQueue.size() == 0) {
                break;
            }
            DownloadEvent oldest = eventQueue.get(0);
            long age = now - oldest.getTimestamp();
            if (age <= 60000L && age >= 0L) {
                break;
            }
            eventQueue.remove(0);
            i++;
        }
        // After 1000 removals the loop stops and only reports the problem; the remaining older
        // entries stay queued until later calls.
        if (i == 1000) {
            Crashlytics.Companion.recordException(new IllegalStateException("Too many iterations"));
        }
        // Manual requests skip the limit. The count resets to zero at each queued manual event of
        // any URL, so only same-URL requests after the latest manual one count; eleven of them
        // make count 11 and the call throws.
        if (!manual) {
            int size = eventQueue.size();
            int count = 0;
            for (; i < size; i++) {
                DownloadEvent queued = eventQueue.get(i);
                if (queued.getChange()) {
                    count = 0;
                } else if (Objects.equals(queued.getUrl(), downloadEvent.getUrl())) {
                    count++;
                }
            }
            // The URL and the stack text of the event's exception are attached to the crash
            // reporter before throwing; the new event is then not queued.
            if (count > 10) {
                Crashlytics.Companion companion = Crashlytics.Companion;
                companion.setString("url", downloadEvent.getUrl());
                Exception exception2 = downloadEvent.getException();
                companion.setString("stack", exception2 != null ? Log2.stackTraceToString(exception2) : null);
                throw new IllegalStateException("more than 10 requests per minute");
            }
        }
        // Only accepted events are queued, so refused requests do not add to later counts.
        eventQueue.add(downloadEvent);
    }
}
