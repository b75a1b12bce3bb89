/*
 * Restores and imports landscapes from a URI by running tasks and reporting through LiveData
 * objects the owner injects, together with the ViewItemRepository. onImportRequested restores
 * through LandscapeImportTask. When the recent category reloads successfully, it publishes the
 * result URI on pickedUriLiveData. importLandscapesFromUri runs LandscapeDirImporter, reloads the
 * author and/or recent categories, and posts a notice. The static importing flag and the
 * importTask field allow only one directory import at a time. Either ImportResultCallback or
 * cancelImport resets them.
 */
package yo.host.ui.landscape.actionmode2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.List;

import app.core.DebugLog;
import app.core.SystemContext;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import rs.lib.mp.x.Event;
import rs.lib.mp.x.ListenerFactory;
import rs.lib.mp.locale.LocaleStrings;
import rs.lib.mp.support.BackgroundTask;
import rs.lib.mp.task.Task2;
import rs.lib.mp.util.SystemUtils;

import yo.host.HostManager;
import yo.host.ui.landscape.LandscapeStorage;
import yo.host.ui.landscape.repository.ViewItemRepository;
import yo.host.ui.landscape.state.model.LaunchRequest;
import yo.host.ui.landscape.state.model.Notice;
import yo.host.ui.landscape.state.model.VisibilityState;

public final class ImportLandscapeController {
   private MutableLiveData<LaunchRequest> activityTransitionState;
   private MutableLiveData<VisibilityState> progressViewState;
   private MutableLiveData<Notice> toastState;
   /**
    * Held while the request 12 picker is open. onActivityResult restores from it on return.
    */
   private Uri pickedUri;
   /**
    * Non-null only while a directory import runs. importLandscapesFromUri refuses to start while
    * it is set.
    */
   private ImportLandscapeController.ImportTask importTask;
   public ViewItemRepository viewItemRepository;
   private final MutableLiveData<Uri> pickedUriLiveData;
   private final Context context;
   public static final ImportLandscapeController.Companion Companion = new ImportLandscapeController.Companion(null);
   /**
    * Static, so it blocks a second import across every controller instance.
    */
   private static boolean importing = false;

   public final ViewItemRepository getViewItemRepository() {
      return this.viewItemRepository;
   }

   public final void setViewItemRepository(ViewItemRepository viewItemRepository) {
      this.viewItemRepository = viewItemRepository;
   }

   public ImportLandscapeController() {
      this.pickedUriLiveData = new MutableLiveData<>();
      this.context = SystemContext.companion.getInstance().getContext();
   }

   /**
    * The listener is added with addListener rather than a once-listener, so RestoreCallback
    * removes the task's listeners itself.
    */
   private final void restoreFromUri(Uri uri) {
      SystemUtils.processQueue();
      LandscapeImportTask task = new LandscapeImportTask(uri);
      task.onFinishSignal.addListener(ListenerFactory.fromLambda(new ImportLandscapeController.RestoreCallback(task, task, this)));
      task.start();
   }

   public final LiveData<Uri> getPickedUriLiveData() {
      return this.pickedUriLiveData;
   }

   public final void setToastState(MutableLiveData<Notice> toastState) {
      this.toastState = toastState;
   }

   public final void importLandscapesFromUri(Uri uri) {
      DebugLog.logTagged("ImportLandscapeController", "importLandscapesFromUri: " + uri);
      SystemUtils.processQueue();
      // Both checks throw IllegalStateException, so callers must wait for the previous import to
      // finish or call cancelImport first.
      if (!(this.importTask == null)) {
         throw new IllegalStateException("Check failed.");
      }

      if (importing) {
         throw new IllegalStateException("Check failed.");
      }

      // The flag is set before the task starts, and the task is stored only after start().
      importing = true;
      this.progressViewState.setValue(new VisibilityState(true, LocaleStrings.translate("Please wait..."), true));
      ImportLandscapeController.ImportTask task = new ImportLandscapeController.ImportTask(uri);
      // Registered as a once-listener, so the result is handled a single time.
      task.onFinishSignal.addOnceListener(ListenerFactory.fromLambda(new ImportLandscapeController.ImportResultCallback(task, this)));
      task.start();
      this.importTask = task;
   }

   public final void onActivityResult(int requestCode, int resultCode, Intent data) {
      SystemUtils.processQueue();
      // Non-OK results are dropped. An OK result with null data throws for every code, including
      // 12, where data is not otherwise read. Codes other than 12 and 13 are ignored.
      if (resultCode != Activity.RESULT_OK) {
         return;
      }

      if (data == null) {
         throw new IllegalStateException("Required value was null.");
      }

      if (requestCode == 12) {
         Uri uri = this.pickedUri;
         if (uri == null) {
            throw new IllegalStateException("Required value was null.");
         }

         this.restoreFromUri(uri);
      } else if (requestCode == 13) {
         Uri uri = data.getData();
         if (uri == null) {
            throw new IllegalStateException("Required value was null.");
         }

         this.importLandscapesFromUri(uri);
      }
   }

   public final void onImportRequested(Uri uri) {
      SystemUtils.processQueue();
      HostManager host = HostManager.getInstance();
      LandscapeStorage storage = host.getModel().getLandscapeManager();
      if (DebugLog.strictMode && !storage.isStorageAvailable()) {
         // Storage is not accessible yet: the restore goes on in onActivityResult with request 12
         this.pickedUri = uri;
         LaunchRequest request = new LaunchRequest(0, null, 3, null);
         Bundle extras = new Bundle();
         // From API 26 on, the picker is opened at the primary external-storage root through
         // INITIAL_URI.
         if (Build.VERSION.SDK_INT >= 26) {
            extras.putParcelable("android.provider.extra.INITIAL_URI", Uri.parse("content://com.android.externalstorage.documents/root/primary"));
         }

         request.extras = extras;
         request.type = 12;
         this.activityTransitionState.setValue(request);
         return;
      }

      // When storage is available or strict mode is off, the restore starts at once with progress
      // shown.
      this.progressViewState.setValue(VisibilityState.SHOWN);
      this.restoreFromUri(uri);
   }

   /**
    * With no task running, this only hides progress and clears the flag. Listeners are removed
    * before cancelling so ImportResultCallback never runs for a cancelled task.
    */
   public final void cancelImport() {
      DebugLog.logTagged("ImportLandscapeController", "onImportCancel");
      this.progressViewState.setValue(new VisibilityState(false));
      ImportLandscapeController.ImportTask task = this.importTask;
      if (task != null) {
         task.onFinishSignal.removeAll();
         task.cancelTask();
         this.importTask = null;
      }

      importing = false;
   }

   public final void setActivityTransitionState(MutableLiveData<LaunchRequest> state) {
      this.activityTransitionState = state;
   }

   public final void setProgressViewState(MutableLiveData<VisibilityState> viewState) {
      this.progressViewState = viewState;
   }

   /**
    * The importer's list of items becomes the task result, which ImportResultCallback reads.
    */
   static final class ImportTask extends BackgroundTask<List<? extends LandscapeDirImporter.ImportItem>> {
      private final Uri uri;
      private final LandscapeDirImporter task;

      @Override
      protected void doRun() {
         this.setResult(this.task.importFromUri(this.uri));
      }

      public ImportTask(Uri myUri) {
         super();
         this.uri = myUri;
         this.task = new LandscapeDirImporter();
      }

      /**
       * Cancels the importer first and then the task itself.
       */
      public final void cancelTask() {
         this.task.cancel();
         this.cancel();
      }
   }

   public static final class Companion {
      private Companion() {
      }

      /**
       * Exposes the static flag shared by all instances.
       */
      public final boolean isImporting() {
         return ImportLandscapeController.importing;
      }

      public final void setImporting(boolean value) {
         ImportLandscapeController.importing = value;
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }
   }

   // Called when the import task finishes: reloads the affected categories and shows the outcome
   static final class ImportResultCallback extends Lambda implements Function1 {
      final ImportLandscapeController.ImportTask importTask;
      final ImportLandscapeController controller;

      @Override
      public Object invoke(Object event) {
         this.invoke((Event)event);
         return Unit.INSTANCE;
      }

      public final void invoke(Event event) {
         // The flag is cleared before the result check, so a null result still throws after
         // importing is already false.
         ImportLandscapeController.Companion.setImporting(false);
         Object result = this.importTask.getResult();
         if (result == null) {
            throw new IllegalStateException("Required value was null.");
         }

         List<?> items = (List<?>)result;
         this.controller.importTask = null;
         this.controller.progressViewState.setValue(new VisibilityState(false));

         Object myItem = null;
         // Example: if only an IMPORTED item is present, only "recent" reloads and the notice
         // reads "Your landscapes restored". An empty list reloads nothing and reports "No
         // landscapes found".
         for (Object item : items) {
            if (Intrinsics.areEqual(((LandscapeDirImporter.ImportItem)item).targetDir, LandscapeStorage.DirType.MY.dirName)) {
               myItem = item;
               break;
            }
         }

         boolean hasMy = myItem != null;

         Object importedItem = null;
         for (Object item : items) {
            if (Intrinsics.areEqual(((LandscapeDirImporter.ImportItem)item).targetDir, LandscapeStorage.DirType.IMPORTED.dirName)) {
               importedItem = item;
               break;
            }
         }

         boolean hasImported = importedItem != null;

         if (hasMy) {
            this.controller.getViewItemRepository().reloadCategoryItems("author");
         }

         if (hasImported) {
            this.controller.getViewItemRepository().reloadCategoryItems("recent");
         }

         if (!hasMy && !hasImported) {
            this.controller.toastState.setValue(new Notice(LocaleStrings.translate("No landscapes found"), true));
         } else {
            this.controller.toastState.setValue(new Notice(LocaleStrings.translate("Your landscapes restored"), true));
         }
      }

      ImportResultCallback(ImportLandscapeController.ImportTask importTask, ImportLandscapeController controller) {
         super(1);
         this.importTask = importTask;
         this.controller = controller;
      }
   }

   // Called when a restore finishes: hides the progress and reloads the recent category
   static final class RestoreCallback extends Lambda implements Function1 {
      final ImportLandscapeController controller;
      final LandscapeImportTask task;
      final LandscapeImportTask completedTask;

      @Override
      public Object invoke(Object event) {
         this.invoke((Event)event);
         return Unit.INSTANCE;
      }

      public final void invoke(Event event) {
         // Needed because restoreFromUri registered with addListener, not a once-listener.
         this.task.onFinishSignal.removeAll();
         this.controller.progressViewState.setValue(VisibilityState.HIDDEN);
         // On error the progress is hidden and nothing else happens.
         if (this.completedTask.getError() == null) {
            Task2 recentTask = this.controller.getViewItemRepository().reloadCategoryItems("recent");
            // reloadCategoryItems may return null, and then no URI is published.
            if (recentTask != null) {
               recentTask.onFinishSignal.addOnceListener(ListenerFactory.fromLambda(new ImportLandscapeController.RestoreCallback.RecentReloadCallback(recentTask, this)));
            }
         }
      }

      RestoreCallback(LandscapeImportTask task, LandscapeImportTask completedTask, ImportLandscapeController controller) {
         super(1);
         this.task = task;
         this.completedTask = completedTask;
         this.controller = controller;
      }

      // Publishes the restored landscape uri once the recent category is reloaded
      static final class RecentReloadCallback extends Lambda implements Function1 {
         final Task2 recentTask;
         final ImportLandscapeController.RestoreCallback restoreCallback;

         @Override
         public Object invoke(Object event) {
            this.invoke((Event)event);
            return Unit.INSTANCE;
         }

         public final void invoke(Event event) {
            // A failed reload publishes nothing, so observers of pickedUriLiveData see only
            // restores whose category refresh succeeded.
            if (this.recentTask.isSuccess()) {
               this.restoreCallback.controller.pickedUriLiveData.setValue(this.restoreCallback.completedTask.getResultUri());
            }
         }

         RecentReloadCallback(Task2 recentTask, ImportLandscapeController.RestoreCallback callback) {
            super(1);
            this.recentTask = recentTask;
            this.restoreCallback = callback;
         }
      }
   }
}
