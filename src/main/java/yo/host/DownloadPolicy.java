/*
 * Answers whether downloads may run in the background, reading the activity tracker state held by
 * HostManager. subscribe must be called before stateSignal relays the tracker's state changes. The
 * signal carries no payload, so listeners query isBackground or isBackgroundDownloadAllowed again.
 */
package yo.host;

import app.event.Signal;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import yo.host.remoteconfig.RemoteConfigController;

public class DownloadPolicy {
   private EventListener stateChangeListener = new EventListener<Event>() {
      public void onEvent(Event event) {
         DownloadPolicy.this.stateSignal.dispatch(null);
      }
   };
   private EventListener noopListener = (EventListener<Event>) event -> {};
   public Signal stateSignal = new Signal();


   /**
    * Gives true only in the background. Even then it gives false while a notification is shown,
    * unless the remote flag schedule_downloads_when_foreground_service_2 is on.
    */
   public boolean isBackgroundDownloadAllowed() {
      RemoteConfigController stateManager = HostManager.getInstance().getStateManager();
      boolean isBackground = this.isBackground();
      if(isBackground && HostManager.getInstance().isNotificationShown() && !stateManager.isFlagEnabled("schedule_downloads_when_foreground_service_2")) {
         return false;
      } else {
         return isBackground;
      }
   }

   public boolean isBackground() {
      boolean background;
      if(HostManager.getInstance().getActivityCallbacks().state == ActivityLifecycleTracker.STATE_BACKGROUND) {
         background = true;
      } else {
         background = false;
      }

      return background;
   }

   public void subscribe() {
      HostManager.getInstance().getActivityCallbacks().stateListeners.addListener(this.stateChangeListener);
      HostManager.getInstance().onLoadSignal.addListener(this.noopListener);
   }
}
