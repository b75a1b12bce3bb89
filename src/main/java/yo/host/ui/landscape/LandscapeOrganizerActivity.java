/*
 * Hosts LandscapeOrganizerFragment and turns the view model's result into the activity result.
 * When the fragment attaches, or is found already in place, the activity subscribes to
 * LandscapeOrganizerViewModel's result data. The first posted LandscapeIntentExtras is written
 * into an Intent, and the activity then finishes.
 */
package yo.host.ui.landscape;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import app.host.BaseActivity;

import yo.app.R;
import yo.host.HostManager;
import yo.host.ui.landscape.organizer.LandscapeOrganizerViewModel;
import yo.host.ui.landscape.state.model.detail.LandscapeIntentExtras;

public class LandscapeOrganizerActivity extends BaseActivity<LandscapeOrganizerFragment> {
  private LandscapeOrganizerViewModel viewModel;

  public LandscapeOrganizerActivity() {
    // Hands the host's load callback and the fragment placeholder id to the base activity.
    super(HostManager.getInstance().loadCallback, R.id.fragment_placeholder);
  }

  private void attachFragment(Fragment fragment) {
    bindViewModel(fragment);
  }

  private void onResultChanged(LandscapeIntentExtras result) {
    deliverResult(result);
  }

  private void bindViewModel(Fragment fragment) {
    LandscapeOrganizerViewModel viewModel = ViewModelProviders.of(fragment).get(LandscapeOrganizerViewModel.class);
    this.viewModel = viewModel;
    // The observer is bound to the fragment's lifecycle, so results are only delivered while the
    // fragment is active.
    viewModel.getResultData().observe(fragment, landscapeInfo -> onResultChanged(landscapeInfo));
  }

  private void deliverResult(LandscapeIntentExtras result) {
    Intent intent = new Intent();
    result.writeToIntent(intent);
    // The extras' tabIndex is used as the activity result code, not RESULT_OK, so callers must
    // read the selected tab from it.
    setResultAndFinish(result.tabIndex, intent);
  }

  @Override
  protected void doCreate(Bundle savedInstanceState) {
    setContentView(R.layout.landscape_organizer_activity);

    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder);
    // When the placeholder already holds a fragment, for example after re-creation, the view model
    // is bound directly here.
    if (fragment != null) bindViewModel(fragment);
  }

  @Override
  protected LandscapeOrganizerFragment doCreateFragment(Bundle savedInstanceState) {
      LandscapeOrganizerFragment result = new LandscapeOrganizerFragment();
      // The organizer receives the activity's launch extras unchanged;
      // LandscapeOrganizerParams.fromArgs reads them.
      result.setArguments(getIntent().getExtras());
      // Binding waits until the new fragment attaches, because the view model is scoped to the
      // fragment.
      result.onAttached.addListener(fragment -> attachFragment(fragment));
      return result;
  }

  protected void setResultAndFinish(int selectedTabIndex, Intent intent) {
    setResult(selectedTabIndex, intent);
    finish();
  }
}
