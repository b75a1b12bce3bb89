/*
 * Drives the floating speed-dial button of the landscape organizer from a
 * LandscapeOrganizerViewModel shared with the parent fragment. DisplayOptions updates set the
 * dial's visibility and rebuild its action items. SelectionState updates start or tear down a
 * highlight showcase and pulse animations around it. Taps on the main button and on actions go
 * back to the view model, and open or close changes are reported through setDialOpen. The dial and
 * overlay sit in the activity layout and are looked up there in doCreateView before the observers
 * are registered.
 */
package yo.host.ui.landscape;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProviders;

import com.leinardi.android.speeddial.SpeedDialOverlayLayout;
import com.leinardi.android.speeddial.SpeedDialView;
import com.leinardi.android.speeddial.SpeedDialActionItem;

import java.util.ArrayList;
import java.util.List;

import app.core.DebugLog;
import app.host.BaseFragment;
import yo.app.animation.ViewAnimator;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.mp.locale.LocaleStrings;
import yo.app.R;
import yo.host.ui.landscape.organizer.LandscapeOrganizerViewModel;
import yo.host.ui.landscape.state.model.detail.DisplayOptions;
import yo.host.ui.landscape.state.model.detail.SelectionState;

public class SpeedDialFragment extends BaseFragment {
  /**
   * Intro pulse on the dial itself; non-null while it runs. hideSequence relies on it holding at
   * least one item.
   */
  private ShowcaseSequence showcaseSequence;
  /**
   * Pulse on two of the dial's child views; while non-null, selection updates and canShowDial
   * leave the dial alone.
   */
  private ShowcaseSequence childrenSequence;
  private SpeedDialView speedDial;
  private uk.co.deanwild.materialshowcaseview.MaterialShowcaseView showcase;
  private LandscapeOrganizerViewModel viewModel;

  public SpeedDialFragment() {
    setLogTag("SpeedDialFragment");
  }

  private void openSpeedDial() {
    speedDial.open(true);
  }

  private void applyUiState(DisplayOptions displayOptions) {
    if (displayOptions != null) {
      // A null DisplayOptions changes nothing here and, further down, just closes the dial.
      this.speedDial.setVisibility(displayOptions.visible ? View.VISIBLE : View.GONE);
    }

    if (displayOptions != null && displayOptions.animated) {
      // Action items are rebuilt only for animated options; non-animated options skip to closing
      // the dial.
      speedDial.clearActionItems();

      if (displayOptions.scrollable) {
        int browseColor = ContextCompat.getColor(getActivity(), R.color.fab_color);
        // Item ids 2, 0 and 1 are the ones onActionSelected dispatches on; their order here is the
        // order they are added.
        speedDial.addActionItem(new SpeedDialActionItem.Builder(2, R.drawable.ic_folder_white)
          .setLabel(LocaleStrings.translate("Browse"))
          .setFabBackgroundColor(browseColor)
          .create());
      }

      if (displayOptions.expanded) {
        speedDial.addActionItem(new SpeedDialActionItem.Builder(0, R.drawable.ic_photo_library)
          .setLabel(LocaleStrings.translate("Photos"))
          .setFabBackgroundColor(ContextCompat.getColor(getActivity(), R.color.fab_color))
          .create());
      }

      if (displayOptions.wrapped) {
        speedDial.addActionItem(new SpeedDialActionItem.Builder(1, R.drawable.ic_photo_camera)
          .setLabel(LocaleStrings.translate("Camera"))
          .setFabBackgroundColor(ContextCompat.getColor(getActivity(), R.color.fab_color))
          .create());
      }

      SelectionState ss = (SelectionState) this.viewModel.getSelectionState().getValue();
      // With an enabled, pinned selection the dial opens only after the running intro sequence has
      // been hidden; with no intro sequence it stays as it is.
      if (ss != null && ss.enabled && ss.pinned) {
        if (this.showcaseSequence != null) {
          this.hideSequence(() -> this.openSpeedDial());
        }
        return;
      }

      this.speedDial.open(true);
      return;
    }

    speedDial.close();
  }

  private void handleSelectionState(SelectionState selection) {
    // With no child sequence running, only an enabled and selected state starts the showcase and
    // intro pulse. An enabled but unselected state does nothing.
    if (this.childrenSequence == null && selection != null && selection.enabled) {
      if (selection.selected) {
        showShowcase(null);
        startIntroSequence();
      }
      return;
    }

    // A disabled or missing selection tears down everything started for it: the child pulse, the
    // showcase and the intro pulse.
    if (selection == null || !selection.enabled) {
      if (this.childrenSequence != null) {
        this.childrenSequence.stop();
        this.childrenSequence = null;
      }
      uk.co.deanwild.materialshowcaseview.MaterialShowcaseView showcase = this.showcase;
      if (showcase != null) {
        showcase.hide();
        this.showcase = null;
      }
      hideSequenceNow();
    }
  }

  /**
   * Allows the child pulse only when none is running and the current selection is pinned.
   */
  private boolean canShowDial() {
    if (this.childrenSequence != null) {
      return false;
    }
    SelectionState selection = (SelectionState) viewModel.getSelectionState().getValue();
    if (selection == null) return false;
    return selection.pinned;
  }

  private void showShowcase(Runnable onShown) {
    int overleyColor = ContextCompat.getColor(getActivity(), R.color.radar_grey_transparent);

    (showcase = new uk.co.deanwild.materialshowcaseview.MaterialShowcaseView.Builder(getActivity())
      .setTarget(speedDial)
      .setMaskColour(overleyColor)
      .setTargetTouchable(true)
      .setDismissOnTouch(true)
      .setListener(new uk.co.deanwild.materialshowcaseview.IShowcaseListener() {
        @Override
        public void onShowcaseDisplayed(uk.co.deanwild.materialshowcaseview.MaterialShowcaseView showcaseView) {
          DebugLog.logTagged("SpeedDialFragment", "onShowcaseDisplayed");
          if (onShown != null) {
            onShown.run();
          }
        }

        @Override
        public void onShowcaseDismissed(uk.co.deanwild.materialshowcaseview.MaterialShowcaseView showcaseView) {
          DebugLog.logTagged("SpeedDialFragment", "onShowcaseDismissed");
          // Clearing the field lets handleSelectionState know no showcase is left to hide.
          showcase = null;
        }
      })
      .build()).show(getActivity());
  }

  private void startIntroSequence() {
    if (showcaseSequence != null) {
      return;
    }

    showcaseSequence = new ShowcaseSequence();
    showcaseSequence.items.add(new ViewAnimator(speedDial));
    showcaseSequence.start();
  }

  private void startChildSequence() {
    int n = speedDial.getChildCount();
    childrenSequence = new ShowcaseSequence();
    // Targets the children three and four positions from the end of the dial's child list.
    childrenSequence.items.add(new ViewAnimator(speedDial.getChildAt(n - 3)));
    childrenSequence.items.add(new ViewAnimator(speedDial.getChildAt(n - 4)));
    childrenSequence.start();
  }

  private void hideSequenceNow() {
    hideSequence(null);
  }

  /**
   * With no intro sequence onFinish runs at once. Otherwise it waits for the first item's hidden
   * signal, and stop is called after the listener is added so the signal is not missed.
   */
  private void hideSequence(Runnable onFinish) {
    ShowcaseSequence sequence = showcaseSequence;
    if (sequence == null) {
      if (onFinish != null) onFinish.run();
      return;
    }
    sequence.items.get(0).hiddenSignal.addListener((EventListener<Event>) event -> {
      if (onFinish != null) {
        onFinish.run();
      }
    });
    sequence.stop();
    showcaseSequence = null;
  }


  private boolean onActionSelected(SpeedDialActionItem actionItem) {
    // Ids other than 0, 1 and 2 are ignored.
    switch (actionItem.getId()) {
      case 0:
        viewModel.onBrowseForPhotoClick();
        break;
      case 1:
        viewModel.onOpenCameraClick();
        break;
      case 2:
        viewModel.onBrowseClick();
        break;
    }
    return false;
  }

  private void onMainFabClick(View view) {
    viewModel.onToggleDisplayOptions();
  }

  private void onUiStateChanged(DisplayOptions displayOptions) {
    applyUiState(displayOptions);
  }

  private void onSelectionChanged(SelectionState selection) {
    handleSelectionState(selection);
  }

  @Override
  public View doCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    SpeedDialOverlayLayout overlay = getActivity().findViewById(R.id.speedDialOverlay);

    // The view model comes from the parent fragment, so this fragment and the organizer share one
    // instance.
    viewModel = ViewModelProviders.of(getParentFragment()).get(LandscapeOrganizerViewModel.class);

    speedDial = getActivity().findViewById(R.id.speedDial);
    speedDial.setMainFabOpenedBackgroundColor(ContextCompat.getColor(getActivity(), R.color.fab_color));
    speedDial.setMainFabClosedBackgroundColor(ContextCompat.getColor(getActivity(), R.color.fab_color));
    speedDial.setOverlayLayout(overlay);


    speedDial.setOnActionSelectedListener(actionItem -> onActionSelected(actionItem));

    speedDial.getMainFab().setOnClickListener(view -> onMainFabClick(view));

    speedDial.setOnChangeListener(new SpeedDialView.OnChangeListener() {
      @Override
      public boolean onMainActionSelected() {
        return false;
      }

      @Override
      public void onToggleChanged(boolean opened) {
        if (canShowDial()) {
          // Posted so the child pulse starts after the dial has laid out its action views.
          speedDial.post(() -> startChildSequence());
        }
        viewModel.setDialOpen(opened);
      }
    });

    viewModel.getDisplayOptions().observe(this, displayOptions -> onUiStateChanged(displayOptions));
    viewModel.getSelectionState().observe(this, selection -> onSelectionChanged(selection));
    // Called after both observers are registered so the current options reach applyUiState.
    viewModel.refreshDisplayOptions();

    return inflater.inflate(R.layout.speed_dial_fragment, container, false);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Refreshes again on each resume so the dial matches options that changed while the fragment
    // was paused.
    viewModel.refreshDisplayOptions();
  }

  /**
   * Runs a group of ViewAnimator pulses together: start pulses every item and stop stops them all.
   */
  private static class ShowcaseSequence {
    public List<ViewAnimator> items = new ArrayList<>();

    public void start() {
      for (ViewAnimator v : items) {
        v.startPulse();
      }
    }

    public void stop() {
      for (ViewAnimator v : items) {
        v.stop();
      }
    }
  }
}
