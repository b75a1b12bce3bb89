/*
 * Shows the TV navigation list of saved locations and lets the user reorder, remove, add and open
 * them, writing each change back to the location model. buildItems fills the adapter with an
 * optional debug item, then the home location, then the recents; saveLocations writes that order
 * back, skipping ids that start with "#". Focus on a list item flows through setFocusedView, which
 * keeps selectedPosition and the menu buttons in step, and updateMenuPosition, which places or
 * fades the floating menu beside the focused item. An item moved up into slot 0 becomes home.
 * enableList records the selected location so that restoreSavedLocation can return to it later.
 */
package yo.tv;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;

import androidx.fragment.app.Fragment;
import androidx.leanback.widget.SearchOrbView;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import rs.lib.mp.Task2;
import rs.lib.util.CommonUtils;
import yo.activity.BackStackController;
import yo.app.AppController;
import yo.app.R;
import yo.app.ScreenshotController;
import yo.host.HostManager;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationManager2;
import app.core.DebugLog;

public class LocationListFragment extends Fragment {
    private LocationListAdapter adapter;
    private SearchOrbView searchOrbView;
    private SearchOrbView settingsOrbView;
    private NavigationContentLayout frameLayout;
    private LocationMenuView locationMenu;
    private VerticalGridView locationList;
    private boolean childrenVisible;
    private RecyclerView.OnScrollListener scrollListener;

    /**
     * Focused list item view
     */
    private View focusedView;
    /**
     * Set once initAdapter has run; read through isLoaded.
     */
    private boolean loaded;

    /**
     * Makes id the model's selected location unless the current selection already resolves to it;
     * the landscape is updated in both cases.
     */
    private void setCurrentLocation(String id) {
        LocationManager2 locationManager = HostManager.getInstance().getModel().getLocationModel();
        String selectedId = locationManager.resolveId(locationManager.getSelectedId());
        if (!CommonUtils.safeEquals(id, selectedId)) {
            locationManager.selectLocation(id);
            locationManager.flushPendingEvent();
        }
        final TvFragment windowFragment = getRootFragment().getContentFragment();
        AppController navigationController = windowFragment.getController();
        navigationController.updateLandscape(false);
    }

    /**
     * Location id that was selected when the list got enabled
     */
    private String savedLocationId;


    /**
     * Clears list focus, then puts back the location recorded by enableList if the model's
     * selection has moved away from it; with nothing recorded it only clears focus.
     * onLocationsRefresh and onLocationsChanged both call it.
     */
    private void restoreSavedLocation() {
        setFocusedView(null);
        if (savedLocationId == null) return;
        LocationManager2 locationManager = HostManager.getInstance().getModel().getLocationModel();
        String selectedId = locationManager.resolveId(locationManager.getSelectedId());
        if (CommonUtils.safeEquals(selectedId, savedLocationId)) return;
        locationManager.selectLocation(savedLocationId);
        locationManager.flushPendingEvent();
        final TvFragment windowFragment = getRootFragment().getContentFragment();
        AppController navigationController = windowFragment.getController();
        navigationController.updateLandscape(false);
    }

    /**
     * Returns the screen Y that centres the menu on the given item. Example: a visible top of 300,
     * item height 100 and menu height 60 give 300 + 50 - 30 = 320.
     */
    private int computeMenuY(View focusedView) {
        Rect globalRect = new Rect();
        globalRect.left = 0;
        globalRect.top = 0;
        globalRect.right = focusedView.getWidth();
        globalRect.bottom = focusedView.getHeight();
        focusedView.getGlobalVisibleRect(globalRect);
        int y = globalRect.top + focusedView.getHeight() / 2 - locationMenu.getHeight() / 2;
        return y;
    }

    /**
     * Focus on the search orb clears the list focus, and updateMenuPosition then finds no focused
     * view and hides the menu.
     */
    private void onSearchFocusChanged(View view, boolean hasFocus) {
        if (hasFocus) {
            setFocusedView(null);
            updateMenuPosition();
        }
    }

    /**
     * Same as onSearchFocusChanged, for the settings orb.
     */
    private void onSettingsFocusChanged(View view, boolean hasFocus) {
        if (hasFocus) {
            setFocusedView(null);
            updateMenuPosition();
        }
    }

    private View.OnFocusChangeListener onSearchFocusChange = (view, hasFocus) -> {
        onSearchFocusChanged(view, hasFocus);
    };

    private View.OnFocusChangeListener onSettingsFocusChange = (view, hasFocus) -> {
        onSettingsFocusChanged(view, hasFocus);
    };

    private NavigationContentLayout.OnFocusSearchListener focusSearchListener = new NavigationContentLayout.OnFocusSearchListener() {

        @Override
        public View findNextFocus(View focused, int direction) {
            // Moving up from any list item jumps straight to the search orb; every other case
            // returns null.
            if (focused.getParent() == locationList) {
                if (direction == View.FOCUS_UP) return searchOrbView;
            }
            return null;
        }
    };

    private void onRemoveClicked(View view) {
        removeSelected();
    }

    private void onSearchOrbClicked(View view) {
        final TvRootFragment tvFragment = getRootFragment();
        tvFragment.openSearch();
    }

    private void onSettingsOrbClicked(View view) {
        final TvRootFragment tvFragment = getRootFragment();
        tvFragment.openSettings();
    }

    private View.OnClickListener onMenuRemoveClick = view -> {
        onRemoveClicked(view);
    };

    private View.OnClickListener onMenuMoveUpClick = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Moves the focused item one slot up and persists the order. Example: focus at 2 moves
            // to 1 and selectedPosition drops from 2 to 1. Reaching slot 0 makes the item home
            // through selectLocationId and requests focus on it again; updateMenuVisibility then
            // hides up and remove for it.
            LocationListAdapter adapter = (LocationListAdapter) locationList.getAdapter();
            int position = locationList.getChildAdapterPosition(focusedView);
            // The top item has nowhere to go.
            if (position == 0) return;
            int index = position - 1;
            selectedPosition--;
            adapter.moveLocation(position, index);
            if (index == 0) {
                LocationListAdapter.LocationItem info = adapter.getLocation(index);
                selectLocationId(info.id);
                focusedView.requestFocus();
            }
            updateMenuVisibility(index);
            saveLocations();
        }
    };

    private View.OnClickListener onMenuMoveDownClick = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Moves the focused item one slot down. The button state for the target slot is set
            // before the move, and focus is requested again when the item lands in the last slot.
            // Example: with 5 items, focus at 3 moves to 4, which hides the down button.
            LocationListAdapter adapter = (LocationListAdapter) locationList.getAdapter();
            int position = locationList.getChildAdapterPosition(focusedView);
            if (position == adapter.getItemCount() - 1) return;
            int index = position + 1;
            updateMenuVisibility(index);
            selectedPosition++;
            adapter.moveLocation(position, index);
            if (index == adapter.getItemCount() - 1) {
                focusedView.requestFocus();
            }
            saveLocations();
        }
    };

    private View.OnClickListener onMenuNoopClick = view -> {
    };

    /**
     * Id of the item marked home. buildItems seeds it from the model's fixed home id and
     * saveLocations writes it back; while it is null, saveLocations writes nothing.
     */
    private String myLocationId;

    /**
     * Adapter position of the focused item, -1 if none
     */
    private int selectedPosition = -1;
    /**
     * True while the menu is fading out, so repeated hide requests don't restart the fade and a
     * later show can cancel the pending GONE.
     */
    private boolean menuHiding;

    private void setFocusedView(View view) {
        // A view that is not a list child, null included, gives position -1, and that value
        // becomes selectedPosition.
        int position = locationList.getChildAdapterPosition(view);
        LocationListAdapter.LocationItem item;
        if (position != -1) {
            item = adapter.getLocation(position);
        } else {
            item = null;
        }
        // Nothing changes when focus stays on the same view.
        if (focusedView == view) return;
        if (focusedView != null) {
            // Only one label carries the selected state at a time.
            LocationNavigationTextView prevLabelView = focusedView.findViewById(R.id.location_label);
            prevLabelView.setSelected(false);
        }
        focusedView = view;
        selectedPosition = position;
        updateMenuVisibility(position);
        if (view == null) return;
        LocationNavigationTextView labelView = view.findViewById(R.id.location_label);
        labelView.setSelected(true);
        if (item == null) return;
        if (item.isHeader()) {
            return;
        }
    }

    /**
     * Remove the focused location and move the focus to a neighbouring item
     */
    private void removeSelected() {
        final LocationListAdapter adapter = (LocationListAdapter) locationList.getAdapter();
        // A list with a single item is never emptied.
        if (adapter.getItemCount() == 1) return;
        int position = locationList.getChildAdapterPosition(focusedView);
        // Example with 4 items: removing slot 1 focuses slot 2, so selectedPosition is 2 and drops
        // to 1 after the removal; removing slot 3 focuses slot 2, and selectedPosition stays 2
        // because the count falls to 3.
        if (position == adapter.getItemCount() - 1) {
            View prevView = locationList.getLayoutManager().findViewByPosition(position - 1);
            int menuY = computeMenuY(prevView);
            // When the last item goes, the menu slides to the previous item; otherwise the next
            // item moves up into the removed slot under the menu.
            locationMenu.animate().translationY(menuY);
            setFocusedView(prevView);
        } else {
            View nextView = locationList.getLayoutManager().findViewByPosition(position + 1);
            setFocusedView(nextView);
        }
        adapter.removeLocation(position);
        // The next item shifts one slot up once the removal is done. The previous item and slot 0
        // keep their positions.
        if (position != adapter.getItemCount() && selectedPosition != 0) selectedPosition--;
        saveLocations();
    }

    /**
     * Marks the item with the given id as home
     */
    private void selectLocationId(String id) {
        // The loop runs only when the home id really changes. Every item whose id matches gets the
        // home flag, all others lose it, and the whole list is rebound.
        if (CommonUtils.safeEquals(myLocationId, id)) return;
        myLocationId = id;
        final LocationListAdapter adapter = (LocationListAdapter) locationList.getAdapter();
        int n = adapter.getItemCount();
        for (int i = 0; i < n; i++) {
            LocationListAdapter.LocationItem item = adapter.getLocation(i);
            item.home = CommonUtils.safeEquals(item.id, id);
        }
        locationList.getAdapter().notifyDataSetChanged();
    }

    private void buildItems(List<LocationListAdapter.LocationItem> list) {
        LocationManager2 locationManager = HostManager.getInstance().getModel().getLocationModel();
        // Order: the store-shots debug item when verbose logging is on, then the fixed home item,
        // then the recents in the model's order with the home id dropped so it isn't listed twice.
        myLocationId = locationManager.getFixedHomeId();
        ArrayList<String> lastLocationId = new ArrayList<>(locationManager.getRecentLocations());
        list.clear();
        if (DebugLog.verbose) {
            LocationListAdapter.LocationItem item = new LocationListAdapter.LocationItem("#storeShots");
            item.cachedName = "Store shots";
            list.add(item);
        }
        if (myLocationId != null) {
            LocationListAdapter.LocationItem info = new LocationListAdapter.LocationItem(myLocationId);
            info.home = true;
            list.add(info);
        }
        for (String id : lastLocationId) {
            if (CommonUtils.safeEquals(id, myLocationId)) continue;
            list.add(new LocationListAdapter.LocationItem(id));
        }
    }

    /**
     * Update up/down/remove menu buttons hidden state:<br>
     * up and remove hide if the selected item is the first one;
     * down hides if the selected item is the first or the last one
     *
     * @param position adapter position
     */
    private void updateMenuVisibility(int position) {
        locationMenu.upButton.setHidden(position == 0);
        locationMenu.deleteBetaButton.setHidden(position == 0);
        locationMenu.downButton.setHidden(position == 0 || position == locationList.getAdapter().getItemCount() - 1);
    }

    /**
     * Count of running menu move animations started by the item animator; while it is non-zero,
     * scroll events don't reposition the menu.
     */
    private int animatingCount = 0;
    private Handler handler = new Handler();

    private void updateMenuPosition() {
        // The menu is shown only for a focused item outside slot 0; slot 0 gets no menu.
        boolean show = focusedView != null;
        if (show) {
            int position = locationList.getChildAdapterPosition(focusedView);
            show = show && position != 0;
        }
        if (show) {
            int y = computeMenuY(focusedView);
            // A hidden menu jumps to its place, a visible one slides there.
            if (locationMenu.getVisibility() != View.VISIBLE) {
                locationMenu.setY(y);
            } else {
                locationMenu.animate().translationY(y);
            }
        }
        if (!show) {
            // Fade out, then set GONE once the fade ends. The listener removes itself so that
            // later animations on the same animator don't trigger it.
            if (!menuHiding) {
                ViewPropertyAnimator animator = locationMenu.animate();
                animator.cancel();
                animator.alpha(0).setListener(new AnimatorListenerAdapter() {

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        animator.setListener(null);
                        locationMenu.setVisibility(View.GONE);
                        menuHiding = false;
                    }
                });
                menuHiding = true;
            }
            return;
        }
        // A show during a fade-out drops the pending end listener; otherwise that listener would
        // set GONE after the menu has been made visible.
        if (menuHiding) {
            locationMenu.animate().setListener(null);
            menuHiding = false;
        }
        locationMenu.setVisibility(View.VISIBLE);
        locationMenu.animate().alpha(1);

    }

    private void saveLocations() {
        LocationManager2 locationManager = HostManager.getInstance().getModel().getLocationModel();

        String fixedHomeId = myLocationId;
        // Nothing is written until a home id exists.
        if (fixedHomeId == null) return;

        locationManager.setFixedHomeId(fixedHomeId);
        locationManager.setEnabled(false);

        String currentLocationId = null;
        // The selected id is read before the model's list is rewritten, so the same location is
        // selected again afterwards; with no focused item, null is passed on.
        if (selectedPosition != -1) {
            currentLocationId = adapter.getLocation(selectedPosition).id;
        }

        List<LocationListAdapter.LocationItem> source = adapter.getLocations();
        int n = source.size();
        int i = 0;
        // skip the leading special items whose ids start with "#"
        for (i = 0; i < n; i++) {
            if (source.get(i).id.indexOf("#") != 0) break;
        }
        // The recents are replaced by the remaining ids in list order.
        locationManager.clearRecents();
        List<String> list = new ArrayList<>();
        for (; i < n; i++) {
            String id = source.get(i).id;
            list.add(id);
        }

        locationManager.addRecents(list, true);
        locationManager.selectLocation(currentLocationId);
        locationManager.flushPendingEvent();
    }

    /**
     * Add specified location
     *
     * @param id   new location ID
     * @param name given name
     */
    public void addLocation(String id, String name) {
        // With no home yet, the location becomes home in slot 0, either added there or moved from
        // its current slot. Otherwise an existing id is only selected and scrolled to, and a new
        // id is inserted before the first demo location, or at the end when there is none. The
        // given name is applied only when a new item is added.
        LocationInfo info = LocationInfoCollection.requireInfo(id);
        LocationListAdapter adapter = (LocationListAdapter) locationList.getAdapter();
        int index;
        if (myLocationId == null) {
            index = 0;
            // myLocationId is set first so that saveLocations below doesn't return early.
            selectLocationId(id);
            int i = adapter.indexOfLocation(id);
            if (i == -1) {
                if (name != null) {
                    info.setName(name);
                }
                adapter.addLocation(new LocationListAdapter.LocationItem(id), 0);
            } else {
                adapter.moveLocation(i, 0);
            }
            // Slot 0 is selected, so saveLocations records the new home as the current location
            // too.
            selectedPosition = 0;
            saveLocations();
            locationList.scrollToPosition(index);
        } else {
            index = adapter.indexOfLocation(id);
            if (index == -1) {
                int n = adapter.getItemCount();
                int i = 0;
                for (; i < n; i++) {
                    LocationListAdapter.LocationItem item = adapter.getLocation(i);
                    LocationInfo li = item.resolveLocation();
                    // Items without location info are logged and passed over, and the search goes
                    // on.
                    if (li == null) {
                        DebugLog.logStackTrace("info missing for " + item.id);
                    } else if (li.isDemo()) {
                        break;
                    }
                }
                if (name != null) {
                    info.setName(name);
                }
                adapter.addLocation(new LocationListAdapter.LocationItem(id), i);
                adapter.notifyDataSetChanged();
                index = i;
            }
            selectedPosition = index;
            saveLocations();
            locationList.scrollToPosition(index);
        }
    }

    public void onLocationsRefresh() {
        restoreSavedLocation();
    }

    public void onLocationsChanged() {
        restoreSavedLocation();
    }

    public boolean hasMenuFocus() {
        // True when the settings orb is focused, when the menu is hidden and slot 0 is selected,
        // or when the menu is visible and one of its buttons has focus; && binds tighter than ||.
        return settingsOrbView.isFocused()
                || locationMenu.getVisibility() != View.VISIBLE && selectedPosition == 0
                || locationMenu.getVisibility() == View.VISIBLE && (locationMenu.downButton.isFocused() || locationMenu.upButton.isFocused() || locationMenu.deleteBetaButton.isFocused() || locationMenu.deleteButton.isFocused());
    }

    public VerticalGridView getLocationList() {
        return locationList;
    }

    public TvRootFragment getRootFragment() {
        return (TvRootFragment) getParentFragment();
    }

    public View getFocusedView() {
        return focusedView;
    }


    public void initAdapter() {
        loaded = true;
        // The first call creates the adapter; later calls rebuild the adapter's own list in place
        // and rebind it.
        if (adapter == null) {
            List<LocationListAdapter.LocationItem> list = new ArrayList<LocationListAdapter.LocationItem>();
            buildItems(list);
            adapter = new LocationListAdapter(this, list);
            locationList.setAdapter(adapter);
        } else {
            buildItems(adapter.getLocations());
            adapter.notifyDataSetChanged();
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void onItemSelected(LocationListAdapter.LocationItem item) {
        // Special ids take over selection: "#storeShots" opens the screenshot menu and "#debug"
        // starts the system daydream settings screen. Neither commits a location or hides the
        // navigation.
        if (item.id.equals("#storeShots")) {
            final TvRootFragment tvFragment = getRootFragment();
            TvFragment navigationWindow = tvFragment.getContentFragment();
            AppController navigationController = navigationWindow.getController();
            ScreenshotController splashController = navigationController.getSplashController();
            splashController.showMenu();
            return;
        }
        if (item.id.equals("#debug")) {
            DebugLog.logDebug("debug");
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setClassName("com.android.tv.settings",
                    "com.android.tv.settings.device.display.daydream.DaydreamActivity");
            getActivity().startActivity(intent);
            return;
        }

        commitSelection();

        getRootFragment().hideNavigationIfShown();

    }

    public void onItemFocusChanged(View view, boolean hasFocus) {
        if (!hasFocus) return;
        // Only focus moves that change the focused view count.
        if (focusedView != view) {
            setFocusedView(view);
            updateMenuPosition();
        }
    }

    public void enableList(boolean value) {
        // Any call restores child animation, pruning, focus search and scrolling, undoing
        // disableListScroll and disableListFocus; only true records the selection.
        locationList.setAnimateChildLayout(true);
        locationList.setPruneChild(true);
        locationList.setFocusSearchDisabled(false);
        locationList.setScrollEnabled(true);
        if (value) {
            HostManager.getInstance().requestLoadWithCallback(new Task2() {

                @Override
                public void run() {
                    // The selected id is read once the host has loaded, resolved, and kept for
                    // restoreSavedLocation.
                    LocationManager2 locationManager = HostManager.getInstance().getModel().getLocationModel();
                    String selectedId = locationManager.getSelectedId();
                    String id = locationManager.resolveId(selectedId);
                    savedLocationId = id;
                }
            });
        }
    }

    public void disableListScroll(boolean value) {
        // value is not read; each call stops child layout animation and scrolling.
        locationList.setAnimateChildLayout(false);
        locationList.setScrollEnabled(false);
    }

    public void disableListFocus() {
        locationList.setPruneChild(false);
        locationList.setFocusSearchDisabled(true);
    }

    public void commitSelection() {
        final LocationListAdapter adapter = (LocationListAdapter) locationList.getAdapter();
        // Acts on selectedPosition, the last focused item, and ignores header items. The landscape
        // loader gets the item's id and home flag before the model selection changes.
        LocationListAdapter.LocationItem item = adapter.getLocation(selectedPosition);
        if (item.isHeader()) return;
        final TvRootFragment tvFragment = getRootFragment();
        final TvFragment windowFragment = tvFragment.getContentFragment();
        final BackStackController landscape = windowFragment.getLandscapeLoader();
        landscape.selectLocation(item.id, item.home);
        setCurrentLocation(item.id);

    }

    void setListBackground(View v, int color) {
        locationList.setBackgroundColor(color);
    }

    public void setChildrenVisible(boolean v) {
        // Repeated calls with the same value are skipped.
        if (childrenVisible == v) return;
        childrenVisible = v;
        locationList.setChildrenVisibility(v ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        NavigationView v = (NavigationView) inflater.inflate(R.layout.navigation_fragment, container, false);
        // The inflated view keeps a back reference to this fragment.
        v.navigationFragment = this;

        searchOrbView = (SearchOrbView) v.findViewById(R.id.search_orb_view);
        searchOrbView.setOrbColors(new SearchOrbView.Colors(0xFF2B6794));
        searchOrbView.setOnFocusChangeListener(onSearchFocusChange);
        searchOrbView.setOnOrbClickedListener(view -> onSearchOrbClicked(view));


        settingsOrbView = (SearchOrbView) v.findViewById(R.id.settings_button);
        Drawable gearDrawable = v.getResources().getDrawable(R.drawable.ic_settings_white_24dp);
        settingsOrbView.setOrbIcon(gearDrawable);
        settingsOrbView.setOrbColors(new SearchOrbView.Colors(0xFF2B6794));

        settingsOrbView.setOnFocusChangeListener(onSettingsFocusChange);
        settingsOrbView.setOnOrbClickedListener(view -> onSettingsOrbClicked(view));

        frameLayout = (NavigationContentLayout) v.findViewById(R.id.navigation_frame_layout);
        frameLayout.setOnFocusSearchListener(focusSearchListener);


        locationList = (VerticalGridView) v.findViewById(R.id.location_list);

        // Scrolling moves the focused item, so the menu follows it, except while the item animator
        // is moving the menu.
        scrollListener = new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (animatingCount != 0) return;
                updateMenuPosition();
            }
        };


        locationList.addOnScrollListener(scrollListener);

        DefaultItemAnimator itemAnimator = new DefaultItemAnimator() {

            @Override
            public void onMoveFinished(RecyclerView.ViewHolder item) {
            }

            @Override
            public boolean animateMove(RecyclerView.ViewHolder oldHolder, int fromX, int fromY, int toX, int toY) {
                LocationListAdapter.LocationViewHolder holder = (LocationListAdapter.LocationViewHolder) oldHolder;
                // Only the focused item's move drags the menu. The target Y is the list
                // container's Y plus the list's Y plus toY, centred on the item. Example: 0 + 100
                // + 200 + 80/2 - 40/2 = 320. animatingCount stays raised until that menu animation
                // ends.
                if (holder.itemView == focusedView) {
                    // move the menu along with the focused item
                    int y = (int) (((View) locationList.getParent()).getY() + locationList.getY() + toY + holder.itemView.getHeight() / 2 - locationMenu.getHeight() / 2);
                    animatingCount++;
                    ViewPropertyAnimator animator = locationMenu.animate();
                    animator.translationY(y);
                    animator.setListener(new AnimatorListenerAdapter() {

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            animator.setListener(null);
                            animatingCount--;
                        }
                    });
                }
                return super.animateMove(oldHolder, fromX, fromY, toX, toY);
            }
        };
        locationList.setItemAnimator(itemAnimator);

        locationMenu = (LocationMenuView) v.findViewById(R.id.navigation_location_menu);
        locationMenu.deleteBetaButton.setOnClickListener(onMenuRemoveClick);
        locationMenu.upButton.setOnClickListener(onMenuMoveUpClick);
        locationMenu.downButton.setOnClickListener(onMenuMoveDownClick);
        locationMenu.deleteButton.setOnClickListener(onMenuNoopClick);

        setListBackground(v, 0xFF17568B);

        return v;
    }

    @Override
    public void onDestroy() {
        // locationList is null when onCreateView never ran, and then there is no listener to
        // remove.
        if (locationList != null) {
            locationList.removeOnScrollListener(scrollListener);
        }
        super.onDestroy();
    }

}
