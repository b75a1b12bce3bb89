/*
 * Prepares remote config at startup as a composite task. It adds the in-app defaults from an XML
 * resource first. Then, only if the controller reports a download as due, it adds a download
 * wrapped in a TimeoutTask, with the same add flags.
 */
package yo.host.remoteconfig;

import app.core.DebugLog;
import app.core.Platform;
import app.core.SystemContext;
import k.a.timeout.TimeoutTask;
import rs.lib.mp.task.CompositeTask;
import rs.lib.mp.task.Task2;
import yo.app.R;

public class RemoteConfigInitTask extends CompositeTask {
   private RemoteConfigController controller;


   public RemoteConfigInitTask(RemoteConfigController controller) {
      this.controller = controller;
   }

   protected void doInit() {
      Platform provider = this.controller.configProvider;
      provider.setDebugEnabled(false);
      this.add(provider.loadResource(SystemContext.requireInstance().getContext(), R.xml.remote_config_defaults), true, "successive");
      if(this.controller.isDownloadDue()) {
         Task2 downloadTask = this.controller.createDownloadTask();
         // 3000 ms bounds the wait for a download when no download has ever succeeded.
         long timeout = 3000L;
         // No waiting once a config has been downloaded before
         if(RemoteConfigController.isDownloadFresh()) {
            timeout = 0L;
         }

         final TimeoutTask timeoutTask = new TimeoutTask(timeout, downloadTask);
         // The timeout log callback is attached only when a nonzero timeout applies.
         if(timeout != 0L) {
            timeoutTask.onFinishCallback = event -> {
               if(timeoutTask.timedOut) {
                  DebugLog.logSevere("RemoteConfigDownloadTask timeout");
               }
            };
         }

         this.add(timeoutTask, true, "successive");
      }
   }
}
