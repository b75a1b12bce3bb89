/*
 * Keeps a rolling list of recent download events from the DownloadsMonitor signal, which register
 * subscribes to. An event whose URL lacks the background marker is recorded only when the startup
 * helper allows background downloads and remote config does not forbid them. After that, entries
 * older than one hour are pruned. In debug mode with four or more entries, a text listing of each
 * entry's message, time and tag is built.
 */
package yo.host;

import java.util.ArrayList;
import java.util.Date;

import util.MemoryInfo;
import rs.lib.mp.download.DownloadsMonitor;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import yo.host.remoteconfig.RemoteConfigController;

public class EventTraceLog {
   private EventListener eventListener = new EventListener<Event>() {
      public void onEvent(Event event) {
         DownloadsMonitor.DownloadEvent downloadEvent = (DownloadsMonitor.DownloadEvent)event;
         boolean backgroundAllowed = HostManager.getInstance().getStartupHelper().isBackgroundDownloadAllowed();
         String url = downloadEvent.getUrl();
         // URLs carrying the &background& marker end the handler at once, so the pruning below is
         // skipped for them too.
         if(url != null && url.contains("&background&")) {
            return;
         }

         RemoteConfigController controller = HostManager.getInstance().getStateManager();
         Date now = new Date();
         if(backgroundAllowed && !controller.isBackgroundDownloadForbidden()) {
            EventTraceLog.TraceEntry entry = new EventTraceLog.TraceEntry(now, url);
            entry.tag = downloadEvent.getStack();
            EventTraceLog.this.recentEntries.add(entry);
         }

         int size = EventTraceLog.this.recentEntries.size();

         // Drop entries older than one hour
         for(int i = 0; i < size; ++i) {
            // For each entry found to be older than an hour, the first list element is removed and
            // both i and size step back, so the loop never reads past the shortened list.
            if(EventTraceLog.this.recentEntries.get(i).time.getTime() + 3600000L < now.getTime()) {
               EventTraceLog.this.recentEntries.remove(0);
               --i;
               --size;
            }
         }

         if(EventTraceLog.this.recentEntries.size() >= 4 && MemoryInfo.debugMode) {
            int count = EventTraceLog.this.recentEntries.size();
            String text = "";

            // Each pass appends one line to the accumulated text, e.g. "url, time=9:5:3,
            // tag=stack" plus a newline. The Date getters use local time and the parts are not
            // zero-padded.
            for(int i = 0; i < count; ++i) {
               EventTraceLog.TraceEntry item = EventTraceLog.this.recentEntries.get(i);
               String time = item.time.getHours() + ":" + item.time.getMinutes() + ":" + item.time.getSeconds();
               StringBuilder lineBuilder = new StringBuilder();
               lineBuilder.append(text);
               lineBuilder.append(item.message);
               lineBuilder.append(", time=");
               lineBuilder.append(time);
               String line = lineBuilder.toString();
               if(item.tag != null) {
                  StringBuilder tagBuilder = new StringBuilder();
                  tagBuilder.append(line);
                  tagBuilder.append(", tag=");
                  tagBuilder.append(item.tag);
                  line = tagBuilder.toString();
               }

               StringBuilder textBuilder = new StringBuilder();
               textBuilder.append(line);
               textBuilder.append("\n");
               text = textBuilder.toString();
            }

         }
      }
   };
   private ArrayList<EventTraceLog.TraceEntry> recentEntries = new ArrayList<>();


   public void register() {
      DownloadsMonitor.getEventSignal().addListener(this.eventListener);
   }

   /**
    * One recorded download: the event time, the event URL as the message, and the event's stack as
    * the tag, which may be null.
    */
   private static class TraceEntry {
      public String tag;
      public Date time;
      public String message;


      public TraceEntry(Date time, String message) {
         this.time = time;
         this.message = message;
      }
   }
}
