/*
 * Runs landscape photo editing for the organizer. User actions (camera, gallery, edit, select)
 * become LaunchRequest objects sent on activityTransitionSignal, and their results come back
 * through onActivityResult, which routes them by request code. The request codes match the type
 * values this class dispatches. State needed between a launch and its result (the camera photoUri,
 * editedLandscapeId and the discovery flag) lives in fields and round-trips through the
 * instance-state bundle. setOrganizerParams, setToastState and setPermissionDialogState must be
 * called before the handlers that read those fields. A finished edit first deletes the replaced
 * landscape's thumbnail, then is published on editedLandscapeLiveData or landscapeIdSignal.
 */
package yo.host.ui.landscape.actionmode2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;

import androidx.core.content.FileProvider;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.core.DebugLog;
import app.core.SystemContext;
import util.MemoryInfo;
import app.event.Signal;

import yo.valdero.ui.FileUtils;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.Analytics2;
import rs.lib.mp.Flags;
import rs.lib.mp.locale.LocaleStrings;

import yo.app.PermissionResultCallback;
import yo.host.options.GeneralOptions;
import yo.host.options.ValdeRoPrefs;
import yo.host.nav.PicassoUtil;
import yo.host.ui.landscape.LandscapeOrganizerParams;
import yo.host.ui.landscape.category2.LandscapeViewItem;
import yo.host.ui.landscape.organizer.SingleEventLiveData;
import yo.host.ui.landscape.state.model.LaunchRequest;
import yo.host.ui.landscape.state.model.Notice;
import yo.host.ui.landscape.state.model.PermissionRequest;
import yo.host.ui.landscape.state.model.detail.LandscapeLabels;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.valdero.core.PhotoLandscapeHelper;

public final class EditLandscapeController {
   private final Context context;
   /**
    * Target the camera writes into. It is set in onOpenCamera, consumed and cleared in
    * onCameraResult, and saved in instance state so it survives activity recreation while the
    * camera is open.
    */
   private Uri photoUri;
   /**
    * Copied from the organizer params, cleared after a successful pick or capture, and saved in
    * instance state.
    */
   private boolean galleryAndCameraDiscovery;
   /**
    * Landscape most recently sent to an editor. onEditResult uses it to choose which thumbnail to
    * delete.
    */
   private String editedLandscapeId;
   /**
    * Created as a SingleEventLiveData. It receives labels whose name holds the landscape id after
    * a photo edit reports an update.
    */
   private final MutableLiveData<LandscapeLabels> editedLandscapeLiveData;
   public Signal<Object> permissionGrantedSignal;
   public Signal<String> landscapeIdSignal;
   public Signal<LaunchRequest> activityTransitionSignal;
   /**
    * Selected landscape from the organizer params. When it is null, editCurrentLandscape throws.
    */
   private String currentLandscapeId;
   /**
    * Read without a null check by openPhotoInEditor, onCameraResult and onPhotoPicked, so
    * setOrganizerParams must run first.
    */
   private LandscapeOrganizerParams organizerParams;
   private MutableLiveData<PermissionRequest> permissionDialogState;
   private MutableLiveData<Notice> toastState;
   public static final EditLandscapeController.Companion Companion = new EditLandscapeController.Companion(null);

   public final void setToastState(MutableLiveData<Notice> toastState) {
      this.toastState = toastState;
   }

   /**
    * The Context comes from the SystemContext singleton, so building the controller does not need
    * an Activity.
    */
   public EditLandscapeController() {
      this.permissionGrantedSignal = new Signal<>();
      this.landscapeIdSignal = new Signal<>();
      this.activityTransitionSignal = new Signal<>();
      this.context = SystemContext.companion.getInstance().getContext();
      this.editedLandscapeLiveData = new SingleEventLiveData<>();
   }

   /**
    * onOpenCamera treats a null result as failure and posts an error notice.
    */
   private final File createCameraFile() {
      return FileUtils.createCacheFile(this.context, this.createCameraFileName(), ".jpg");
   }

   private final String createCameraFileName() {
      // Locale.US keeps the digits ASCII under any device locale. Two captures in the same second
      // produce the same name.
      return "camera_landscape_" + (new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)).format(new Date());
   }

   /**
    * Copies editor preferences returned under "extra_params" back into ValdeRoPrefs. It does
    * nothing when the intent has no extras or no such key.
    */
   private final void restoreParams(Intent intent) {
      if (intent.getExtras() != null) {
         if (intent.hasExtra("extra_params")) {
            Bundle params = intent.getBundleExtra("extra_params");
            ValdeRoPrefs prefs = new ValdeRoPrefs();
            prefs.applyBundle(params);
         }
      }
   }

   /**
    * Requests storage permission. Its callback opens the gallery and fires permissionGrantedSignal
    * only when the first grant result is PERMISSION_GRANTED. An empty result array does nothing.
    */
   public final PermissionRequest createPermissionDialogState() {
      PermissionRequest request = new PermissionRequest(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"});
      request.host = new PermissionResultCallback() {
         @Override
         public void onResult(int[] grantResults) {
            if (grantResults.length == 0) {
               return;
            }

            // Any value other than PERMISSION_GRANTED ends the flow.
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
               return;
            }

            // The gallery launch is dispatched before the signal, so listeners run after the
            // launch request has been sent.
            EditLandscapeController.this.openGallery();
            Signal.dispatchDefault(EditLandscapeController.this.permissionGrantedSignal, null, 1, null);
         }
      };
      request.granted = true;
      request.requestCode = 124;
      request.title = LocaleStrings.translate("A permission required to open files");
      return request;
   }

   /**
    * Only these two signals lose their listeners. permissionGrantedSignal keeps its listeners.
    */
   public final void clear() {
      this.landscapeIdSignal.removeAll();
      this.activityTransitionSignal.removeAll();
   }

   public final LiveData<LandscapeLabels> getEditedLandscapeLiveData() {
      return this.editedLandscapeLiveData;
   }

   public final boolean isDiscoveryShown() {
      return this.galleryAndCameraDiscovery;
   }

   /**
    * Routes by code: 2 to onCameraResult, 3 to onPhotoPicked, 5 or 7 to onEditResult, 8 or 9 to
    * onPhotoEdited. Any other code returns false, meaning the result was not handled here.
    */
   public final boolean onActivityResult(int requestCode, int resultCode, Intent data) {
      DebugLog.logTagged("EditLandscapeController", "onActivityResult: request=" + requestCode + ", result=" + resultCode + ", " + data);
      if (requestCode != 2) {
         if (requestCode != 3) {
            if (requestCode != 5 && requestCode != 7) {
               if (requestCode != 8 && requestCode != 9) {
                  return false;
               }

               this.onPhotoEdited(requestCode, resultCode, data);
            } else {
               this.onEditResult(resultCode, data);
            }
         } else {
            this.onPhotoPicked(resultCode, data);
         }
      } else {
         this.onCameraResult(resultCode);
      }

      return true;
   }

   /**
    * In strict mode the permission check is skipped and the gallery opens directly. Otherwise, a
    * missing READ_EXTERNAL_STORAGE permission shows the dialog, and the dialog's grant callback
    * opens the gallery.
    */
   public final void onBrowseForPhoto() {
      DebugLog.logTagged("EditLandscapeController", "onBrowseForPhoto");
      if (!DebugLog.strictMode) {
         if (!MemoryInfo.hasPermission(this.context, "android.permission.READ_EXTERNAL_STORAGE")) {
            this.showPermissionDialog();
            return;
         }
      }

      this.openGallery();
   }

   public final void onEditCurrent() {
      this.editCurrentLandscape();
   }

   /**
    * Example: with current id "a", item "a" goes through editCurrentLandscape as type 8, while
    * item "b" is sent as type 7. Both types route back to different handlers.
    */
   public final void onEditLandscape(LandscapeViewItem viewItem) {
      String currentId = this.currentLandscapeId;
      if (currentId != null && Intrinsics.areEqual(viewItem.landscapeId, currentId)) {
         this.editCurrentLandscape();
      } else {
         this.sendEditRequest(viewItem.landscapeId, 7);
      }
   }

   public final void onOpenCamera() {
      DebugLog.logTagged("EditLandscapeController", "onOpenCamera");
      // From API 24 the camera gets a content URI through the FileProvider
      if (Build.VERSION.SDK_INT >= 24) {
         File file = this.createCameraFile();
         if (file == null) {
            this.toastState.setValue(new Notice(LocaleStrings.translate("Error"), false));
            return;
         }

         this.photoUri = FileProvider.getUriForFile(this.context, "yo.app.fileprovider", file);
      } else {
         // Older releases hand the camera a plain file URI in the public Pictures directory, named
         // with the same timestamp scheme.
         File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
         this.photoUri = Uri.fromFile(new File(picturesDir, this.createCameraFileName() + ".jpg"));
      }

      // A launch with no target URI is never dispatched. The user gets an error notice instead.
      if (this.photoUri == null) {
         this.toastState.setValue(new Notice(LocaleStrings.translate("Error"), false));
      } else {
         LaunchRequest request = new LaunchRequest(0, null, 3, null);
         // Type 2 is the code onActivityResult routes to onCameraResult.
         request.type = 2;
         request.uri = this.photoUri;
         this.activityTransitionSignal.dispatch(request);
      }
   }

   public final void onLandscapeSelected(LandscapeViewItem landscapeViewItem) {
      // Storing the id lets onEditResult delete the old thumbnail. The id string itself travels as
      // the request URI.
      this.editedLandscapeId = landscapeViewItem.landscapeId;
      LaunchRequest request = new LaunchRequest(0, null, 3, null);
      request.type = 5;
      request.uri = Uri.parse(landscapeViewItem.landscapeId);
      this.activityTransitionSignal.dispatch(request);
   }

   public final void onRestoreInstanceState(Bundle savedInstanceState) {
      DebugLog.logTagged("EditLandscapeController", "onRestoreInstanceState");
      // Both keys are optional. The discovery flag falls back to false when absent.
      if (savedInstanceState.containsKey("extra_photo_file_uri")) {
         this.photoUri = (Uri)savedInstanceState.getParcelable("extra_photo_file_uri");
      }

      if (savedInstanceState.containsKey("extra_edited_landscape_id")) {
         this.editedLandscapeId = savedInstanceState.getString("extra_edited_landscape_id", null);
      }

      this.galleryAndCameraDiscovery = savedInstanceState.getBoolean("extra_gallery_and_camera_buttons_discovery", false);
   }

   public final void onSaveInstanceState(Bundle outState) {
      DebugLog.logTagged("EditLandscapeController", "onSaveInstanceState");
      Uri uri = this.photoUri;
      // Null fields are left out of the bundle, which matches the containsKey checks on restore.
      if (uri != null) {
         outState.putParcelable("extra_photo_file_uri", uri);
      }

      String landscapeId = this.editedLandscapeId;
      if (landscapeId != null) {
         outState.putString("extra_edited_landscape_id", landscapeId);
      }

      outState.putBoolean("extra_gallery_and_camera_buttons_discovery", this.galleryAndCameraDiscovery);
   }

   /**
    * Sends the photo to the editor as type 9, whose result comes back through onPhotoEdited. The
    * current ValdeRoPrefs are attached under "extra_params" so restoreParams can apply what the
    * editor returns. Camera captures pass removeSource true and gallery picks pass false.
    */
   public final void openPhotoInEditor(Uri uri, boolean removeSource, boolean isCameraPhoto) {
      LandscapeOrganizerParams params = this.organizerParams;
      if (params.galleryAndCameraDiscovery) {
         Analytics2.Companion.logEvent("lo_discovery_open_photo_in_se", null);
      }

      Bundle extras = new Bundle();
      ValdeRoPrefs prefs = new ValdeRoPrefs();
      Bundle prefsBundle = prefs.toBundle();
      if (prefsBundle != null) {
         extras.putBundle("extra_params", prefsBundle);
      }

      extras.putBoolean("param_remove_source", removeSource);
      extras.putBoolean("discovery", removeSource);
      extras.putBoolean("extra_is_camera_photo", isCameraPhoto);
      LaunchRequest request = new LaunchRequest(0, null, 3, null);
      request.type = 9;
      request.extras = extras;
      request.uri = uri;
      this.activityTransitionSignal.dispatch(request);
   }

   /**
    * Copies the discovery flag and the selected landscape id into fields. Handlers that read
    * organizerParams depend on this having run.
    */
   public final void setOrganizerParams(LandscapeOrganizerParams params) {
      this.organizerParams = params;
      this.galleryAndCameraDiscovery = params.galleryAndCameraDiscovery;
      this.currentLandscapeId = params.getSelectedLandscapeId();
   }

   public final void setPermissionDialogState(MutableLiveData<PermissionRequest> permissionDialogState) {
      this.permissionDialogState = permissionDialogState;
   }

   /**
    * Needs setPermissionDialogState to have been called, because the field is used without a null
    * check.
    */
   private final void showPermissionDialog() {
      DebugLog.logTagged("EditLandscapeController", "showPermissionDialog");
      PermissionRequest request = this.createPermissionDialogState();
      this.permissionDialogState.setValue(request);
   }

   private final void openGallery() {
      LaunchRequest request = new LaunchRequest(0, null, 3, null);
      request.type = 3;
      this.activityTransitionSignal.dispatch(request);
   }

   /**
    * Reached directly from onEditCurrent, so calling that with no selection throws
    * IllegalStateException.
    */
   private final void editCurrentLandscape() {
      String currentId = this.currentLandscapeId;
      if (currentId != null) {
         this.sendEditRequest(currentId, 8);
      } else {
         throw new IllegalStateException("selected landscape null");
      }
   }

   private final void sendEditRequest(String landscapeId, int type) {
      // The id is recorded before dispatch so the result handler knows which landscape was being
      // edited.
      this.editedLandscapeId = landscapeId;
      LaunchRequest request = new LaunchRequest(0, null, 3, null);
      request.type = type;
      request.uri = Uri.parse(landscapeId);
      this.activityTransitionSignal.dispatch(request);
   }

   private final void onCameraResult(int resultCode) {
      // Analytics is logged before the result check, so cancelled captures are counted too.
      LandscapeOrganizerParams params = this.organizerParams;
      if (params.galleryAndCameraDiscovery) {
         Analytics2.Companion.logEvent("lo_discovery_camera_result", null);
      }

      // Cancelled captures are ignored, and photoUri is kept as is.
      if (resultCode != Activity.RESULT_OK) {
         return;
      }

      Uri uri = this.photoUri;
      if (uri == null) {
         return;
      }

      // photoUri is cleared only after a successful hand-off. A later result arriving with no
      // pending capture hits the null check and does nothing.
      this.openPhotoInEditor(uri, true, true);
      this.photoUri = null;
      this.galleryAndCameraDiscovery = false;
   }

   private final void onPhotoPicked(int resultCode, Intent data) {
      LandscapeOrganizerParams params = this.organizerParams;
      if (params.galleryAndCameraDiscovery) {
         Analytics2.Companion.logEvent("lo_discovery_photo_selected", null);
      }

      // A cancelled or empty pick leaves the discovery flag unchanged.
      if (resultCode != Activity.RESULT_OK) {
         return;
      }

      if (data == null) {
         return;
      }

      this.openPhotoInEditor(data.getData(), false, false);
      this.galleryAndCameraDiscovery = false;
   }

   /**
    * Acts only on RESULT_OK with param_landscape_updated true. RESULT_OK with null data throws.
    */
   private final void onPhotoEdited(int requestCode, int resultCode, Intent data) {
      if (resultCode != Activity.RESULT_OK) {
         return;
      }

      if (data == null) {
         throw new IllegalStateException("Required value was null.");
      }

      boolean updated = data.getBooleanExtra("param_landscape_updated", false);
      if (!updated) {
         return;
      }

      // These steps run before the info lookup, so they happen even when the lookup later aborts.
      GeneralOptions.markPhotoLandscapeMade();
      Analytics2.Companion.setUserProperty("photo_landscape_made", "true");
      this.restoreParams(data);
      String landscapeId = String.valueOf(data.getData());
      LandscapeInfo info = LandscapeInfoCollection.get(landscapeId);
      // The edited landscape got a new id and replaces the current one
      boolean replacesCurrent = false;
      if (info == null) {
         String currentId = this.currentLandscapeId;
         if (currentId != null) {
            if (!Intrinsics.areEqual(currentId, landscapeId)) {
               replacesCurrent = true;
            } else {
               replacesCurrent = false;
            }
         }
      }

      // Three cases. If info is found, landscapeId's own thumbnail is deleted. If info is missing
      // and the current id is set and differs, the current landscape's thumbnail is deleted. If
      // info is missing otherwise, the details are reported (or thrown when Flags.extraFlag is
      // set) and the method stops.
      String deletedId = landscapeId;
      if (!replacesCurrent) {
         if (info != null) {
            deletedId = landscapeId;
         } else {
            StringBuilder builder = new StringBuilder();
            builder.append("editedLandscapeId=");
            builder.append(landscapeId);
            // For edits of the current landscape (type 8), the report also carries the current id.
            if (requestCode == 8) {
               builder.append("\n");
               builder.append("currentLandscapeId=");
               builder.append(this.currentLandscapeId);
            }

            String details = builder.toString();
            if (Flags.extraFlag) {
               throw new RuntimeException("landscapeInfo null: " + details);
            }

            DebugLog.analyticsAssert2("landscapeInfo null", details);
            return;
         }
      }

      if (replacesCurrent) {
         deletedId = this.currentLandscapeId;
         if (deletedId == null) {
            throw new IllegalStateException("Required value was null.");
         }
      }

      this.deleteLandscapeFile(deletedId);
      // The label name carries the landscape id, not a display name. The description stays null.
      LandscapeLabels labels = new LandscapeLabels();
      labels.name = landscapeId;
      labels.description = null;
      this.editedLandscapeLiveData.setValue(labels);
   }

   /**
    * Acts only on RESULT_OK with a data URI and extra_has_changes true. Anything else leaves state
    * untouched.
    */
   private final void onEditResult(int resultCode, Intent data) {
      if (resultCode != Activity.RESULT_OK) {
         return;
      }

      if (data != null) {
         if (data.getData() != null) {
            boolean hasChanges = data.getBooleanExtra("extra_has_changes", false);
            if (hasChanges) {
               String landscapeId = String.valueOf(data.getData());
               String editedId = this.editedLandscapeId;
               if (editedId != null) {
                  // When the ids are equal both branches give the same value, so the thumbnail
                  // deleted is always the one for editedLandscapeId.
                  this.deleteLandscapeFile(Intrinsics.areEqual(landscapeId, editedId) ? landscapeId : editedId);
               }

               // Dispatched even when editedLandscapeId is null, in which case no thumbnail is
               // deleted.
               this.landscapeIdSignal.dispatch(landscapeId);
            }
         }
      }
   }

   /**
    * Deletes the thumbnail file, then invalidates it in Picasso so a cached bitmap of the old
    * image is not reused. The result of delete is not checked.
    */
   private final void deleteLandscapeFile(String landscapeId) {
      Context appContext = this.context;
      PhotoLandscapeHelper helper = new PhotoLandscapeHelper(appContext);
      LandscapeInfo info = LandscapeInfoCollection.get(landscapeId);
      File file = helper.getThumbFile(info);
      file.delete();
      PicassoUtil.getPicasso().invalidate(file);
   }

   /**
    * Holds no members. The public marker constructor only delegates to the private one.
    */
   public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }
   }
}
