/*
 * Wires a category screen's state, and startWithArgs must run first: it stores the argument Bundle
 * and CategoryViewItem that most getters throw without, subscribes to the repository's LiveData
 * with observeForever, and bridges callbacks from the action-mode and edit controllers into this
 * object's signals. Items come straight from the passed category or, when it has none, from a
 * repository load whose result onItemsUpdated matches by categoryId. Activity results are routed
 * by request code to edit handling, the edit controller or action-mode exit. dispose, also reached
 * from onCleared, removes the forever observers and the signal listeners.
 */
package yo.host.ui.landscape.category;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.Observer;

import app.core.DebugLog;
import app.event.ObservableProperty;
import app.event.Signal;

import java.util.Iterator;
import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.x.EventListener;
import rs.lib.mp.x.ListenerFactory;
import rs.lib.util.CommonUtils;

import yo.host.HostManager;
import yo.host.ui.landscape.LandscapeOrganizerParams;
import yo.host.ui.landscape.actionmode2.EditLandscapeController;
import yo.host.ui.landscape.actionmode2.ActionModeController;
import yo.host.ui.landscape.card.LandscapeCardFragment;
import yo.host.ui.landscape.category2.CategoryViewItem;
import yo.host.ui.landscape.category2.LandscapeViewItem;
import yo.host.ui.landscape.repository.ViewItemRepository;
import yo.host.ui.landscape.state.model.ActionModeState;
import yo.host.ui.landscape.state.model.ChoiceDialogData;
import yo.host.ui.landscape.state.model.LaunchRequest;
import yo.host.ui.landscape.state.model.detail.CategoryState;
import yo.host.ui.landscape.state.model.detail.LandscapeEntry;

/**
 * Backs one category's landscape list. It holds the list and loading flag, forwards selection,
 * share, delete and edit events from ActionModeController and EditLandscapeController to its public
 * signals, and reloads through ViewItemRepository.
 */
public final class CategoryItemsViewModel extends AndroidViewModel {
   public static final CategoryItemsViewModel.Companion Companion = new CategoryItemsViewModel.Companion((DefaultConstructorMarker)null);
   /**
    * Location-enabled flag read from the host at construction; hasGeoChanged compares the host's
    * current value against it and refreshes it.
    */
   private boolean cachedGeoFlag;
   /**
    * Set by startWithArgs; isGeoLocation and getLocationName throw an uninitialized-property
    * exception before then.
    */
   private Bundle arguments;
   public final Signal<LandscapeViewItem> itemClicks;
   public final Signal<ActionModeState> actionModeStates;
   public final Signal<LandscapeEntry> itemChanges;
   public final Signal<Object> refreshTrigger;
   private final ObservableProperty<Boolean> loading;
   /**
    * Starts as null, so markItemSelected throws if an edit result arrives before any list was set;
    * resetItems sets it to an empty list before reloading.
    */
   private ObservableProperty<List<LandscapeViewItem>> itemList;
   private final ViewItemRepository repository;
   private final Observer<CategoryState> categoryObserver;
   private final Observer<List<CategoryViewItem>> itemsObserver;
   public CategoryViewItem categoryViewItem;
   /**
    * Computed once, on the first getCategoryId call, from the category's categoryTitle rather than
    * its categoryId; replacing categoryViewItem later in onItemsUpdated does not change the cached
    * value.
    */
   private final Lazy categoryIdLazy;
   public final Signal<LaunchRequest> itemActions;
   public final Signal<ChoiceDialogData> screenState;
   /**
    * The actionmode2 controller, constructed with no arguments; its signals are bridged onto this
    * object's signals in startWithArgs.
    */
   private final ActionModeController navigator;
   private final EditLandscapeController resultDispatcher;
   public final Signal<List<LandscapeViewItem>> items;
   public final Signal<LandscapeViewItem> selectedItem;

   public CategoryItemsViewModel(Application application) {
      super(application);
      Intrinsics.checkNotNullParameter(application, "application");
      HostManager host = HostManager.getInstance();
      Intrinsics.checkNotNullExpressionValue(host, "Host.geti()");
      this.cachedGeoFlag = host.getModel().getLocationModel().isEnabled();
      this.itemClicks = new Signal<>();
      this.actionModeStates = new Signal<>();
      this.itemChanges = new Signal<>();
      this.refreshTrigger = new Signal<>();
      this.loading = new ObservableProperty<>(Boolean.FALSE);
      this.itemList = new ObservableProperty<>(null);
      this.repository = new ViewItemRepository();
      // The observers are kept in fields so dispose can remove the same instances that
      // startWithArgs registered with observeForever.
      this.categoryObserver = new Observer<CategoryState>() {
         @Override
         public final void onChanged(CategoryState state) {
            Intrinsics.checkNotNullParameter(state, "state");
            CategoryItemsViewModel.this.onCategoryUpdated(state);
         }
      };
      this.itemsObserver = new Observer<List<CategoryViewItem>>() {
         @Override
         public final void onChanged(List<CategoryViewItem> items) {
            Intrinsics.checkNotNullParameter(items, "items");
            CategoryItemsViewModel.this.onItemsUpdated(items);
         }
      };
      this.categoryIdLazy = LazyKt.lazy(new Function0() {
         @Override
         public final String invoke() {
            String title = CategoryItemsViewModel.this.getCategoryViewItem().categoryTitle;
            // startWithArgs logs getCategoryId, so a category without a title fails during startup
            // rather than later.
            if (title == null) {
               throw new IllegalStateException("Required value was null.");
            } else {
               return title;
            }
         }
      });
      this.itemActions = new Signal<>();
      this.screenState = new Signal<>(false, 1, null);
      this.navigator = new ActionModeController();
      this.resultDispatcher = new EditLandscapeController();
      this.items = new Signal<>(false, 1, null);
      this.selectedItem = new Signal<>(false, 1, null);
   }

   public final boolean isGeoLocation() {
      Bundle args = this.arguments;
      if (args == null) {
         Intrinsics.throwUninitializedPropertyAccessException("args");
      }

      return args.getBoolean("isGeoLocation");
   }

   public final CategoryViewItem getCategoryViewItem() {
      CategoryViewItem item = this.categoryViewItem;
      if (item == null) {
         Intrinsics.throwUninitializedPropertyAccessException("categoryViewItem");
      }

      return item;
   }

   public final ActionModeController getNavigator() {
      return this.navigator;
   }

   public final ObservableProperty<List<LandscapeViewItem>> getItemList() {
      return this.itemList;
   }

   public final String getLocationName() {
      Bundle args = this.arguments;
      if (args == null) {
         Intrinsics.throwUninitializedPropertyAccessException("args");
      }

      String locationName = args.getString("locationName");
      if (locationName == null) {
         throw new IllegalStateException("Required value was null.");
      } else {
         return locationName;
      }
   }

   public final ObservableProperty<Boolean> getLoading() {
      return this.loading;
   }

   public final void startWithArgs(final Bundle args) {
      Intrinsics.checkNotNullParameter(args, "args");
      this.arguments = args;
      // The category item is required; a missing parcelable throws after the Bundle is stored but
      // before any listener is registered.
      Parcelable parcelable = args.getParcelable("categoryItem");
      if (parcelable == null) {
         throw new IllegalStateException("Required value was null.");
      } else {
         this.categoryViewItem = (CategoryViewItem)parcelable;
         DebugLog.logTagged("CategoryItemsViewModel", "startWithArgs: " + this.getCategoryId());
         // One callback serves both the navigator's item changes and the repository's selection
         // notifier; a null entry throws, any other is re-dispatched on itemChanges.
         final EventListener callback = ListenerFactory.fromLambda(new Function1() {
            @Override
            public Object invoke(Object value) {
               this.onEntry((LandscapeEntry)value);
               return Unit.INSTANCE;
            }

            public final void onEntry(LandscapeEntry it) {
               if (it == null) {
                  throw new IllegalStateException("Required value was null.");
               } else {
                  CategoryItemsViewModel.this.emitItemChange(it);
               }
            }
         });
         this.navigator.onItemChanged.addListener(callback);
         this.repository.selectionNotifier.addListener(callback);
         // The organizer params are built from a new empty Bundle, not from args, so the
         // repository gets whatever fromArgs derives from no keys.
         this.repository.setOrganizerParams(LandscapeOrganizerParams.Companion.fromArgs(new Bundle()));
         // observeForever binds these observers to no lifecycle, so they stay active until dispose
         // removes them.
         this.repository.getCategoriesLiveData().observeForever(this.itemsObserver);
         this.repository.getLoadStateLiveData().observeForever(this.categoryObserver);
         this.navigator.getActionModeState().addListener(ListenerFactory.fromLambda(new Function1() {
            @Override
            public Object invoke(Object value) {
               this.onState((ActionModeState)value);
               return Unit.INSTANCE;
            }

            public final void onState(ActionModeState state) {
               CategoryItemsViewModel.this.actionModeStates.dispatch(state);
            }
         }));
         // A null busy value throws; otherwise it becomes the loading flag shown to observers.
         this.navigator.onBusyChanged.addCallback(new Function1() {
            @Override
            public Object invoke(Object value) {
               this.invoke((Boolean)value);
               return Unit.INSTANCE;
            }

            public final void invoke(Boolean state) {
               if (state == null) {
                  throw new IllegalStateException("Required value was null.");
               } else {
                  CategoryItemsViewModel.this.getLoading().setValue(state);
               }
            }
         });
         this.navigator.onLaunchRequest.addCallback(new Function1() {
            @Override
            public Object invoke(Object value) {
               this.invoke((LaunchRequest)value);
               return Unit.INSTANCE;
            }

            public final void invoke(LaunchRequest request) {
               if (request == null) {
                  throw new IllegalStateException("Required value was null.");
               } else {
                  CategoryItemsViewModel.this.itemActions.dispatch(request);
               }
            }
         });
         this.navigator.getChoiceDialogSignal().addCallback(new Function1() {
            @Override
            public Object invoke(Object value) {
               this.invoke((ChoiceDialogData)value);
               return Unit.INSTANCE;
            }

            public final void invoke(ChoiceDialogData data) {
               CategoryItemsViewModel.this.screenState.dispatch(data);
            }
         });
         this.navigator.removedItems.addCallback(new Function1() {
            @Override
            public Object invoke(Object value) {
               this.onItems((List)value);
               return Unit.INSTANCE;
            }

            public final void onItems(List<? extends LandscapeViewItem> items) {
               CategoryItemsViewModel.this.items.dispatch((List)items);
            }
         });
         // The edit controller is attached to the navigator, and its two signals are bridged here:
         // activity transitions go out on itemActions, and returned landscape ids feed
         // onLandscapeEditResult.
         this.navigator.setEditController(this.resultDispatcher);
         Function1 editLandscapeListener = new Function1() {
            @Override
            public Object invoke(Object value) {
               this.invoke((LaunchRequest)value);
               return Unit.INSTANCE;
            }

            public final void invoke(LaunchRequest request) {
               CategoryItemsViewModel.this.itemActions.dispatch(request);
            }
         };
         this.resultDispatcher.activityTransitionSignal.addCallback(editLandscapeListener);
         this.resultDispatcher.landscapeIdSignal.addCallback(new Function1() {
            @Override
            public Object invoke(Object value) {
               this.invoke((String)value);
               return Unit.INSTANCE;
            }

            public final void invoke(String landscapeId) {
               CategoryItemsViewModel.this.onLandscapeEditResult(landscapeId);
            }
         });
         CategoryViewItem category = this.categoryViewItem;
         if (category == null) {
            Intrinsics.throwUninitializedPropertyAccessException("categoryViewItem");
         }

         // A category that arrives with items is shown at once and loading is cleared; an empty
         // one triggers loadItems, whose results come back through itemsObserver and
         // categoryObserver.
         if (!category.items.isEmpty()) {
            StringBuilder builder = (new StringBuilder()).append("onItemsUpdated: count=");
            CategoryViewItem countCategory = this.categoryViewItem;
            if (countCategory == null) {
               Intrinsics.throwUninitializedPropertyAccessException("categoryViewItem");
            }

            int count = countCategory.items.size();
            DebugLog.logTagged("CategoryItemsViewModel", builder.append(count).toString());
            this.loading.setValue(false);
            ObservableProperty list = this.itemList;
            CategoryViewItem itemsCategory = this.categoryViewItem;
            if (itemsCategory == null) {
               Intrinsics.throwUninitializedPropertyAccessException("categoryViewItem");
            }

            list.setValue(itemsCategory.items);
         } else {
            this.loadItems();
         }
      }
   }

   public final void onBackPressed() {
      this.navigator.exitActionMode();
   }

   /**
    * Reached for request code 6 in onActivityResult; like onBackPressed it only asks the navigator
    * to leave action mode.
    */
   public final void restoreNavigator() {
      this.navigator.exitActionMode();
   }

   @Override
   protected void onCleared() {
      this.dispose();
   }

   /**
    * Removes the two forever observers before unsubscribing the repository, then releases the
    * controllers and clears listeners on this object's signals and properties.
    */
   public final void dispose() {
      this.resultDispatcher.clear();
      this.repository.getCategoriesLiveData().removeObserver(this.itemsObserver);
      this.repository.getLoadStateLiveData().removeObserver(this.categoryObserver);
      this.repository.unsubscribe();
      this.navigator.release();
      this.itemClicks.removeAll();
      this.actionModeStates.removeAll();
      this.itemChanges.removeAll();
      this.loading.removeAll();
      this.itemList.removeAll();
      this.refreshTrigger.removeAll();
      this.itemActions.removeAll();
      this.screenState.removeAll();
      this.selectedItem.removeAll();
   }

   public final String getCategoryId() {
      return (String)this.categoryIdLazy.getValue();
   }

   public final void onItemClick(int index, LandscapeViewItem item) {
      Intrinsics.checkNotNullParameter(item, "item");
      DebugLog.logTagged("CategoryItemsViewModel", "onItemClick: " + item);
      ActionModeState state = (ActionModeState)this.navigator.getActionModeState().getCurrent();
      // While the navigator's action mode is started, a click toggles selection of that position
      // instead of opening the item.
      if (state != null && state.started) {
         this.navigator.toggleItemSelection(index, item);
      } else {
         // The request is sent with type 1 and card arguments built from the location name, geo
         // flag and item; both getters need startWithArgs to have run.
         LaunchRequest request = new LaunchRequest(0, null, 3, null);
         request.type = 1;
         String locationName = this.getLocationName();
         boolean geoLocation = this.isGeoLocation();
         // 56 selects the default values of the last three arguments
         request.extras = LandscapeCardFragment.Companion.createArguments(locationName, geoLocation, item, false, 1, null);
         this.itemActions.dispatch(request);
      }
   }

   public final boolean onItemLongClick(int index, LandscapeViewItem viewItem) {
      Intrinsics.checkNotNullParameter(viewItem, "viewItem");
      ActionModeState state = (ActionModeState)this.navigator.getActionModeState().getCurrent();
      // Selection starts only for installed items and only when no action mode is running; any
      // other long press returns false, reporting the press as not consumed.
      if (viewItem.installed && (state == null || !state.started)) {
         ActionModeController controller = this.navigator;
         CategoryViewItem category = this.categoryViewItem;
         if (category == null) {
            Intrinsics.throwUninitializedPropertyAccessException("categoryViewItem");
         }

         String categoryId = category.categoryId;
         CategoryViewItem categoryItem = this.categoryViewItem;
         if (categoryItem == null) {
            Intrinsics.throwUninitializedPropertyAccessException("categoryViewItem");
         }

         // The navigator receives a one-entry map from this category's id to its view item before
         // the single selection is made.
         controller.setCategoryMap(MapsKt.mapOf(TuplesKt.to(categoryId, categoryItem)));
         this.navigator.selectSingleItem(index, viewItem);
         return true;
      } else {
         return false;
      }
   }

   public final boolean isEditEnabled() {
      return false;
   }

   public final void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Request code 1 goes to onEditResult, 5, 7 and 8 go to the edit controller, and 6 exits
      // action mode; any other code is passed to rethrowIfDebug instead of being handled.
      switch(requestCode) {
      case 1:
         this.onEditResult(resultCode, data);
         break;
      case 5:
      case 7:
      case 8:
         this.resultDispatcher.onActivityResult(requestCode, resultCode, data);
         break;
      case 6:
         this.restoreNavigator();
         break;
      default:
         CommonUtils.INSTANCE.rethrowIfDebug(new Exception("Unknown request code"));
      }

   }

   public final void onEditResult(int resultCode, Intent data) {
      // If the geo flag changed, resetItems has just set an empty list, so markItemSelected below
      // finds no matching id and only itemClicks fires.
      if (this.hasGeoChanged()) {
         this.resetItems();
      }

      // A non-cancelled result must carry an "item" parcelable or it throws; with result code 11
      // nothing more happens, and any other code, such as Activity.RESULT_OK, marks the item
      // selected and dispatches it.
      if (resultCode != Activity.RESULT_CANCELED) {
         if (data == null) {
            throw new IllegalStateException("Required value was null.");
         } else {
            LandscapeViewItem item = (LandscapeViewItem)data.getParcelableExtra("item");
            if (item == null) {
               throw new IllegalStateException("Required value was null.");
            } else {
               if (resultCode != 11) {
                  this.markItemSelected(item);
                  this.itemClicks.dispatch(item);
               }
            }
         }
      }
   }

   private final void resetItems() {
      ObservableProperty list = this.itemList;
      List emptyItems = CollectionsKt.emptyList();
      list.setValue(emptyItems);
      this.loadItems();
   }

   /**
    * Comparing and refreshing happen in one call, so a second call right after a change returns
    * false. Example: cached true, host now false, so the method returns true and the cache becomes
    * false.
    */
   private final boolean hasGeoChanged() {
      boolean cached = this.cachedGeoFlag;
      HostManager host = HostManager.getInstance();
      Intrinsics.checkNotNullExpressionValue(host, "Host.geti()");
      boolean changed = cached != host.getModel().getLocationModel().isEnabled();
      if (changed) {
         HostManager currentHost = HostManager.getInstance();
         Intrinsics.checkNotNullExpressionValue(currentHost, "Host.geti()");
         this.cachedGeoFlag = currentHost.getModel().getLocationModel().isEnabled();
      }

      return changed;
   }

   /**
    * Moves the single selected flag: it clears the first selected item, then sets the item with
    * the matching landscapeId, dispatching one change per position. Throws if the list is null. If
    * no id matches, no item is marked.
    */
   private final void markItemSelected(LandscapeViewItem item) {
      List list = (List)this.itemList.getValue();
      if (list == null) {
         throw new IllegalStateException("Required value was null.");
      } else {
         Iterator iterator = list.iterator();
         int position = 0;

         int selectedIndex;
         while(true) {
            if (!iterator.hasNext()) {
               selectedIndex = -1;
               break;
            }

            if (((LandscapeViewItem)iterator.next()).selected) {
               selectedIndex = position;
               break;
            }

            ++position;
         }

         // selectedIndex stays -1 when no item is flagged, so no clearing change is dispatched.
         // Example: list [A selected, B, C] and an item with B's id dispatches a clear at 0, then
         // a set at 1.
         if (selectedIndex != -1) {
            LandscapeViewItem previous = (LandscapeViewItem)list.get(selectedIndex);
            previous.selected = false;
            this.itemChanges.dispatch(LandscapeEntry.Companion.createSelected(selectedIndex, previous));
         }

         int itemIndex = -1;
         int index = 0;
         for (Object element : list) {
            LandscapeViewItem candidate = (LandscapeViewItem)element;
            if (Intrinsics.areEqual(candidate.landscapeId, item.landscapeId)) {
               itemIndex = index;
               break;
            }

            ++index;
         }

         if (itemIndex == -1) {
            return;
         }

         LandscapeViewItem target = (LandscapeViewItem)list.get(itemIndex);
         target.selected = true;
         // The change carries the passed item, while the flag is set on the list element found by
         // matching landscapeId.
         this.itemChanges.dispatch(LandscapeEntry.Companion.createSelected(itemIndex, item));
      }
   }

   private final void emitItemChange(LandscapeEntry entry) {
      this.itemChanges.dispatch(entry);
   }

   /**
    * Sets loading before asking the repository; onItemsUpdated clears it when the result arrives
    * empty or brings a new list for this category.
    */
   private final void loadItems() {
      DebugLog.logTagged("CategoryItemsViewModel", "loadItems");
      this.loading.setValue(true);
      this.repository.loadItems();
   }

   private final void onCategoryUpdated(CategoryState state) {
      DebugLog.logTagged("CategoryItemsViewModel", "onCategoryUpdated:");
      // Only a state whose downloaded flag is false re-runs onItemsUpdated, using the repository's
      // current category list, which must be non-null at that point.
      if (!state.downloaded) {
         List value = (List)this.repository.getCategoriesLiveData().getValue();
         if (value == null) {
            throw new IllegalStateException("Required value was null.");
         } else {
            List categories = value;
            this.onItemsUpdated(categories);
         }
      }
   }

   private final void onItemsUpdated(List<CategoryViewItem> categories) {
      DebugLog.logTagged("CategoryItemsViewModel", "onItemsUpdated: count=" + categories.size());
      // Empty input only clears loading. Otherwise the category with the same categoryId is looked
      // up, comparing each candidate against the current categoryViewItem.
      if (categories.isEmpty()) {
         this.loading.setValue(false);
      } else {
         Iterator<CategoryViewItem> iterator = categories.iterator();

         CategoryViewItem found = null;
         while(iterator.hasNext()) {
            CategoryViewItem candidate = iterator.next();
            CategoryViewItem current = this.categoryViewItem;
            if (current == null) {
               Intrinsics.throwUninitializedPropertyAccessException("categoryViewItem");
            }

            if (Intrinsics.areEqual(current.categoryId, candidate.categoryId)) {
               found = candidate;
               break;
            }
         }

         // A missing category is tolerated only once the showcase is loaded, in which case loading
         // is left as it was; without the showcase the missing category throws.
         if (found == null && this.repository.isShowcaseLoaded()) {
            return;
         }

         if (found == null) {
            throw new IllegalStateException("Required value was null.");
         } else {
            CategoryViewItem category = found;
            // A collapsed match is ignored. An expanded one replaces categoryViewItem and the list
            // and clears loading only when its items differ by equals from the current list, so an
            // identical reload sends no new list value.
            if (!category.collapsed) {
               if (!Intrinsics.areEqual((List)this.itemList.getValue(), category.items)) {
                  category.items = category.items;
                  this.loading.setValue(false);
                  this.categoryViewItem = category;
                  this.itemList.setValue(category.items);
               }
            }
         }
      }
   }

   private final void onLandscapeEditResult(final String landscapeId) {
      DebugLog.logTagged("CategoryItemsViewModel", "onLandscapeEditResult " + landscapeId);
      // A null id does nothing. Otherwise a callback is registered through addOnceCallback before
      // the reload, so the list value that follows is searched for the id and a match is
      // dispatched on selectedItem; no match dispatches nothing.
      if (landscapeId != null) {
         this.loading.setValue(true);
         this.itemList.addOnceCallback(new Function1() {
            @Override
            public Object invoke(Object value) {
               this.onItems((List)value);
               return Unit.INSTANCE;
            }

            public final void onItems(List<? extends LandscapeViewItem> list) {
               if (list != null) {
                  Iterator<? extends LandscapeViewItem> iterator = list.iterator();

                  LandscapeViewItem found = null;
                  while(iterator.hasNext()) {
                     LandscapeViewItem candidate = iterator.next();
                     if (Intrinsics.areEqual(candidate.landscapeId, landscapeId)) {
                        found = candidate;
                        break;
                     }
                  }

                  if (found != null) {
                     CategoryItemsViewModel.this.selectedItem.dispatch(found);
                  }

               }
            }
         });
         this.loadItems();
      }
   }

   public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }
   }
}
