/*
 * Hosts a LocationListFragment in the navigation dock and a TvFragment in the content dock, inside
 * a TvRootFragmentLayout whose focus hooks open and close the navigation panel. Focus entering the
 * navigation dock shows the panel, and focus landing in the content dock while it is shown hides
 * it. toggleNavigation runs a leanback scene transition on API 21 and above that switches the
 * panel's start margin, and while that transition is pending, focus searches keep the current
 * view. Search and settings open as activities for result with request codes 0 and 1. A search
 * result adds and selects the returned location.
 */
package yo.tv;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.transition.TransitionHelper;
import androidx.leanback.transition.TransitionListener;

import app.core.DebugLog;

import app.core.lib.model.server.ServerConfig;

import rs.lib.mp.Analytics2;
import rs.lib.mp.Crashlytics;
import rs.lib.mp.locale.LocaleStrings;

import yo.activity.YoFragment;
import yo.app.AppController;
import yo.app.R;
import yo.host.HostManager;
import yo.lib.mp.model.location.LocationManager2;
import yo.tv.settings.TvSettingsActivity;

public class TvRootFragment extends YoFragment {
    private LocationListFragment navigationFragment;
    private TvFragment contentFragment;
    private boolean navigationVisible = false;
    private TvRootFragmentLayout layout;
    private int navigationWidth;
    private boolean firstStart = true;
    /**
     * Non-null only between loading a transition in runNavigationTransition and its
     * onTransitionEnd; isTransitionRunning reads this.
     */
    private Object pendingTransition;
    /**
     * Scenes built in onCreateView; running one calls showNavigation or hideNavigation inside the
     * transition, so the margin change is animated.
     */
    private Object showTransition;
    private Object hideTransition;
    private final TvRootFragmentLayout.FocusSearchListener focusSearchListener = new TvRootFragmentLayout.FocusSearchListener() {
        /*
          Return the view to focus depending on parameters and current states
         */
        @Override
        public View onFocusSearch(View focused, int direction) {
            // While a transition is pending, returning the focused view keeps focus where it is.
            if (isTransitionRunning()) {
                return focused;
            }
            // Moving right from the menu jumps straight to the content view; null falls back to
            // the layout's default search.
            if (direction == View.FOCUS_RIGHT && navigationFragment.hasMenuFocus()) {
                return contentFragment.getView();
            }
            return null;
        }
    };
    private final TvRootFragmentLayout.ChildFocusListener childFocusListener = new TvRootFragmentLayout.ChildFocusListener() {
        /*
          Request focus to child fragment: content fragment or navigation fragment
         */
        @Override
        public boolean onRequestFocus(int direction, Rect previouslyFocusedRect) {
            // Skips focus handling while the child fragment manager reports the state that isStateSaved()
            // checks, so focus changes then do not toggle the panel.
            if (getChildFragmentManager().isStateSaved()) {
                return true;
            }
            // A visible panel is offered focus first; if it is hidden or refuses, the content view
            // is tried.
            if (navigationVisible && navigationFragment.getView() != null) {
                if (navigationFragment.getView().requestFocus(direction, previouslyFocusedRect)) {
                    return true;
                }
            }
            return contentFragment.getView() != null && contentFragment.getView().requestFocus(direction, previouslyFocusedRect);
        }

        /*
          Manage child (dock) focus change events
         */
        @Override
        public void onChildFocus(View child, View focused) {
            if (getChildFragmentManager().isStateSaved()) {
                return;
            }
            if (isTransitionRunning()) {
                return;
            }
            int id = child.getId();
            // Focus reached the content while the panel was open: focus moves to the content view,
            // the list is told its locations changed, and the panel closes.
            if (id == R.id.tv_content_dock && navigationVisible) {
                contentFragment.getView().requestFocus();
                navigationFragment.onLocationsChanged();
                toggleNavigation(false);
            } else if (id == R.id.tv_navigation_dock && !navigationVisible) {
                toggleNavigation(true);
            }
        }
    };

    /**
     * Starts navigation panel hide or show animation.
     *
     * @param show true to show navigation panel, false to hide.
     */
    private void runNavigationTransition(boolean show) {
        // Cleared first so that below API 21, or when loading fails, toggleNavigation sees null
        // and applies the new state directly.
        pendingTransition = null;
        if (Build.VERSION.SDK_INT < 21) return;

        Object transition;
        try {
            transition = pendingTransition = TransitionHelper.loadTransition(getActivity(), show ? R.transition.tv_navigation_in : R.transition.tv_navigation_out);
        } catch (Exception e) {
            // When loading fails, a hide still takes effect at once; toggleNavigation then applies
            // the margin and visibility itself.
            if (!show) {
                navigationFragment.getView().setVisibility(View.GONE);
                contentFragment.getView().requestFocus();
            }
            Crashlytics.recordException(e);
            return;
        }
        TransitionHelper.addTransitionListener(transition, new TransitionListener() {
            @Override
            public void onTransitionEnd(Object transition) {
                // Clearing this lets focus search and child focus handling work again.
                pendingTransition = null;
                // The list is enabled after a show and disabled after a hide, once the animation
                // has finished.
                navigationFragment.enableList(show);
                if (!show) {
                    navigationFragment.getView().setVisibility(View.GONE);
                    contentFragment.getView().requestFocus();
                }
            }

            @Override
            public void onTransitionStart(Object transition) {
            }
        });
    }

    private boolean isTransitionRunning() {
        return pendingTransition != null;
    }

    private void showNavigation() {
        setNavigationShown(true);
    }

    private void hideNavigation() {
        setNavigationShown(false);
    }

    private void selectLocation(String locationId, String title) {
        // The adapter is created on demand, so a location can be added before the list has loaded.
        if (!navigationFragment.isLoaded()) {
            navigationFragment.initAdapter();
        }
        navigationFragment.addLocation(locationId, title);
        navigationFragment.commitSelection();
        hideNavigationIfShown();
    }

    private void onNavigationResult(int resultCode, Intent data) {
        applySettingsResult(resultCode);
    }

    private void applySettingsResult(int resultCode) {
        // Only result code 1 is handled, by setting launch mode 0; other codes are ignored.
        switch (resultCode) {
            case 1:
                contentFragment.getController().setLaunchMode(0);
                break;
        }
    }

    private void updateNavigationMargin(boolean visible) {
        View navigationView = this.navigationFragment.getView();
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) navigationView.getLayoutParams();
        // Example: a navigationWidth of 300 gives a start margin of -299 when hidden, leaving one
        // pixel of the panel on screen.
        lp.setMarginStart(visible ? 0 : -this.navigationWidth + 1);
        navigationView.setLayoutParams(lp);
    }

    private void setNavigationShown(boolean visible) {
        navigationFragment.setChildrenVisible(visible);
        updateNavigationMargin(visible);
    }

    private void toggleNavigation(boolean navigationShouldShow) {
        // Skipped when the parent fragment manager has already saved state; navigationVisible then
        // keeps its old value.
        if (getFragmentManager().isStateSaved()) return;
        navigationVisible = navigationShouldShow;
        if (navigationVisible) {
            // The panel is made visible before the transition so that it can be animated in.
            navigationFragment.getView().setVisibility(View.VISIBLE);
        }
        // The list is locked during the change; enableList unlocks it either in the direct branch
        // below or in onTransitionEnd.
        navigationFragment.disableListScroll(navigationVisible);
        navigationFragment.disableListFocus();
        runNavigationTransition(navigationVisible);
        // Read after runNavigationTransition, which decides whether a transition will run.
        Object pendingTransition = this.pendingTransition;
        if (pendingTransition == null) {
            setNavigationShown(navigationShouldShow);
            navigationFragment.getView().setVisibility(navigationShouldShow ? View.VISIBLE : View.GONE);
            if (!navigationShouldShow) {
                contentFragment.getView().requestFocus();
            }
            navigationFragment.enableList(navigationShouldShow);
        } else {
            // runTransition enters the scene under the loaded transition, and the listener added
            // in runNavigationTransition does the rest when it ends.
            TransitionHelper.runTransition(navigationShouldShow ? showTransition: hideTransition, pendingTransition);
        }
    }

    public TvFragment getContentFragment() {
        return contentFragment;
    }

    public void scrollToCurrentLocation() {
        if (!navigationFragment.isLoaded()) {
            navigationFragment.initAdapter();
        }
        navigationFragment.getView().setVisibility(View.VISIBLE);
        LocationManager2 locationManager = HostManager.getInstance().getModel().getLocationModel();
        // The selected id goes through resolveId before lookup, so it matches the ids stored in
        // the list.
        String id = locationManager.resolveId(locationManager.getSelectedId());
        int i = ((LocationListAdapter) navigationFragment.getLocationList().getAdapter()).indexOfLocation(id);
        // A location missing from the list is logged rather than thrown; focus still moves into
        // the list.
        if (i != -1) {
            navigationFragment.getLocationList().scrollToPosition(i);
        } else {
            DebugLog.logSevere("location not found, id=" + id);
        }

        navigationFragment.getLocationList().requestFocus(View.FOCUS_LEFT);
    }

    public void openSearch() {
        // The content screen is paused before another activity covers it; onActivityResult
        // refreshes it.
        contentFragment.pauseScreen();
        Intent intent = new Intent(getActivity(), TvSearchActivity.class);
        intent.putExtra("extraLocationServerUrl", ServerConfig.locationServerUrl);
        intent.putExtra("extraLanguage", LocaleStrings.getLanguageCode(LocaleStrings.getLanguage()));
        startActivityForResult(intent, 0);
    }

    public void openSettings() {
        contentFragment.pauseScreen();
        Intent i = new Intent(getActivity(), TvSettingsActivity.class);
        startActivityForResult(i, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // With request code 0, a null data Intent (e.g. search cancelled) returns after the
        // refresh. Otherwise the location is selected and control falls through to
        // super.onActivityResult.
        if (requestCode == 0) {
            contentFragment.refreshScreen();
            if (data == null) return;

            String locationId = data.getStringExtra("extraLocationId");

            String name = data.getStringExtra("extraName");
            selectLocation(locationId, name);
        }
        if (requestCode == 1) {
            contentFragment.refreshScreen();
            onNavigationResult(resultCode, data);
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Width read once here; updateNavigationMargin uses it to slide the panel off screen.
        this.navigationWidth = getActivity().getResources().getDimensionPixelSize(R.dimen.navigation_width);
        Analytics2.logEvent("tv_launch", null);

        Activity activity = getActivity();
        // Volume keys adjust the music stream while this activity is in front.
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // An empty content dock means a fresh start. Otherwise the child fragment manager has
        // restored both fragments, and they are looked up so that they are not added twice.
        if (getChildFragmentManager().findFragmentById(R.id.tv_content_dock) == null) {
            navigationFragment = new LocationListFragment();
            contentFragment = new TvFragment();
            getChildFragmentManager().beginTransaction().replace(R.id.tv_navigation_dock, navigationFragment)
                    .replace(R.id.tv_content_dock, contentFragment)
                    .commit();

        } else {
            navigationFragment = (LocationListFragment) getChildFragmentManager().findFragmentById(R.id.tv_navigation_dock);
            contentFragment = (TvFragment) getChildFragmentManager().findFragmentById(R.id.tv_content_dock);
        }

        layout = (TvRootFragmentLayout) inflater.inflate(R.layout.tv_root_fragment, container, false);

        layout.setOnChildFocusListener(childFocusListener);

        layout.setOnFocusSearchListener(focusSearchListener);
        showTransition = TransitionHelper.createScene(layout, () -> showNavigation());
        hideTransition = TransitionHelper.createScene(layout, () -> hideNavigation());
        return layout;
    }


    @Override
    public void onStart() {
        super.onStart();
        // Only the first start applies the initial hidden state and gives focus to the content
        // view; later starts keep the current panel and focus.
        if (firstStart) {
            firstStart = false;
            setNavigationShown(navigationVisible);
            contentFragment.getView().requestFocus();
        }
    }


    @Override
    public boolean handleBack() {
        // In verbose debug mode, back posts HostCloseAction to the content's thread controller,
        // which finishes the activity.
        if (DebugLog.verbose) {
            AppController controller = contentFragment.getController();
            controller.getThreadController().post(new HostCloseAction(controller));
            return true;
        }
        if (navigationVisible) {
            // The list is refreshed before the panel closes; back is consumed.
            navigationFragment.onLocationsRefresh();
            hideNavigationIfShown();
            return true;
        }

        // Otherwise the result is the content fragment's hasActiveLandscape(), and false when
        // contentFragment is null.
        return contentFragment != null && contentFragment.hasActiveLandscape();
    }


    @Override
    public void handleIntent(Intent intent) {

        contentFragment.onViewIntent(intent);
    }


    /**
     * No-op when hidden, so callers need not check the state first.
     */
    public void hideNavigationIfShown() {
        if (!navigationVisible) return;
        toggleNavigation(false);
    }


    @Override
    public void setSelectedState(boolean value) {
        // ignored

    }


    @Override
    public void onReset() {
    }
}
