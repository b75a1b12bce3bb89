/*
 * Runs the landscape organizer screen. It owns a category repository plus edit, import, migration
 * and action-mode controllers, and turns their events and the screen's callbacks into LiveData and
 * observable values that the UI reads through getters. The constructor subscribes forever to the
 * repository and controller streams, and onCleared removes those subscriptions. applyArguments,
 * reached from onViewCreated, must set organizerParams before the many methods that dereference
 * it. Loaded categories pass through onItemsLoaded, which marks the selection, picks a scroll
 * target and fills the top card. Every landscape choice goes through openRequest, which updates
 * selection flags and publishes a LandscapeIntentExtras result.
 */
package yo.host.ui.landscape.organizer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import rs.lib.mp.Analytics2;
import rs.lib.mp.Flags;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.mp.x.ListenerFactory;
import app.event.Signal;
import rs.lib.mp.locale.LocaleStrings;
import rs.lib.mp.observable.MutableValue;
import rs.lib.mp.time.MinuteTimer;
import rs.lib.mp.util.SystemUtils;
import rs.lib.util.UriNormalizer;

import app.core.DebugLog;
import app.core.DeviceProfile;
import util.MemoryInfo;
import app.core.android.util.StorageHelper;
import shared.core.landscape.id.IdValidator;
import storage.res.landscape.remote.paths.ShortIdCodec;

import yo.app.PermissionResultCallback;
import yo.app.R;
import yo.host.HostManager;
import yo.host.startup.LicenseInfo;
import yo.host.options.GeneralOptions;
import yo.host.options.HudPrefs;
import yo.host.nav.TextHolder;
import yo.host.storage.StorageMigrationTask;
import yo.host.ui.landscape.LandscapeOrganizerParams;
import yo.host.ui.landscape.ReplyToCommentParams;
import yo.host.ui.landscape.actionmode2.ActionModeController;
import yo.host.ui.landscape.actionmode2.EditLandscapeController;
import yo.host.ui.landscape.actionmode2.ImportLandscapeController;
import yo.host.ui.landscape.actionmode2.LandscapeMigrationController;
import yo.host.ui.landscape.card.LandscapeCardFragment;
import yo.host.ui.landscape.cardimage.LandscapeFileInfoReader;
import yo.host.ui.landscape.category.LandscapeCategoryItemsFragment;
import yo.host.ui.landscape.category2.CategoryViewItem;
import yo.host.ui.landscape.category2.LandscapeViewItem;
import yo.host.ui.landscape.permission.NullPermissionChecker;
import yo.host.ui.landscape.permission.PermissionChecker;
import yo.host.ui.landscape.state.model.ActionModeState;
import yo.host.ui.landscape.state.model.ChoiceDialogData;
import yo.host.ui.landscape.state.model.FragmentTransitionState;
import yo.host.ui.landscape.state.model.ItemPosition;
import yo.host.ui.landscape.state.model.LandscapeDialogData;
import yo.host.ui.landscape.state.model.LaunchRequest;
import yo.host.ui.landscape.state.model.Notice;
import yo.host.ui.landscape.state.model.PanelState;
import yo.host.ui.landscape.state.model.PermissionRequest;
import yo.host.ui.landscape.state.model.VisibilityState;
import yo.host.ui.landscape.state.model.detail.CategoryState;
import yo.host.ui.landscape.state.model.detail.DisplayOptions;
import yo.host.ui.landscape.state.model.detail.LandscapeEntry;
import yo.host.ui.landscape.state.model.detail.LandscapeIntentExtras;
import yo.host.ui.landscape.state.model.detail.LandscapeLabels;
import yo.host.ui.landscape.state.model.detail.SelectionState;
import yo.host.ui.landscape.repository.NativeLandscapeRepository;
import yo.host.ui.landscape.repository.PhotoLandscapeRepository;
import yo.host.ui.landscape.repository.Resource;
import yo.host.ui.landscape.repository.ShowcaseViewItemRepository;
import yo.host.ui.landscape.repository.ViewItemRepository;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.mp.model.location.LocationManager2;
import yo.valdero.core.PhotoLandscapeHelper;

public final class LandscapeOrganizerViewModel extends AndroidViewModel {
   public static final Companion Companion = new Companion();
   // Delay before the hidden organizer asks to be disposed
   private static final long DISPOSE_DELAY = Flags.devMode ? TimeUnit.MINUTES.toMillis(10L) : TimeUnit.MINUTES.toMillis(10L);
   /**
    * Set when a landscape was edited, authored or reloaded after a card result; publishResult
    * copies it into result.modified.
    */
   private boolean modified;
   /**
    * False until the first onItemsLoaded finishes. That call therefore hides every non-native
    * category, and later calls show them again.
    */
   private boolean itemsLoaded;
   /**
    * Set by reloadRestoredCategories and cleared by onRestoringFinished. While true, the next
    * category state change reports the restore outcome and onItemsLoaded skips its automatic
    * scroll.
    */
   private boolean restoring;
   private boolean unlocked;
   /**
    * Holds the timer only while one runs. startDisposeTimer sets it on hide, and
    * cancelDisposeTimer stops it and sets it back to null.
    */
   private MinuteTimer disposeTimer;
   private boolean orientationLocked;
   /**
    * Starts as 1 in onViewCreated and becomes 0 when the location has its own landscape id other
    * than "#global". A card result may overwrite it. It is passed to the card, and a value of 1
    * becomes result.geoLocation in publishResult.
    */
   private int bindingPropItem;
   /**
    * Stops onViewCreated from reopening the reply-to-comment card after a state restore. It is
    * saved and restored under "comment_opened".
    */
   private boolean commentOpened;
   /**
    * Recomputed by each openRequest before the selection changes. When it is true and the request
    * has an id, publishResult marks the result pinned.
    */
   private boolean authorConflict;
   /**
    * Null until applyArguments runs. openCard, publishResult, onItemsLoaded and others dereference
    * it directly.
    */
   private LandscapeOrganizerParams organizerParams;
   /**
    * The observers and the listener are kept in fields so that onCleared can detach exactly these
    * instances from the streams they were added to forever.
    */
   private final EventListener<Object> reloadListener;
   private final Observer<Uri> uriObserver;
   private final Observer<Resource<List<CategoryViewItem>>> showcaseObserver;
   private final Observer<List<CategoryViewItem>> categoriesObserver;
   private final Observer<LandscapeLabels> resultObserver;
   public final Signal<Integer> intEvent;
   /**
    * Toolbar state for the current card. updateLandscapeState fills in its action ids, and
    * showLoadingItem resets it to a state with no actions.
    */
   public final MutableValue<ActionModeState> toolbarState;
   /**
    * Unlock state read once at construction. shouldReload compares it with the current license to
    * detect a purchase made since then.
    */
   private final boolean isPremium;
   private final LandscapeMigrationController migrationController;
   private final ViewItemRepository repo;
   private final ImportLandscapeController importController;
   /**
    * Dispatches the arguments for a category's full item list when its "more" button is pressed.
    */
   private Signal<Bundle> bundleSignal;
   private final Signal<CategoryViewItem> categoryEvents;
   /**
    * Panel state of the showcase (server) section: expanded while loading, collapsed on error,
    * hidden otherwise.
    */
   private final MutableLiveData<PanelState> showcaseState;
   private final MutableLiveData<Boolean> loadingFlag;
   private PermissionChecker permissionChecker;
   /**
    * Carries changes to single items, each with its index in its category. The constructor's
    * listener refreshes the title whenever the item in the entry is checked.
    */
   public Signal<LandscapeEntry> entrySignal;
   /**
    * Landscape shown on the top card. An item with starred set is a placeholder made by
    * showLoadingItem until the real item loads.
    */
   public final MutableValue<LandscapeViewItem> currentLandscape;
   public final MutableValue<Boolean> portraitState;
   public final MutableValue<String> titleState;
   private final MutableLiveData<CategoryState> categoryStates;
   private final MutableLiveData<VisibilityState> visibilityState;
   private final MutableLiveData<LandscapeIntentExtras> resultData;
   private final MutableLiveData<DisplayOptions> displayOptions;
   private final MutableLiveData<PermissionRequest> permissionRequests;
   private final MutableLiveData<LaunchRequest> launchRequests;
   private final MutableLiveData<Notice> notices;
   private final MutableLiveData<FragmentTransitionState> transitionStates;
   private final MutableLiveData<ChoiceDialogData> choiceDialogs;
   private final MutableLiveData<Integer> scrollTargets;
   private final MutableLiveData<ItemPosition> scrollPositions;
   private final MutableLiveData<Boolean> storageNeeded;
   /**
    * Discovery hint state. showDiscoveryState enables it, toggleDisplayOptions moves it from
    * selected to pinned, and back or storage changes disable it.
    */
   private final MutableLiveData<SelectionState> selectionState;
   private final MutableLiveData<Boolean> restoreBusy;
   private final MutableLiveData<ChoiceDialogData> purchaseDialog;
   private final MutableLiveData<VisibilityState> visibilityEvents;
   private final MutableLiveData<Boolean> disposeRequested;
   /**
    * Cleared after the first automatic scroll, so later reloads keep the user's scroll position.
    */
   private boolean scrollEnabled;
   /**
    * Holds the id of the chosen landscape, or null when none is chosen. It starts from the params
    * and follows onItemSelectionChanged. hasAuthorConflict and onItemsLoaded read it.
    */
   private final TextHolder selectionHolder;
   private final EditLandscapeController landscapeCloud;
   private final ActionModeController actionModeController;

   public LandscapeOrganizerViewModel(Application application) {
      super(application);
      // Reloads the author and recent categories once the edit controller reports that a
      // permission was granted.
      reloadListener = ListenerFactory.fromLambda((Object value) -> {
         reloadRestoredCategories();
         return Unit.INSTANCE;
      });
      // A uri picked for import is opened as a "recent" landscape with result code -1, the same
      // code that item clicks use.
      uriObserver = new Observer<Uri>() {
         @Override
         public void onChanged(Uri uri) {
            openRequest(new LandscapeRequest(uri.toString(), "recent", null), -1);
         }
      };
      // Maps each showcase resource to a panel state. Example: a resource that is loading gives an
      // expanded panel, and an error gives a collapsed one.
      showcaseObserver = new Observer<Resource<List<CategoryViewItem>>>() {
         @Override
         public void onChanged(Resource<List<CategoryViewItem>> resource) {
            if (resource != null) {
               DebugLog.logTagged("LandscapeOrganizerViewModel", "onShowcaseResourceUpdated: state=" + resource.getState());
               PanelState state = resource.isLoading() ? PanelState.Companion.createExpanded()
                       : resource.isError() ? PanelState.Companion.createCollapsed() : PanelState.Companion.createHidden();
               showcaseState.setValue(state);
            }
         }
      };
      categoriesObserver = new Observer<List<CategoryViewItem>>() {
         @Override
         public void onChanged(List<CategoryViewItem> landscapeCategoryViewItems) {
            onItemsLoaded(landscapeCategoryViewItems);
         }
      };
      // An edited landscape result marks the organizer modified and opens it in the "author"
      // category. Its name is used both as the id and as the name, so a null name throws.
      resultObserver = new Observer<LandscapeLabels>() {
         @Override
         public void onChanged(LandscapeLabels result) {
            modified = true;
            String landscapeId = result.name;
            if (landscapeId == null) {
               throw new IllegalStateException("Required value was null.".toString());
            }
            openRequest(new LandscapeRequest(landscapeId, "author", result.name), -1);
         }
      };
      intEvent = new Signal<>();
      toolbarState = new MutableValue<>(new ActionModeState(false));
      // This snapshot is kept for shouldReload. Later purchases do not change it.
      isPremium = HostManager.getInstance().getModel().getInfoRegistry().isUnlocked();
      migrationController = new LandscapeMigrationController();
      repo = new ViewItemRepository();
      // The import controller shares this repository so that imported items land in the same
      // category lists.
      ImportLandscapeController controller = new ImportLandscapeController();
      controller.setViewItemRepository(repo);
      importController = controller;
      bundleSignal = new Signal<>();
      categoryEvents = new Signal<>();
      // Every one-shot output below is a SingleEventLiveData, exposed read-only through a getter.
      showcaseState = new SingleEventLiveData<>();
      loadingFlag = new SingleEventLiveData<>();
      permissionChecker = new NullPermissionChecker();
      entrySignal = new Signal<>();
      currentLandscape = new MutableValue<>(null);
      portraitState = new MutableValue<>(Boolean.FALSE);
      titleState = new MutableValue<>("");
      categoryStates = new SingleEventLiveData<>();
      visibilityState = new SingleEventLiveData<>();
      resultData = new SingleEventLiveData<>();
      displayOptions = new SingleEventLiveData<>();
      permissionRequests = new SingleEventLiveData<>();
      launchRequests = new SingleEventLiveData<>();
      notices = new SingleEventLiveData<>();
      transitionStates = new SingleEventLiveData<>();
      choiceDialogs = new SingleEventLiveData<>();
      scrollTargets = new SingleEventLiveData<>();
      scrollPositions = new SingleEventLiveData<>();
      storageNeeded = new SingleEventLiveData<>();
      selectionState = new SingleEventLiveData<>();
      restoreBusy = new SingleEventLiveData<>();
      purchaseDialog = new SingleEventLiveData<>();
      visibilityEvents = new SingleEventLiveData<>();
      disposeRequested = new SingleEventLiveData<>();
      scrollEnabled = true;
      selectionHolder = new TextHolder();
      // The subscriptions are forever because a view model has no lifecycle owner. onCleared
      // removes each of them.
      repo.getCategoriesLiveData().observeForever(categoriesObserver);
      repo.getShowcaseRepository().getShowcaseLiveData().observeForever(showcaseObserver);
      landscapeCloud = new EditLandscapeController();
      landscapeCloud.landscapeIdSignal.addListener(ListenerFactory.fromLambda((String landscapeId) -> {
         reloadAuthorCategory();
         return Unit.INSTANCE;
      }));
      landscapeCloud.activityTransitionSignal.addListener(ListenerFactory.fromLambda((LaunchRequest request) -> {
         launchRequests.setValue(request);
         return Unit.INSTANCE;
      }));
      // The controllers write into this view model's own LiveData, so their dialogs, toasts,
      // progress and launches reach the UI through the same getters.
      landscapeCloud.setPermissionDialogState(permissionRequests);
      landscapeCloud.setToastState(notices);
      landscapeCloud.getEditedLandscapeLiveData().observeForever(resultObserver);
      landscapeCloud.permissionGrantedSignal.addListener(reloadListener);
      importController.setActivityTransitionState(launchRequests);
      importController.setProgressViewState(visibilityState);
      importController.getPickedUriLiveData().observeForever(uriObserver);
      importController.setToastState(notices);
      migrationController.setProgressViewState(visibilityState);
      // A finished storage migration reloads the author and recent categories, like a restore
      // does.
      migrationController.migrationSignal.addListener(ListenerFactory.fromLambda((Object value) -> {
         restoreUserItems();
         return Unit.INSTANCE;
      }));
      actionModeController = new ActionModeController();
      // Launches asked for by the action mode go out through the same launchRequests stream as the
      // others.
      actionModeController.onLaunchRequest.addCallback((LaunchRequest request) -> {
         launchRequests.setValue(request);
         return Unit.INSTANCE;
      });
      // Keeps the title in step with the item that is currently checked, whichever list changed
      // it.
      entrySignal.addCallback((LandscapeEntry entry) -> {
         if (entry != null) {
            LandscapeViewItem item = entry.item;
            if (item.checked) {
               updateTitle(item);
            }
         }
         return Unit.INSTANCE;
      });
   }

   /**
    * Reports the outcome of a restore. It looks for the "author" category, posts "restored" or
    * "none found", ends the busy state and scrolls to that category when it holds items. Example:
    * with categories [native, author, recent] and a non-empty author list, scrollTargets receives
    * 1. Values are posted, so this may run off the main thread.
    */
   private final void onRestoringFinished(List<CategoryViewItem> categories) {
      DebugLog.logTagged("LandscapeOrganizerViewModel", "onRestoringFinished:");
      CategoryViewItem authorCategory = null;
      for (CategoryViewItem category : categories) {
         if (Intrinsics.areEqual("author", category.categoryId)) {
            authorCategory = category;
            break;
         }
      }

      String restoredMessage = LocaleStrings.translate("Your landscapes restored");
      boolean found = authorCategory != null && !authorCategory.items.isEmpty();
      String message = !found ? LocaleStrings.translate("No landscapes found") : restoredMessage;
      notices.postValue(new Notice(message, true));
      restoreBusy.postValue(Boolean.FALSE);
      if (found) {
         int index = categories.indexOf(authorCategory);
         scrollTargets.postValue(index);
      }

      restoring = false;
   }

   private final void onRestoreResult(int resultCode, Intent data) {
      // Only RESULT_OK is handled; any other result leaves storage unchanged.
      if (resultCode != Activity.RESULT_OK) {
         return;
      }

      // A result without a data uri is ignored. With a uri, the landscape manager is pointed at
      // that storage before the user categories are reloaded.
      if (data != null && data.getData() != null) {
         Uri uri = data.getData();
         if (uri == null) {
            throw new IllegalStateException("Required value was null.".toString());
         }
         HostManager.getInstance().getModel().getLandscapeManager().initializeWithUri(uri);
         reloadRestoredCategories();
      }
   }

   private final void restoreUserItems() {
      reloadRestoredCategories();
   }

   /**
    * restoring is set before the reloads so that the category state change they cause completes
    * the restore through onCategoryStateChanged.
    */
   private final void reloadRestoredCategories() {
      restoring = true;
      repo.reloadCategoryItems("author");
      repo.reloadCategoryItems("recent");
   }

   /**
    * Hands the same params to the repository, the edit controller and the action mode, so all of
    * them agree on the selected landscape.
    */
   private final void applyParams(LandscapeOrganizerParams params) {
      repo.setOrganizerParams(params);
      landscapeCloud.setOrganizerParams(params);
      actionModeController.setSelectedLandscapeId(params.getSelectedLandscapeId());
   }

   private final boolean isPortrait() {
      Application application = getApplication();
      Resources resources = application.getResources();
      return resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
   }

   /**
    * Asks the UI to open a landscape's card. The arguments hold the location's server landscape
    * id, the geo-home flag, the item, bindingPropItem and an optional comment id, which is null
    * for plain opens.
    */
   private final void openCard(LandscapeViewItem item, String commentId) {
      String locationId = organizerParams.getLocationInfo().getServerLandscapeIdRaw();
      Bundle arguments = LandscapeCardFragment.Companion.createArguments(locationId, organizerParams.geoHome, item, false, bindingPropItem, commentId);
      LaunchRequest request = new LaunchRequest();
      request.type = 16;
      request.extras = arguments;
      launchRequests.setValue(request);
   }

   /**
    * Opens the card for the landscape named in the reply params, passing that id as the comment
    * argument. commentOpened then blocks a second open from onViewCreated.
    */
   private final void openReply(ReplyToCommentParams params) {
      openCard(params.getLandscapeViewItem(), params.getLandscapeId());
      commentOpened = true;
   }

   /**
    * Posts a scroll only when both indexes were found. Example: category 2 and item 5 give
    * ItemPosition(2, 5). The scroll is vertical when a scroll target was requested or the device
    * is leanback, and it is centred when the params ask for it. scrollEnabled then blocks scrolls
    * from later loads.
    */
   private final void performScrollAfterItemLoad(int categoryIndex, int itemIndex) {
      boolean verticalScroll = organizerParams.scrollToLandscape != null || DeviceProfile.isLeanback;
      DebugLog.logTagged("LandscapeOrganizerViewModel",
              "performScrollAfterItemLoad: scroll to cat=" + categoryIndex + ", pos=" + itemIndex + ", verticalScroll=" + verticalScroll);
      if (categoryIndex > -1 && itemIndex > -1) {
         scrollEnabled = false;
         ItemPosition position = new ItemPosition(categoryIndex, itemIndex);
         position.vertical = verticalScroll;
         position.middle = organizerParams.scrollToMiddle;
         scrollPositions.postValue(position);
      }
   }

   private final void clearSelectionState() {
      selectionState.setValue(null);
   }

   /**
    * Scrolls the list to an item's category and position. It throws when the categories are not
    * loaded yet and returns when the item's category is absent. If the item is missing from its
    * category, the position is still sent with item index -1.
    */
   private final void scrollToLandscapeItem(LandscapeViewItem item) {
      List<CategoryViewItem> categories = repo.getCategoriesLiveData().getValue();
      if (categories == null) {
         throw new IllegalStateException("Required value was null.".toString());
      }

      int categoryIndex = -1;
      for (int i = 0; i < categories.size(); i++) {
         if (Intrinsics.areEqual(categories.get(i).categoryId, item.category)) {
            categoryIndex = i;
            break;
         }
      }

      if (categoryIndex == -1) {
         DebugLog.logTagged("LandscapeOrganizerViewModel", "scrollToLandscapeItem: missing category " + item.category);
         return;
      }

      List<LandscapeViewItem> items = categories.get(categoryIndex).items;
      int itemIndex = -1;
      int index = 0;
      for (LandscapeViewItem viewItem : items) {
         if (Intrinsics.areEqual(viewItem.landscapeId, item.landscapeId)) {
            itemIndex = index;
            break;
         }
         index++;
      }

      ItemPosition position = new ItemPosition(categoryIndex, itemIndex);
      position.vertical = false;
      position.reversed = true;
      scrollPositions.setValue(position);
   }

   /**
    * Builds the result the host receives. For geo-home it stores the resolved IP location id. The
    * request gives the id and name, or nulls when it is absent, as on back press. The result is
    * pinned for a "#random" scroll target or an author conflict. resultCode becomes tabIndex: -1
    * for selections, 0 for back and 11 for the full-version purchase.
    */
   private final void publishResult(LandscapeRequest request, int resultCode) {
      LandscapeIntentExtras result = new LandscapeIntentExtras();
      if (organizerParams.geoHome) {
         LocationManager2 locationManager = HostManager.getInstance().getModel().getLocationModel();
         String locationId = locationManager.getIpLocationSource().getLocationId();
         if (locationId != null) {
            HudPrefs.setLastGeoLocationId(locationManager.resolveId(locationId));
         }
      }

      if (organizerParams.geoHome && !organizerParams.landscapeSelectionMode) {
         result.geoLocation = bindingPropItem == 1;
      }

      String landscapeId = request != null ? request.getId() : null;
      String landscapeName = request != null ? request.getName() : null;
      result.selectedLandscapeId = landscapeId;
      result.landscapeName = landscapeName;
      result.modified = modified;
      result.unlocked = unlocked;
      result.galleryDiscovery = landscapeCloud.isDiscoveryShown();
      if (Intrinsics.areEqual("#random", organizerParams.scrollToLandscape)) {
         result.pinned = true;
      }

      if (landscapeId != null && authorConflict) {
         result.pinned = true;
      }

      DebugLog.logTagged("LandscapeOrganizerViewModel", "setResult: " + landscapeId + ", modified=" + modified + ", unlocked=" + unlocked);
      result.tabIndex = resultCode;
      resultData.setValue(result);
   }

   /**
    * Handles a file picked in a browser. An unreadable file type posts a notice, a .yla file is
    * imported, and any other readable file is opened as a photo in the editor.
    */
   private final void onBrowseFileResult(int resultCode, Intent data) {
      if (resultCode != Activity.RESULT_OK) {
         return;
      }

      if (data != null && data.getData() != null) {
         Uri uri = data.getData();
         if (uri == null) {
            throw new IllegalStateException("Required value was null.".toString());
         }
         DebugLog.logTagged("LandscapeOrganizerViewModel", "onBrowseFileResult: " + uri);
         Application application = getApplication();
         LandscapeFileInfoReader.LandscapeFileInfo info = LandscapeFileInfoReader.INSTANCE.getInfo(application, uri);
         if (info == null) {
            notices.setValue(new Notice(LocaleStrings.translate("Landscape file must have an .yla or image extension?"), false));
            return;
         }
         if (info.isYla()) {
            importController.onImportRequested(uri);
            return;
         }
         landscapeCloud.openPhotoInEditor(uri, false, false);
      }
   }

   /**
    * Fills the top card with the preselected landscape when the organizer is not in selection
    * mode. It does nothing when no id is preselected or that landscape is already current.
    */
   private final void autoSelectLandscape() {
      if (getParams().landscapeSelectionMode) {
         return;
      }

      String landscapeId = getParams().getSelectedLandscapeId();
      if (landscapeId == null) {
         return;
      }

      LandscapeViewItem current = currentLandscape.getCurrent();
      if (current != null && Intrinsics.areEqual(current.landscapeId, landscapeId)) {
         return;
      }

      LandscapeInfo info = LandscapeInfoCollection.get(landscapeId);
      LandscapeInfo.Companion companion = LandscapeInfo.Companion;
      // Remote, native and "#random" ids count as known; any other id is handled as a local photo
      // landscape.
      boolean isKnown = companion.isRemote(landscapeId) | companion.isNative(landscapeId) | Intrinsics.areEqual(landscapeId, "#random");
      boolean isLocal = !isKnown;
      // Local landscapes without a readable manifest are shown as a placeholder
      if (isLocal && (info == null || !info.hasManifest())) {
         showLoadingItem(landscapeId);
         return;
      }

      // Default item for remote and native ids. The local branch replaces it with a repository
      // item, and the random branch with a random pick, which returns when the repository has
      // none.
      LandscapeViewItem item = new LandscapeViewItem("", landscapeId);
      if (Intrinsics.areEqual(landscapeId, "#random")) {
         item = repo.getRandomLandscape();
         if (item == null) {
            return;
         }
      } else if (isLocal) {
         if (info == null) {
            throw new IllegalStateException("Required value was null.".toString());
         }

         PhotoLandscapeHelper helper = new PhotoLandscapeHelper(getApplication());
         String categoryId = repo.getCategoryIdOf(landscapeId);
         // Until the repository knows the category of a local landscape, a placeholder stands in.
         // onItemsLoaded or onCategoryStateChanged replaces it later.
         if (categoryId == null) {
            showLoadingItem(landscapeId);
            return;
         }

         item = PhotoLandscapeRepository.companion.createItem(categoryId, info, helper);
      } else {
         Uri uri = Uri.parse(landscapeId);
         String lastPathSegment = uri.getLastPathSegment();
         item.sortKey = lastPathSegment == null ? landscapeId : lastPathSegment;
         // A remote id gets its short id's preview address, a native id gets its asset
         // thumbnail, and any other id gets null. With a null preview nothing is published below.
         item.previewUrl = companion.isRemote(landscapeId) ? ShortIdCodec.toPreviewUrl(item.sortKey)
                 : companion.isNative(landscapeId) ? NativeLandscapeRepository.companion.getThumbnailAssetUrl(landscapeId) : null;
      }

      if (item.previewUrl != null) {
         portraitState.setCurrent(isPortrait());
         currentLandscape.setCurrent(item);
         updateLandscapeState(item);
      }
   }

   /**
    * Selects the landscape behind a request on the card. The "random" category resolves to the
    * repository's random pick; other categories are searched by id. Nothing changes when no item
    * is found or the organizer is in selection mode.
    */
   private final void selectFromRequest(LandscapeRequest request) {
      if (getParams().landscapeSelectionMode) {
         return;
      }

      if (Intrinsics.areEqual(request.getCategory(), "random")) {
         LandscapeViewItem item = repo.getRandomLandscape();
         if (item != null) {
            updateLandscapeState(item);
            portraitState.setCurrent(isPortrait());
         }
      } else {
         LandscapeViewItem item = repo.findLandscapeInCategory(request.getCategory(), request.getId());
         if (item != null) {
            updateLandscapeState(item);
            portraitState.setCurrent(isPortrait());
         }
      }
   }

   /**
    * Runs after the fragment is hidden. When the timer fires, onDisposeTimeTick asks the host to
    * dispose the organizer, unless onShowFragment or onDestroyFragment cancels it first.
    */
   private final void startDisposeTimer() {
      DebugLog.logTagged("LandscapeOrganizerViewModel", "startDisposeTimer: ...");
      MinuteTimer timer = new MinuteTimer(DISPOSE_DELAY, 1);
      DisposeTimerListener listener = new DisposeTimerListener();
      timer.onTick.addListener(listener);
      timer.start();
      disposeTimer = timer;
   }

   /**
    * Runs for each load state the repository reports, through getMergedCategoryStates. A pending
    * restore is completed on the categories as they are now. If the card shows a placeholder, the
    * reloaded category is searched for the preselected id and the real item replaces the
    * placeholder.
    */
   private final void onCategoryStateChanged(CategoryState state) {
      if (restoring) {
         List<CategoryViewItem> categories = repo.getCategoriesLiveData().getValue();
         if (categories == null) {
            throw new IllegalStateException("Required value was null.".toString());
         }

         onRestoringFinished(categories);
      }

      LandscapeViewItem current = currentLandscape.getCurrent();
      if (current != null && current.starred) {
         String landscapeId = getParams().getSelectedLandscapeId();
         if (landscapeId != null) {
            CategoryViewItem category = repo.getCategory(state.categoryId);
            if (category != null && category.items != null) {
               LandscapeViewItem found = null;
               for (LandscapeViewItem item : category.items) {
                  if (Intrinsics.areEqual(item.landscapeId, landscapeId)) {
                     found = item;
                     break;
                  }
               }

               if (found != null) {
                  updateLandscapeState(found);
               }
            }
         }
      }
   }

   /**
    * Does nothing until some landscape is current, so the first card must come from
    * autoSelectLandscape or showLoadingItem. Action 256 (card) and action 65536 (edit) are the ids
    * onOptionsItemSelected handles. Edit is offered only for items in the "author" category.
    */
   private final void updateLandscapeState(LandscapeViewItem item) {
      LandscapeViewItem current = currentLandscape.getCurrent();
      if (current != null) {
         currentLandscape.setCurrent(item);
         ActionModeState state = new ActionModeState(17);
         LandscapeInfo.Companion companion = LandscapeInfo.Companion;
         boolean local = companion.isLocal(current.landscapeId);
         if (!(companion.isContentUrl(current.landscapeId) | local)) {
            state.actions.addAction(256);
         }

         if (Intrinsics.areEqual(item.category, "author")) {
            state.actions.addAction(65536);
         }

         toolbarState.setCurrent(state);
      }
   }

   /**
    * A starred item marks a placeholder. onCardClick ignores it, and later loads replace it. The
    * toolbar loses its actions meanwhile.
    */
   private final void showLoadingItem(String landscapeId) {
      LandscapeViewItem item = new LandscapeViewItem("", landscapeId);
      item.starred = true;
      currentLandscape.setCurrent(item);
      portraitState.setCurrent(isPortrait());
      toolbarState.setCurrent(new ActionModeState(false));
   }

   /**
    * Moves the check mark from the previously selected landscape to the requested one, then clears
    * the landscape's "new" flag and saves both the info and the collection. A landscape without
    * info is still checked but only logged.
    */
   private final void applyLandscapeSelection(LandscapeRequest request) {
      java.util.Objects.requireNonNull(request, "Landscape item null");
      if (request == null) {
         return;
      }

      LandscapeInfo info = LandscapeInfoCollection.get(request.getId());
      String selectedId = organizerParams.getSelectedLandscapeId();
      if (selectedId != null && !Intrinsics.areEqual(request.getId(), selectedId)) {
         onItemSelectionChanged(selectedId, false);
      }

      onItemSelectionChanged(request.getId(), true);
      if (info == null) {
         DebugLog.logSevere("landscapeInfo is null");
         return;
      }

      info.setNew(false);
      info.apply();
      LandscapeInfoCollection.apply();
   }

   private final void updateSelectionHolder(LandscapeOrganizerParams params) {
      selectionHolder.setText(params.getSelectedLandscapeId());
   }

   private final void onDisposeTimeTick() {
      DebugLog.logTagged("LandscapeOrganizerViewModel", "onDisposeTimeTick");
      disposeRequested.setValue(Boolean.TRUE);
   }

   /**
    * The request's selected flag copies the item's markedNew value (see fromViewItem). An unmarked
    * request only clears its category's new badge, once, and refreshes that category. A marked
    * request has the flag cleared, and the item's index is dispatched so that its row redraws.
    * Example: a marked item third in its category dispatches index 2. An unknown category or item
    * stops the method.
    */
   private final void updateSelectedFlags(LandscapeRequest request) {
      java.util.Objects.requireNonNull(request, "Landscape item null");
      if (request == null) {
         return;
      }

      boolean wasSelected = false;
      if (request.isSelected()) {
         request.setSelected(false);
         wasSelected = true;
      }

      CategoryViewItem category = repo.getCategoryMap().get(request.getCategory());
      if (category == null) {
         return;
      }

      if (!wasSelected) {
         if (!category.showNewBadge) {
            return;
         }

         category.showNewBadge = false;
         CategoryState state = new CategoryState(category.categoryId);
         state.unlocked = true;
         categoryStates.setValue(state);
         repo.getShowcaseRepository().updateGroup(category);
         return;
      }

      int index = 0;
      boolean found = false;
      for (LandscapeViewItem item : category.items) {
         if (Intrinsics.areEqual(item.landscapeId, request.getId())) {
            found = true;
            break;
         }
         index++;
      }
      if (!found) {
         index = -1;
         return;
      }

      LandscapeViewItem selectedViewItem = category.items.get(index);
      entrySignal.dispatch(LandscapeEntry.Companion.createSelected(index, selectedViewItem));
   }

   /**
    * Items that show a title use it, with null read as empty. Otherwise random items get "Random
    * landscape" and all others get "Landscape".
    */
   private final void updateTitle(LandscapeViewItem item) {
      String title;
      if (item.showTitle) {
         title = item.title;
         if (title == null) {
            title = "";
         }
      } else if (Intrinsics.areEqual(item.category, "random")) {
         title = LocaleStrings.translate("Random landscape");
      } else {
         title = LocaleStrings.translate("Landscape");
      }

      titleState.setCurrent(title);
   }

   /**
    * Does nothing when no timer runs. The listeners are removed so that a stopped timer cannot
    * fire onDisposeTimeTick.
    */
   private final void cancelDisposeTimer() {
      MinuteTimer timer = disposeTimer;
      if (timer != null) {
         DebugLog.logTagged("LandscapeOrganizerViewModel", "cancelDisposeTimer");
         timer.stop();
         timer.onTick.removeAll();
         disposeTimer = null;
      }
   }

   /**
    * Turns the discovery hint on in the selected state, only while the edit controller shows
    * discovery and the hint is not already enabled.
    */
   private final void showDiscoveryState() {
      if (!landscapeCloud.isDiscoveryShown()) {
         return;
      }

      SelectionState state = selectionState.getValue();
      if (state != null && state.enabled) {
         return;
      }

      SelectionState newState = new SelectionState();
      newState.enabled = true;
      newState.selected = true;
      selectionState.setValue(newState);
   }

   /**
    * The holder changes even when the landscape cannot be found, so a later conflict check sees
    * the new choice. A found item gets its checked flag, and its index in its category is
    * dispatched.
    */
   private final void onItemSelectionChanged(String landscapeId, boolean selected) {
      DebugLog.logTagged("LandscapeOrganizerViewModel", "onItemSelectionChanged: " + landscapeId + " selected " + selected);
      LandscapeViewItem item = repo.findLandscapeInCategories(landscapeId, new LandscapeFilter<>(landscapeId, selected));
      selectionHolder.setText(!selected ? null : landscapeId);
      if (item == null) {
         return;
      }

      CategoryViewItem category = repo.getCategory(item.category);
      if (category != null) {
         item.checked = selected;
         int index = category.items.indexOf(item);
         entrySignal.dispatch(LandscapeEntry.Companion.createSelected(index, item));
      }
   }

   // Tells whether the choice moved into, out of or within the author's own landscapes
   private final boolean hasAuthorConflict(String landscapeId) {
      LandscapeViewItem item = repo.findLandscapeInCategory("author", landscapeId);
      if (item != null && selectionHolder.getText() == null) {
         return true;
      }

      // Example: a previous choice in "recent" and a new one in "author" gives true. Two author
      // landscapes give false, and so do two landscapes outside the author category.
      String selectedId = selectionHolder.getText();
      if (selectedId != null) {
         LandscapeViewItem selectedItem = repo.findLandscapeInCategory("author", selectedId);
         if (selectedItem != null && item == null) {
            return true;
         }

         if (selectedItem == null && item != null) {
            return true;
         }
      }

      return false;
   }

   /**
    * Runs on each category list from the repository. In order, it sets visibility, finds the
    * selected item and the scroll target, fixes the native category's order, ends loading states,
    * scrolls once, and puts the selected item on the card.
    */
   private final void onItemsLoaded(List<CategoryViewItem> categories) {
      long startTime = System.currentTimeMillis();
      DebugLog.logTagged("LandscapeOrganizerViewModel", "onItemsLoaded: categories count " + categories.size());
      String selectedId = selectionHolder.getText();
      // Example: on the first load itemsLoaded is false, so every non-native category is hidden.
      // After a reload it is true, so they show. The step is skipped when the selected id fails
      // IdValidator.
      if (selectedId == null || IdValidator.isValid(selectedId)) {
         int size = categories.size();
         for (int i = 0; i < size; i++) {
            CategoryViewItem category = categories.get(i);
            if (!Intrinsics.areEqual("native", category.categoryId)) {
               category.visible = itemsLoaded;
            }
         }
      }

      int size = categories.size();
      int scrollCategoryIndex = -1;
      int scrollItemIndex = -1;
      boolean found = false;
      LandscapeViewItem selectedItem = null;
      for (int i = 0; i < size; i++) {
         CategoryViewItem category = categories.get(i);
         int itemCount = category.items.size();
         for (int j = 0; j < itemCount; j++) {
            LandscapeViewItem item = category.items.get(j);
            // With no stored selection, an item's own selected flag decides; otherwise only the
            // matching id does. The search stops at the first selected item unless a scroll target
            // is set. In that case it runs on until the target itself is found.
            boolean isSelected = (selectedId == null && item.selected) || (selectedId != null && Intrinsics.areEqual(selectedId, item.landscapeId));
            item.checked = isSelected;
            if (isSelected) {
               String scrollToLandscape = organizerParams.scrollToLandscape;
               selectedItem = item;
               if (scrollToLandscape == null) {
                  found = true;
               }
            }

            if (organizerParams.scrollToLandscape != null
                    && Intrinsics.areEqual(organizerParams.scrollToLandscape, item.landscapeId)) {
               scrollItemIndex = j;
               scrollCategoryIndex = i;
               found = true;
            }

            if (found) {
               break;
            }
         }

         if (found) {
            break;
         }
      }

      if (Flags.enabled) {
         for (int i = 0; i < size; i++) {
            CategoryViewItem category = categories.get(i);
            DebugLog.logTagged("LandscapeOrganizerViewModel",
                    "onItemsLoaded: category=" + category.categoryId + ", loaded=" + !category.collapsed + ", item count=" + category.items.size());
         }
      }

      // Set before the category map is used. Only the next call lets the visibility step show
      // categories.
      itemsLoaded = true;
      Map<String, CategoryViewItem> categoryMap = repo.getCategoryMap();
      if (categoryMap == null) {
         throw new IllegalStateException("Required value was null.".toString());
      }

      actionModeController.setCategoryMap(categoryMap);
      Application application = getApplication();
      Resources resources = application.getResources();
      boolean portrait = resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
      CategoryViewItem nativeCategory = categoryMap.get("native");
      if (nativeCategory == null) {
         throw new IllegalStateException("Required value was null.".toString());
      }

      // The native category sorts first in portrait (0) and second in landscape (1).
      // onConfigurationChanged keeps the same rule after rotation.
      nativeCategory.sortOrder = portrait ? 0 : 1;
      DebugLog.logTagged("LandscapeOrganizerViewModel",
              "onItemsLoaded: items loading finished in " + (System.currentTimeMillis() - startTime) + " ms");
      loadingFlag.setValue(Boolean.TRUE);
      // The progress view hides unless an import is still running. In that case it keeps a wait
      // message.
      if (!ImportLandscapeController.Companion.isImporting()) {
         visibilityState.postValue(VisibilityState.HIDDEN);
      } else {
         visibilityState.postValue(new VisibilityState(true, "Please wait..."));
      }

      Resource<List<CategoryViewItem>> resource = repo.getShowcaseRepository().getShowcaseLiveData().getValue();
      if (resource != null) {
         PanelState state = resource.isLoading() ? PanelState.Companion.createExpanded()
                 : resource.isError() ? PanelState.Companion.createCollapsed() : PanelState.Companion.createHidden();
         showcaseState.postValue(state);
      }

      // No scroll while a restore is pending (onRestoringFinished scrolls then) or after the first
      // scroll.
      if (!restoring && scrollEnabled) {
         performScrollAfterItemLoad(scrollCategoryIndex, scrollItemIndex);
      }

      LandscapeViewItem current = currentLandscape.getCurrent();
      // With no current landscape, the card counts as a placeholder, so the selected item can fill
      // it.
      boolean isPlaceholder = current != null ? current.starred : true;
      if (selectedItem != null && isPlaceholder) {
         CategoryViewItem selectedCategory = null;
         for (CategoryViewItem category : categories) {
            if (Intrinsics.areEqual(category.categoryId, selectedItem.category)) {
               selectedCategory = category;
               break;
            }
         }

         LandscapeViewItem placeholder = null;
         if (selectedCategory != null && selectedCategory.items != null) {
            for (LandscapeViewItem item : selectedCategory.items) {
               if (item.starred) {
                  placeholder = item;
                  break;
               }
            }
         }

         // The selected item replaces the card only if its category holds no placeholder item.
         if (placeholder == null) {
            updateLandscapeState(selectedItem);
         }
      }

      if (selectedItem != null) {
         updateTitle(selectedItem);
      }

      DebugLog.logTagged("LandscapeOrganizerViewModel",
              "onItemsLoaded: finished in " + (System.currentTimeMillis() - startTime) + " ms");
   }

   @SuppressLint("ObsoleteSdkInt")
   private final DisplayOptions createDisplayOptions() {
      // expanded and wrapped follow the params' open and camera flags. scrollable needs API 19 or
      // higher and a uri permission on the default storage root.
      DisplayOptions options = new DisplayOptions();
      options.visible = true;
      options.animated = false;
      options.expanded = organizerParams.openEnabled;
      options.columnCount = ContextCompat.getColor(getApplication(), R.color.fab_color);
      options.wrapped = organizerParams.openCameraEnabled;
      options.rowCount = ContextCompat.getColor(getApplication(), R.color.fab_color);
      options.scrollable = Build.VERSION.SDK_INT >= 19
              && MemoryInfo.hasUriPermission(getApplication(), StorageHelper.getDefaultRoot());
      return options;
   }

   /**
    * Handles the card's result. Nothing is done when it is cancelled. Otherwise bindingPropItem is
    * read before any branch, so even result 11 keeps the card's choice. Result 12 marks the
    * organizer modified and reloads the author category. Any other result with a data uri selects
    * the returned item, using the first random item for a random one, and scrolls to it.
    */
   private final void onLandscapeCardResult(int resultCode, Intent data) {
      DebugLog.logTagged("LandscapeOrganizerViewModel", "onLandscapeCardResult: " + resultCode);
      // Nothing is read from the data when cancelled.
      if (resultCode == Activity.RESULT_CANCELED) {
         return;
      }

      if (data == null) {
         throw new IllegalStateException("Required value was null.".toString());
      }

      Bundle extras = data.getExtras();
      if (extras == null) {
         throw new IllegalStateException("Required value was null.".toString());
      }

      if (data.hasExtra("bindingPropItem")) {
         bindingPropItem = extras.getInt("bindingPropItem");
      }

      if (resultCode == 11) {
         return;
      }

      if (resultCode == 12) {
         modified = true;
         reloadAuthorCategory();
         return;
      }

      if (data.getData() != null) {
         if (data.getBooleanExtra("edited", false)) {
            modified = true;
         }

         Parcelable parcelable = data.getParcelableExtra("item");
         if (parcelable == null) {
            throw new IllegalStateException("Required value was null.".toString());
         }

         LandscapeViewItem item = (LandscapeViewItem) parcelable;
         if (Intrinsics.areEqual("random", item.category)) {
            CategoryViewItem category = repo.getCategory("random");
            if (category == null) {
               throw new IllegalStateException("Required value was null.".toString());
            }

            item = category.items.get(0);
         }

         openRequest(LandscapeRequest.factory.fromViewItem(item), -1);
         scrollToLandscapeItem(item);
      }
   }

   private final void reloadAuthorCategory() {
      repo.reloadCategoryItems("author");
   }

   /**
    * authorConflict must be computed first, because applyLandscapeSelection overwrites the
    * selection holder that hasAuthorConflict compares against. A null request skips all selection
    * steps but still publishes a result with no landscape.
    */
   private final void openRequest(LandscapeRequest request, int resultCode) {
      authorConflict = request != null && request.getId() != null && hasAuthorConflict(request.getId());
      if (request != null) {
         applyLandscapeSelection(request);
         updateSelectedFlags(request);
         selectFromRequest(request);
      }

      publishResult(request, resultCode);
   }

   public final LiveData<ItemPosition> getScrollPositions() {
      return scrollPositions;
   }

   /**
    * The tutorial address ends with the current language code.
    */
   public final void openTutorial() {
      LaunchRequest request = new LaunchRequest();
      request.uri = Uri.parse("http://tutorials.example/tutorial/create_photo_landscape/"
              + LocaleStrings.getLanguageCode(LocaleStrings.getLanguage()));
      request.type = 10;
      launchRequests.setValue(request);
   }

   public final LiveData<Integer> getScrollTargets() {
      return scrollTargets;
   }

   /**
    * A long click starts action mode with that item only for installed items and only when action
    * mode is not already running. Returning true consumes the click.
    */
   public final boolean onItemLongClick(int position, LandscapeViewItem viewItem) {
      ActionModeState state = getActionModeState().getCurrent();
      if (viewItem.installed && !state.started) {
         actionModeController.selectSingleItem(position, viewItem);
         return true;
      }

      return false;
   }

   /**
    * Each call builds a new mediator over three sources. Load states from the repository also run
    * onCategoryStateChanged before they are forwarded, so restores and placeholder updates depend
    * on this LiveData being observed.
    */
   public final LiveData<CategoryState> getMergedCategoryStates() {
      final MediatorLiveData<CategoryState> merged = new MediatorLiveData<>();
      merged.addSource(categoryStates, new CategoryStateForwarder<>(merged));
      merged.addSource(actionModeController.getCategoryStateLiveData(), new CategoryStateRelay<>(merged));
      merged.addSource(repo.getLoadStateLiveData(), new Observer<CategoryState>() {
         @Override
         public void onChanged(CategoryState state) {
            onCategoryStateChanged(state);
            merged.setValue(state);
         }
      });
      return merged;
   }

   /**
    * An open dial closes and is sent again. Otherwise fresh options are built and opened. While
    * the discovery hint is enabled, both colour fields are overridden, and a selected hint becomes
    * pinned.
    */
   public final void toggleDisplayOptions() {
      DisplayOptions options = displayOptions.getValue();
      if (options != null && options.animated) {
         options.animated = false;
         displayOptions.setValue(options);
         return;
      }

      DisplayOptions newOptions = createDisplayOptions();
      SelectionState selection = getSelectionState().getValue();
      if (selection != null && selection.enabled) {
         newOptions.rowCount = -16667815;
         newOptions.columnCount = -16667815;
         if (selection.selected) {
            selection.selected = false;
            selection.pinned = true;
            selectionState.setValue(selection);
         }
      }

      newOptions.animated = true;
      displayOptions.setValue(newOptions);
   }

   /** The dial opened or closed by itself; the options follow without showing it again. */
   public final void setDialOpen(boolean open) {
      DisplayOptions options = displayOptions.getValue();
      if (options != null) {
         // Only the stored value changes; nothing is posted, so observers are not called again.
         options.animated = open;
      }
   }

   public final LiveData<ChoiceDialogData> getChoiceDialogs() {
      return choiceDialogs;
   }

   /**
    * A click during action mode only ends it. Otherwise the category's arguments are dispatched to
    * open its full list.
    */
   public final void onMoreClick(CategoryViewItem item) {
      DebugLog.logTagged("LandscapeOrganizerViewModel", "onMoreClick: " + item);
      if (actionModeController.getActionModeState().getCurrent().started) {
         actionModeController.exitActionMode();
         return;
      }

      // Very large categories are passed without their items
      CategoryViewItem category = item.items.size() > 500 ? new CategoryViewItem(item.categoryId, item.categoryTitle) : item.deepCopy();
      String locationId = organizerParams.getLocationInfo().getServerLandscapeIdRaw();
      Bundle arguments = LandscapeCategoryItemsFragment.Companion.newArguments(locationId, organizerParams.geoHome, category);
      // Debug-only measurement of the parcel size of the original item, not of the copy that is
      // sent.
      if (Flags.enabled) {
         Parcel parcel = Parcel.obtain();
         parcel.writeParcelable(item, 0);
         byte[] bytes = parcel.marshall();
         parcel.recycle();
         DebugLog.logTagged("LandscapeOrganizerViewModel", "onMoreClick: parcel size=" + bytes.length);
      }

      bundleSignal.dispatch(arguments);
   }

   public final EditLandscapeController getEditController() {
      return landscapeCloud;
   }

   /**
    * Ids 1 and 256 open the current landscape's card, and 65536 starts editing it. Other ids, or
    * no current landscape, do nothing.
    */
   public final void onOptionsItemSelected(int itemId) {
      DebugLog.logTagged("LandscapeOrganizerViewModel", "onOptionsItemSelected: " + itemId);
      LandscapeViewItem item = currentLandscape.getCurrent();
      if (item != null) {
         if (itemId != 1 && itemId != 256) {
            if (itemId == 65536) {
               landscapeCloud.onEditCurrent();
            }
         } else {
            openCard(item, null);
         }
      }
   }

   public final MutableLiveData<DisplayOptions> getDisplayOptions() {
      return displayOptions;
   }

   /**
    * When landscape storage is available, the saved folder uri is normalized and its tree/document
    * prefix is rewritten to a root form. It is then compared with the app's storage uri: a match
    * imports from the folder directly, and anything else launches a request of type 13. Without
    * storage, debug mode asks for storage, and otherwise the user categories reload if the read
    * permission is held, or a permission request is shown.
    */
   public final void onRestoreUserItemsClick() {
      DebugLog.logTagged("LandscapeOrganizerViewModel", "onRestoreUserItemsClick");
      if (HostManager.getInstance().getModel().getLandscapeManager().isStorageAvailable()) {
         Uri storageUri = GeneralOptions.getUriOption("storageYoWindowFolder");
         if (storageUri == null) {
            throw new IllegalStateException("Required value was null.".toString());
         }

         String normalized = UriNormalizer.INSTANCE.normalize(storageUri.toString());
         Uri rootUri = Uri.parse(StringsKt.replace(normalized, "tree/primary:/document/primary:", "root/primary", false));
         if (Intrinsics.areEqual(StorageHelper.getStorageUri(getApplication()), rootUri)) {
            importController.importLandscapesFromUri(storageUri);
            return;
         }

         LaunchRequest request = new LaunchRequest();
         request.type = 13;
         launchRequests.setValue(request);
         return;
      }

      if (DebugLog.debugMode) {
         storageNeeded.setValue(Boolean.TRUE);
         return;
      }

      if (MemoryInfo.hasPermission(getApplication(), "android.permission.READ_EXTERNAL_STORAGE")) {
         reloadRestoredCategories();
      } else {
         PermissionRequest request = createStoragePermissionRequest();
         permissionRequests.setValue(request);
      }
   }

   public final LiveData<Boolean> getDisposeRequested() {
      return disposeRequested;
   }

   public final MutableLiveData<FragmentTransitionState> getTransitionStates() {
      return transitionStates;
   }

   /**
    * Retries loading the showcase. It throws when the showcase has nothing more or no resource
    * exists. A load already running is not started twice, but the panel still shows as expanded.
    */
   public final void onRetryShowcaseLoad() {
      DebugLog.logTagged("LandscapeOrganizerViewModel", "onRetryShowcaseLoad");
      ShowcaseViewItemRepository showcase = repo.getShowcaseRepository();
      if (!showcase.hasMore()) {
         throw new IllegalStateException("No more items".toString());
      }

      Resource<List<CategoryViewItem>> resource = showcase.getShowcaseLiveData().getValue();
      if (resource == null) {
         throw new IllegalStateException("Required value was null.".toString());
      }

      if (!resource.isLoading()) {
         showcase.loadMore();
      }

      showcaseState.setValue(PanelState.Companion.createExpanded());
      loadingFlag.postValue(Boolean.TRUE);
   }

   public final LiveData<SelectionState> getSelectionState() {
      return selectionState;
   }

   /**
    * Pairs with onViewCreated, which reads "comment_opened" back so that a reply card is not
    * reopened.
    */
   public final void onSaveInstanceState(Bundle outState) {
      landscapeCloud.onSaveInstanceState(outState);
      outState.putBoolean("comment_opened", commentOpened);
   }

   public final LiveData<List<CategoryViewItem>> getCategories() {
      return repo.getCategoriesLiveData();
   }

   /**
    * Cancels any pending disposal and reloads the random category when "#random" is preselected.
    * Native items whose flags changed while the screen was hidden are dispatched by index.
    * Example: if only item 3 changes, one entry with index 3 goes out. The card is then refilled.
    */
   public final void onShowFragment() {
      DebugLog.logTagged("LandscapeOrganizerViewModel", "onShowFragment");
      SystemUtils.processQueue();
      cancelDisposeTimer();
      if (Intrinsics.areEqual("#random", organizerParams.getSelectedLandscapeId())) {
         repo.reloadCategoryItems("random");
      }

      CategoryViewItem nativeCategory = repo.getCategory("native");
      if (nativeCategory == null) {
         throw new IllegalStateException("Required value was null.".toString());
      }

      int size = nativeCategory.items.size();
      for (int i = 0; i < size; i++) {
         LandscapeViewItem item = nativeCategory.items.get(i);
         if (NativeLandscapeRepository.companion.updateItemFlags(item)) {
            LandscapeViewItem landscapeViewItem = nativeCategory.items.get(i);
            entrySignal.dispatch(LandscapeEntry.Companion.createSelected(i, landscapeViewItem));
         }
      }

      autoSelectLandscape();
   }

   public final LandscapeOrganizerParams getParams() {
      return organizerParams;
   }

   /**
    * Only false has an effect: it clears the display options and disables an enabled discovery
    * hint.
    */
   public final void setStorageBusy(boolean busy) {
      if (!busy) {
         displayOptions.setValue(null);
         SelectionState state = selectionState.getValue();
         if (state != null && state.enabled) {
            state.enabled = false;
            selectionState.setValue(state);
         }
      }
   }

   public final Signal<CategoryViewItem> getCategoryEvents() {
      return categoryEvents;
   }

   /**
    * The options are hidden in selection mode and shown otherwise.
    */
   public final void refreshDisplayOptions() {
      DisplayOptions options = createDisplayOptions();
      options.visible = !organizerParams.landscapeSelectionMode;
      displayOptions.setValue(options);
   }

   public final Signal<Bundle> getBundleSignal() {
      return bundleSignal;
   }

   public final void showDiscoveryStateLater() {
      showDiscoveryState();
   }

   public final LiveData<PermissionRequest> getPermissionRequests() {
      return permissionRequests;
   }

   public final LiveData<VisibilityState> getVisibilityState() {
      return visibilityState;
   }

   public final LiveData<Boolean> getRestoreBusy() {
      return restoreBusy;
   }

   public final LiveData<LandscapeIntentExtras> getResultData() {
      return resultData;
   }

   /**
    * When a migration is needed, the reload waits for migrationSignal; otherwise it happens right
    * away.
    */
   public final void onStorageMigrationCheck() {
      if (StorageMigrationTask.isMigrationRequired(getApplication())) {
         migrationController.startMigration();
         return;
      }

      reloadRestoredCategories();
   }

   /** More server categories are left to load. */
   public final boolean hasMoreCategories() {
      return repo.getShowcaseRepository().hasMore();
   }

   /**
    * Thumbnails arrived: every category's items are bound again so that they show them.
    */
   public final void onThumbnailsChanged() {
      List<CategoryViewItem> categories = repo.getCategoriesLiveData().getValue();
      if (categories == null) {
         return;
      }
      for (CategoryViewItem category : categories) {
         categoryStates.setValue(new CategoryState(category.categoryId));
      }
   }

   /**
    * True when there is no resource, when it has not succeeded, or when its data is null or empty.
    */
   public final boolean isShowcaseEmpty() {
      Resource<List<CategoryViewItem>> resource = repo.getShowcaseRepository().getShowcaseLiveData().getValue();
      boolean empty = true;
      if (resource != null) {
         if (!resource.isSuccess()) {
            return true;
         }

         List<CategoryViewItem> items = resource.getData();
         if (items != null) {
            empty = items.isEmpty();
         }
      }

      return empty;
   }

   public final void reloadAuthorItems() {
      repo.reloadCategoryItems("author");
   }

   public final LiveData<PanelState> getShowcaseState() {
      return showcaseState;
   }

   /**
    * Shows the categories that onItemsLoaded hid. Only categories that change are refreshed, so a
    * second call sends nothing.
    */
   public final void markCategoriesSeen() {
      List<CategoryViewItem> categories = repo.getCategoriesLiveData().getValue();
      if (categories == null) {
         throw new IllegalStateException("Required value was null.".toString());
      }

      int size = categories.size();
      for (int i = 0; i < size; i++) {
         CategoryViewItem category = categories.get(i);
         if (!category.visible) {
            category.visible = true;
            categoryStates.setValue(new CategoryState(category.categoryId));
         }
      }
   }

   public final LiveData<Boolean> getStorageNeeded() {
      return storageNeeded;
   }

   public final LiveData<Notice> getNotices() {
      return notices;
   }

   public final void lockOrientation() {
      orientationLocked = true;
   }

   public final LiveData<ChoiceDialogData> getPurchaseDialog() {
      return purchaseDialog;
   }

   /**
    * Sets up the screen. Saved state is restored first, and bindingPropItem is chosen from the
    * location. The arguments are applied, and action-mode callbacks are wired. A pending reply
    * card is opened unless it was already open, and then the card is filled.
    */
   public final void onViewCreated(Bundle arguments, Bundle savedInstanceState) {
      DebugLog.logTagged("LandscapeOrganizerViewModel", "onViewCreated: isPortrait=" + isPortrait());
      titleState.setCurrent(LocaleStrings.translate("Landscape"));
      LandscapeOrganizerParams params = LandscapeOrganizerParams.Companion.fromArgs(arguments);
      if (savedInstanceState != null) {
         landscapeCloud.onRestoreInstanceState(savedInstanceState);
         commentOpened = savedInstanceState.getBoolean("comment_opened", false);
      }

      // Example: a location whose landscape id is "#global" or null keeps 1; any other id gives 0.
      bindingPropItem = 1;
      String locationSource = params.getLocationInfo().getLandscapeId();
      if (locationSource != null && !Intrinsics.areEqual("#global", locationSource)) {
         bindingPropItem = 0;
      }

      // organizerParams gets its value here; the steps above read only the local params.
      applyArguments(arguments);
      actionModeController.getChoiceDialogSignal().addCallback((ChoiceDialogData dialog) -> {
         choiceDialogs.setValue(dialog);
         return Unit.INSTANCE;
      });
      actionModeController.onBusyChanged.addCallback((Boolean busy) -> {
         if (busy == null) {
            throw new IllegalStateException("Required value was null.".toString());
         }
         visibilityState.setValue(new VisibilityState(busy.booleanValue()));
         return Unit.INSTANCE;
      });
      actionModeController.setEditController(landscapeCloud);
      // Forwards item changes from the action mode and the repository into entrySignal. In
      // portrait, a highlighted entry for the current landscape first turns portraitState off. A
      // null entry throws.
      EventListener<LandscapeEntry> entryListener = ListenerFactory.fromLambda((LandscapeEntry entry) -> {
         if (entry == null) {
            throw new IllegalStateException("Required value was null.".toString());
         }
         if (portraitState.getCurrent().booleanValue() && entry.highlighted) {
            String landscapeId = entry.item.landscapeId;
            LandscapeViewItem current = currentLandscape.getCurrent();
            if (Intrinsics.areEqual(landscapeId, current != null ? current.landscapeId : null)) {
               portraitState.setCurrent(Boolean.FALSE);
            }
         }
         entrySignal.dispatch(entry);
         return Unit.INSTANCE;
      });
      actionModeController.onItemChanged.addListener(entryListener);
      repo.selectionNotifier.addListener(entryListener);
      if (!commentOpened) {
         ReplyToCommentParams reply = params.replyToComment;
         if (reply != null) {
            openReply(reply);
         }
      }

      autoSelectLandscape();
   }

   /**
    * Clears commentOpened so that the reply in the bundle opens even if one was opened before.
    */
   public final void restoreFromBundle(Bundle bundle) {
      if (bundle != null) {
         ReplyToCommentParams reply = LandscapeOrganizerParams.Companion.fromArgs(bundle).replyToComment;
         if (reply != null) {
            commentOpened = false;
            openReply(reply);
         }
      }
   }

   public final void refreshDiscoveryState() {
      showDiscoveryState();
   }

   /**
    * A reload is needed for a pending reply, a changed location, an unlock state that differs from
    * construction time, or a non-empty scroll target.
    */
   public final boolean shouldReload(LandscapeOrganizerParams params) {
      if (getParams().replyToComment != null) {
         return true;
      }

      LicenseInfo licenseInfo = HostManager.getInstance().getModel().getInfoRegistry();
      return organizerParams.isLocationChanged(params) || isPremium != licenseInfo.isUnlocked()
              || !TextUtils.isEmpty(params.scrollToLandscape);
   }

   public final void loadCategories() {
      DebugLog.logTagged("LandscapeOrganizerViewModel", "loadCategories");
      repo.loadItems();
   }

   public final void onLaunchRequestChanged(LaunchRequest state) {
      actionModeController.handleLaunchRequest(state);
   }

   public final void onToggleDisplayOptions() {
      toggleDisplayOptions();
   }

   /**
    * Back closes things one at a time: an open dial (also resetting the hint), then an enabled
    * hint, and only then leaves with result code 0 and no landscape. Every path returns true, so
    * the host never handles back itself.
    */
   public final boolean onBackPressed() {
      DisplayOptions options = displayOptions.getValue();
      if (options != null && options.animated) {
         options.animated = false;
         displayOptions.setValue(options);
         selectionState.setValue(new SelectionState(false));
         return true;
      }

      SelectionState selection = selectionState.getValue();
      if (selection != null && selection.enabled) {
         selection.enabled = false;
         selectionState.setValue(selection);
         return true;
      }

      openRequest(null, 0);
      return true;
   }

   public final void onBrowseClick() {
      DebugLog.logTagged("LandscapeOrganizerViewModel", "onBrowseClick");
      LaunchRequest request = new LaunchRequest();
      request.type = 4;
      launchRequests.setValue(request);
   }

   public final void onOpenCameraClick() {
      // Using the camera ends the discovery hint and is logged as a discovery event.
      if (landscapeCloud.isDiscoveryShown()) {
         clearSelectionState();
         Analytics2.Companion.logEvent("lo_discovery_open_camera", null);
      }

      landscapeCloud.onOpenCamera();
   }

   /**
    * A click during action mode only ends it, and a placeholder card ignores clicks. A random item
    * opens as the repository's random pick, which must exist.
    */
   public final void onCardClick() {
      DebugLog.logTagged("LandscapeOrganizerViewModel", "onCardClick:");
      if (actionModeController.getActionModeState().getCurrent().started) {
         actionModeController.exitActionMode();
         return;
      }

      LandscapeViewItem item = currentLandscape.getCurrent();
      if (item != null) {
         if (item.starred) {
            return;
         }

         if (Intrinsics.areEqual("random", item.category)) {
            item = repo.getRandomLandscape();
            if (item == null) {
               throw new IllegalStateException("Required value was null.".toString());
            }
         }

         openCard(item, null);
      }
   }

   /**
    * After rotation, portraitState is false in selection mode. A non-empty author category is
    * refreshed. The native category is reordered and refreshed only if its order changes. Example:
    * rotating to landscape moves it from 0 to 1.
    */
   public final void onConfigurationChanged() {
      DebugLog.logTagged("LandscapeOrganizerViewModel", "onConfigurationChanged");
      portraitState.setCurrent(isPortrait() && !getParams().landscapeSelectionMode);
      Map<String, CategoryViewItem> categoryMap = repo.getCategoryMap();
      CategoryViewItem authorCategory = categoryMap.get("author");
      if (authorCategory != null && authorCategory.items != null && !authorCategory.items.isEmpty()) {
         CategoryState state = new CategoryState("author");
         state.unlocked = true;
         categoryStates.setValue(state);
      }

      int sortOrder = !isPortrait() ? 1 : 0;
      CategoryViewItem nativeCategory = categoryMap.get("native");
      if (nativeCategory == null) {
         throw new IllegalStateException("Required value was null.".toString());
      }

      if (nativeCategory.sortOrder == sortOrder) {
         return;
      }

      nativeCategory.sortOrder = sortOrder;
      CategoryState state = new CategoryState(nativeCategory.categoryId);
      state.unlocked = true;
      categoryStates.setValue(state);
   }

   public final void onConfigurationDone() {
      actionModeController.confirmDeleteSelected();
   }

   /**
    * Processes queued work and cancels any pending disposal, so a destroyed fragment never
    * requests it.
    */
   public final void onDestroyFragment() {
      DebugLog.logTagged("LandscapeOrganizerViewModel", "onDestroyFragment");
      SystemUtils.processQueue();
      cancelDisposeTimer();
   }

   /**
    * Must run before any method that reads organizerParams. It also resets the selection holder to
    * the preselected id.
    */
   public final void applyArguments(Bundle arguments) {
      LandscapeOrganizerParams params = LandscapeOrganizerParams.Companion.fromArgs(arguments);
      organizerParams = params;
      applyParams(params);
      updateSelectionHolder(organizerParams);
   }

   public final void onBrowseForPhotoClick() {
      // Browsing for a photo ends the discovery hint and is logged, as the camera path is.
      if (landscapeCloud.isDiscoveryShown()) {
         clearSelectionState();
         Analytics2.Companion.logEvent("lo_discovery_browse_for_photo", null);
      }

      landscapeCloud.onBrowseForPhoto();
   }

   /**
    * Processes queued work, then starts the countdown to a disposal request.
    */
   public final void onHideFragment() {
      DebugLog.logTagged("LandscapeOrganizerViewModel", "onHideFragment");
      SystemUtils.processQueue();
      startDisposeTimer();
   }

   public final void lockOrientationForShow() {
      orientationLocked = true;
   }

   /**
    * Routes results by request code: edit codes go to the edit controller, 4 to the file browser,
    * 6 ends action mode, and 11 and 12 restore storage, with 12 also importing. Code 13 needs a
    * saved storage folder and throws without one. Code 16 goes to the card.
    */
   public final void onActivityResult(int requestCode, int resultCode, Intent data) {
      switch (requestCode) {
         case 2:
         case 3:
         case 5:
         case 7:
         case 8:
         case 9:
            landscapeCloud.onActivityResult(requestCode, resultCode, data);
            break;
         case 4:
            onBrowseFileResult(resultCode, data);
            break;
         case 6:
            actionModeController.onActionModeCanceled();
            break;
         case 11:
            onRestoreResult(resultCode, data);
            break;
         case 12:
            onRestoreResult(resultCode, data);
            importController.onActivityResult(requestCode, resultCode, data);
            break;
         case 13:
            if (GeneralOptions.getUriOption("storageYoWindowFolder") == null) {
               throw new IllegalStateException("Storage uri is null".toString());
            }
            importController.onActivityResult(requestCode, resultCode, data);
            break;
         case 16:
            onLandscapeCardResult(resultCode, data);
            break;
         default:
            break;
      }
   }

   /**
    * Detaches everything this view model subscribed to or owns. The forever observers would
    * otherwise keep it referenced from the repository and the controllers after the screen is
    * gone.
    */
   @Override
   protected void onCleared() {
      entrySignal.removeAll();
      titleState.removeAll();
      toolbarState.removeAll();
      currentLandscape.removeAll();
      categoryEvents.removeAll();
      bundleSignal.removeAll();
      landscapeCloud.getEditedLandscapeLiveData().removeObserver(resultObserver);
      landscapeCloud.clear();
      importController.getPickedUriLiveData().removeObserver(uriObserver);
      landscapeCloud.permissionGrantedSignal.removeListener(reloadListener);
      actionModeController.release();
      repo.getCategoriesLiveData().removeObserver(categoriesObserver);
      repo.getShowcaseRepository().getShowcaseLiveData().removeObserver(showcaseObserver);
      repo.unsubscribe();
      migrationController.cancel();
      cancelDisposeTimer();
      intEvent.removeAll();
   }

   /**
    * Publishes a result with code 11 and no landscape, then shows the purchase dialog.
    */
   public final void onInstallFullVersionClick() {
      DebugLog.logTagged("LandscapeOrganizerViewModel", "onInstallFullVersionClick:");
      openRequest(null, 11);
      purchaseDialog.setValue(new ChoiceDialogData(false));
   }

   /**
    * During action mode, a click toggles the item. On leanback, a locked premium item opens the
    * purchase dialog with its id. On other devices outside selection mode the card opens, with
    * random items resolved first. Otherwise, meaning leanback with an unlocked item or selection
    * mode, the item is chosen at once.
    */
   public final void onItemClick(int position, LandscapeViewItem item) {
      DebugLog.logTagged("LandscapeOrganizerViewModel", "onItemClick: " + item);
      if (getActionModeState().getCurrent().started) {
         actionModeController.toggleItemSelection(position, item);
         return;
      }

      LicenseInfo licenseInfo = HostManager.getInstance().getModel().getInfoRegistry();
      boolean locked = item.premium && !licenseInfo.isUnlocked();
      boolean leanback = DeviceProfile.isLeanback;
      if (leanback && locked) {
         purchaseDialog.setValue(new LandscapeDialogData(true, item.landscapeId));
         return;
      }

      if (!leanback && !getParams().landscapeSelectionMode) {
         if (Intrinsics.areEqual("random", item.category)) {
            item = repo.getRandomLandscape();
            if (item == null) {
               throw new IllegalStateException("Required value was null.".toString());
            }
         }

         openCard(item, null);
      } else {
         openRequest(LandscapeRequest.factory.fromViewItem(item), -1);
      }
   }

   public final void setPermissionApi(PermissionChecker permissionChecker) {
      this.permissionChecker = permissionChecker;
   }

   /**
    * Asks for external storage write access under request code 123. The callback reloads the user
    * categories only when the first result is a grant.
    */
   public final PermissionRequest createStoragePermissionRequest() {
      PermissionRequest request = new PermissionRequest(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"});
      request.requestCode = 123;
      request.title = LocaleStrings.translate("A permission required to open files");
      request.host = new PermissionResultCallback() {
         @Override
         public void onResult(int[] grantResults) {
            // An empty result array means the request was interrupted. Only the first result is
            // checked.
            if (grantResults.length == 0) {
               return;
            }

            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
               return;
            }

            reloadRestoredCategories();
         }
      };
      return request;
   }

   /**
    * Reloads only the category the edited item belongs to.
    */
   public final void onLandscapeEditedFromCategory(LandscapeViewItem landscapeViewItem) {
      DebugLog.logTagged("LandscapeOrganizerViewModel", "onLandscapeEditedFromCategory:");
      repo.reloadCategoryItems(landscapeViewItem.category);
   }

   public final ActionModeController getActionModeController() {
      return actionModeController;
   }

   public final void onImportCancel() {
      importController.cancelImport();
   }

   public final MutableValue<ActionModeState> getActionModeState() {
      return actionModeController.getActionModeState();
   }

   public final void onLandscapeSelected(LandscapeViewItem landscapeItem) {
      scrollToLandscapeItem(landscapeItem);
      openRequest(LandscapeRequest.factory.fromViewItem(landscapeItem), -1);
   }

   public final LiveData<LaunchRequest> getLaunchRequests() {
      return launchRequests;
   }

   /**
    * The category is taken from the first item, so a non-null list must not be empty; Kotlin's
    * first throws on an empty list.
    */
   public final void onLandscapesDeletedFromCategory(List<? extends LandscapeViewItem> items) {
      if (items != null) {
         DebugLog.logTagged("LandscapeOrganizerViewModel", "onLandscapesDeletedFromCategory: count=" + items.size());
         repo.onLandscapesDeletedFromCategory(CollectionsKt.first(items).category, items);
      }
   }

   // The TV browse screen (yo.tv.landscapes) reads the organizer under these names.

   /** Fires each time the category list changes; the list itself is read from getItems(). */
   public final LiveData<Boolean> getCategoriesUpdated() {
      // Each call makes a new mediator that emits true for a non-null list and false for null.
      MediatorLiveData<Boolean> updated = new MediatorLiveData<>();
      updated.addSource(getCategories(), items -> updated.setValue(items != null));
      return updated;
   }

   public final LiveData<List<CategoryViewItem>> getItems() {
      return getCategories();
   }

   public final LiveData<VisibilityState> getProgressState() {
      return getVisibilityState();
   }

   /** The purchase dialog: on leanback a locked landscape posts its id (LandscapeDialogData). */
   public final LiveData<ChoiceDialogData> getUnlockDialogState() {
      return getPurchaseDialog();
   }

   public final LiveData<ItemPosition> getScrollState() {
      return getScrollPositions();
   }

   public final LiveData<LaunchRequest> getLaunchRequest() {
      return getLaunchRequests();
   }

   /**
    * Alias of onViewCreated under the name the TV screen uses.
    */
   public final void initialize(Bundle arguments, Bundle savedInstanceState) {
      onViewCreated(arguments, savedInstanceState);
   }

   public final void start() {
      loadCategories();
   }

   public final void onThumbnailLoaded() {
      onThumbnailsChanged();
   }

   public final LiveData<Boolean> getLoadingFlag() {
      return loadingFlag;
   }

   /**
    * Loads more showcase items only while the panel is hidden or unset. Collapsed (error) and
    * expanded (loading) panels ignore the click. A resource that is already loading is not started
    * again, but the panel still expands.
    */
   public final void onLoadMoreClick() {
      PanelState state = showcaseState.getValue();
      if (state != null && state.isCollapsed()) {
         return;
      }

      if (state != null && state.isExpanded()) {
         return;
      }

      ShowcaseViewItemRepository showcase = repo.getShowcaseRepository();
      if (!showcase.hasMore()) {
         return;
      }

      Resource<List<CategoryViewItem>> resource = showcase.getShowcaseLiveData().getValue();
      if (resource == null || !resource.isLoading()) {
         showcase.loadMore();
      }

      showcaseState.setValue(PanelState.Companion.createExpanded());
      loadingFlag.postValue(Boolean.TRUE);
   }

   /**
    * Connects the dispose timer's tick to onDisposeTimeTick.
    */
   private final class DisposeTimerListener implements EventListener<Event> {
      public DisposeTimerListener() {
      }

      @Override
      public void onEvent(Event event) {
         onDisposeTimeTick();
      }
   }

   /**
    * One landscape choice: its id, its category and an optional name. selected starts false unless
    * the factory copies the item's markedNew flag into it.
    */
   private static final class LandscapeRequest {
      public static final ItemFactory factory = new ItemFactory();
      private boolean selected;
      private String id;
      private String category;
      private final String name;

      public LandscapeRequest(String id, String category, String name) {
         this.id = id;
         this.category = category;
         this.name = name;
      }

      public final String getCategory() {
         return category;
      }

      public final String getId() {
         return id;
      }

      public final String getName() {
         return name;
      }

      public final boolean isSelected() {
         return selected;
      }

      public final void setSelected(boolean selected) {
         this.selected = selected;
      }

      public static final class ItemFactory {
         private ItemFactory() {
         }

         /**
          * Maps a view item to a request, using its title as the name and its markedNew flag as
          * selected, which updateSelectedFlags then consumes.
          */
         public final LandscapeRequest fromViewItem(LandscapeViewItem viewItem) {
            LandscapeRequest request = new LandscapeRequest(viewItem.landscapeId, viewItem.category, viewItem.title);
            request.setSelected(viewItem.markedNew);
            return request;
         }
      }
   }

   public static final class Companion {
      private Companion() {
      }
   }
}
