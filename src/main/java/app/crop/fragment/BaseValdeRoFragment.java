/*
 * Base fragment for the photo and landscape editing steps hosted by ValdeRoActivity. It shows
 * progress either in the activity's progress view or in a fallback dialog, and it shows fading
 * hints that can hide themselves after a delay. It loads photo data through the host MaskEditor
 * and runs single-permission runtime requests. It also drives the save flow: saveOrCheckPermission
 * starts either the storage wizard or a permission check, then an optional storage migration, then
 * an overwrite check, then the save itself, and onResult handles the outcome. onAttach must run
 * before onViewCreated so progressView is set, and onCreate builds the handler and migration
 * controller that the later steps use.
 */
package app.crop.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.MutableLiveData;

import androidx.documentfile.provider.DocumentFile;

import java.util.Map;

import app.core.DebugLog;

import yo.app.R;
import yo.app.ActivityResultController;
import yo.host.HostManager;
import yo.host.StoragePermissionWizard;
import yo.host.storage.StorageMigrationTask;
import yo.host.ui.landscape.LandscapeStorage;
import yo.host.ui.landscape.actionmode2.LandscapeMigrationController;
import yo.host.ui.landscape.organizer.SingleEventLiveData;
import yo.host.ui.landscape.state.model.VisibilityState;
import yo.host.options.GeneralOptions;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.valdero.activity.ValdeRoActivity;
import yo.valdero.core.PhotoData;
import yo.valdero.core.PhotoLandscapeHelper;
import yo.valdero.ui.ValdeRoLog;
import yo.valdero.ui.SystemUiHelper;
import yo.valdero.ui.view.ProgressView;
import yo.valdero.ui.view.TransientNotification;
import app.valdero.mask.MaskEditor;
import rs.lib.mp.Crashlytics;
import rs.lib.mp.Flags;
import rs.lib.mp.locale.LocaleStrings;
import rs.lib.util.CommonUtils;

/**
 * Base for sky eraser steps; the host activity must implement SceneListener (checked on attach)
 * and is cast to ValdeRoActivity and MaskEditor, so any other host fails with a
 * ClassCastException.
 */
public abstract class BaseValdeRoFragment extends Fragment implements FragmentManager.OnBackStackChangedListener, PhotoLandscapeHelper.ResultListener {
	private static final String TAG = BaseValdeRoFragment.class.getCanonicalName();
	/**
	 * Supplied by the subclass and passed as the tag to every ValdeRoLog call here.
	 */
	protected final String logTag;
	/**
	 * Created in onCreate and cancelled and nulled in onDestroy, so the migration path only works
	 * between those two callbacks.
	 */
	private LandscapeMigrationController viewModel;
	/**
	 * Holds at most one pending runtime request; a new request replaces it, and it is cleared once
	 * a matching result has been delivered.
	 */
	private PermissionRequest permissionRequest;
	private SceneListener listener;
	private Handler handler;
	private boolean saveOnExit;
	private boolean finishOnExit;
	/**
	 * Taken from the host in onAttach; while it is null, showProgress falls back to a
	 * ProgressDialog.
	 */
	private ProgressView progressView;
	private ProgressDialog progressDialog;
	/**
	 * True only when the fragment is recreated from saved state, because onSaveInstanceState
	 * always writes extra_restored as true.
	 */
	private boolean restored;
	private View hintView;
	/**
	 * Timestamp of the latest hint; HintHideTask compares against it, and hideHint resets it to 0
	 * so that pending tasks do nothing.
	 */
	private long hintShownTime;
	private boolean landscapeUpdated;
	/**
	 * Single-event LiveData into which the migration controller pushes progress visibility; it is
	 * observed in onCreate.
	 */
	private MutableLiveData<VisibilityState> landscapeData;
	private ActivityResultController activityResultHandler;
	/**
	 * Shares activityResultHandler with this fragment, so the results forwarded in
	 * onActivityResult reach the wizard.
	 */
	private final StoragePermissionWizard photoDataLoader;

	public BaseValdeRoFragment(String logTag) {
		this.logTag = logTag;
		this.activityResultHandler = new ActivityResultController(11);
		this.photoDataLoader = new StoragePermissionWizard(this, this.activityResultHandler);
	}

	/**
	 * When the migration has moved this photo's landscape (looked up by landscape id), the
	 * PhotoData is pointed at the migrated document URI so the following save writes there. With
	 * no entry for the id, the URI is left as it is.
	 */
	private void syncPhotoUriAfterMigration() {
		PhotoData photoData = getPhotoData();
		Map<String, StorageMigrationTask.MigratedFile> migratedFiles = this.viewModel.getMigratedFiles();
		String landscapeId = photoData.landscapeInfo.getId();
		if (migratedFiles.containsKey(landscapeId)) {
			StorageMigrationTask.MigratedFile migratedFile = migratedFiles.get(landscapeId);
			Uri newUri = migratedFile.target.getUri();
			ValdeRoLog.info(this.logTag, "updatePhotoDataUriAfterMigration: setting document path to %s", newUri.toString());
			photoData.setUri(newUri);
		}
	}

	private void onRetryClicked(boolean forwardRequested, DialogInterface dialog, int whichButton) {
		checkStoragePermission(forwardRequested);
	}

	/**
	 * Bridges the migration controller's progress state onto the shared progress UI.
	 */
	private void onProgressStateChanged(VisibilityState state) {
		if (state.visible) {
			showProgress();
		} else {
			hideProgress();
		}
	}

	/**
	 * The URI must be resynced before saving, or the save would target the pre-migration location.
	 */
	private void onMigrationDone(boolean forwardRequested, Object ignored) {
		syncPhotoUriAfterMigration();
		saveLandscape(forwardRequested);
	}

	private void onViewReady() {
		deliverPhotoData();
	}

	private void onPhotoRequestFinished(PhotoData photoData) {
		ValdeRoLog.info(this.logTag, "onRequestFinished");
		onPhotoDataLoaded(photoData);
	}

	/**
	 * Only Result.OK counts as granted; any other result ends the save flow silently inside
	 * handleLandscapeSave.
	 */
	private void onSaveResult(boolean forwardRequested, StoragePermissionWizard.Result result) {
		boolean granted = StoragePermissionWizard.Result.OK == result;
		handleLandscapeSave(granted, forwardRequested);
	}

	private void onSaveCompleted(boolean success) {
		onResult(success);
	}

	/**
	 * The user accepted the overwrite, so the save runs directly without checking for an existing
	 * landscape again.
	 */
	private void onOverwriteConfirmed(DialogInterface dialog, int whichButton) {
		showProgress();
		getDataHolder().saveLandscape(success -> onSaveCompleted(success));
	}

	private void onNewLandscapeSaved(boolean success) {
		onResult(success);
	}

	private void onStoragePermissionChecked(boolean forwardRequested, boolean granted) {
		if (!granted) {
			showStoragePermissionRationale(forwardRequested);
		} else {
			saveLandscape(forwardRequested);
		}
	}

	/**
	 * getPhotoData returns null when the host is not a MaskEditor or the fragment is detached, and
	 * in that case nothing is delivered.
	 */
	private void deliverPhotoData() {
		PhotoData photoData = getPhotoData();
		if (photoData == null) {
			return;
		}
		onPhotoDataLoaded(photoData);
	}

	/**
	 * When a storage migration is required, the save continues in onMigrationDone. The listener is
	 * attached before startMigration so that a completion signalled during the start is still
	 * received.
	 */
	private void handleLandscapeSave(boolean granted, boolean forwardRequested) {
		if (!granted) {
			return;
		}
		if (StorageMigrationTask.isMigrationRequired(getActivity())) {
			this.viewModel.migrationSignal.addListener(data -> onMigrationDone(forwardRequested, data));
			this.viewModel.startMigration();
			return;
		}
		saveLandscape(forwardRequested);
	}

	/**
	 * In strict mode, a save goes straight through when landscape storage is available. Otherwise
	 * the storage wizard runs in SAVE_LANDSCAPE mode, and its result arrives in onSaveResult.
	 */
	private void saveLandscapeIfNeeded(boolean forwardRequested) {
		LandscapeStorage storageModel = HostManager.getInstance().getModel().getLandscapeManager();
		if (storageModel.isStorageAvailable()) {
			saveLandscape(forwardRequested);
		} else {
			this.photoDataLoader.finishedEvent.addListener(result -> onSaveResult(forwardRequested, result));
			this.photoDataLoader.start(StoragePermissionWizard.Mode.SAVE_LANDSCAPE);
		}
	}

	/**
	 * With forwardRequested true, the existence check is skipped and the landscape is saved at
	 * once. Otherwise the photo must have a source URI, or an IllegalStateException is thrown. An
	 * existing landscape is detected through the eraser outside strict mode, or by finding the
	 * built file name in the MY directory in strict mode. If the landscape exists, an overwrite
	 * dialog is shown instead of saving.
	 */
	private void saveLandscape(boolean forwardRequested) {
		PhotoData photoData = getDataHolder().getPhotoData();
		if (!forwardRequested) {
			LandscapeInfo landscapeInfo = getDataHolder().getPhotoData().landscapeInfo;
			if (photoData.hasSourceUri()) {
				boolean exists;
				if (!DebugLog.strictMode) {
					exists = getDataHolder().getEraser().containsLandscape(photoData, 1);
				} else {
					LandscapeStorage storageModel = HostManager.getInstance().getModel().getLandscapeManager();
					DocumentFile directory = storageModel.ensureDirectory(LandscapeStorage.DirType.MY);
					// No MY directory could be obtained. Diagnostic values are recorded, an error
					// toast is shown, and the save is abandoned.
					if (directory == null) {
						Uri landscapeDirectory = GeneralOptions.getUriOption("storageYoWindowFolder");
						// An empty string is used when no folder option is set, so that the
						// diagnostics and toast text still build.
						String landscapeDirectoryPath = landscapeDirectory == null ? "" : landscapeDirectory.toString();
						Crashlytics.setString("storage", landscapeDirectoryPath);
						Crashlytics.setBool("storageAvailable", storageModel.isStorageAvailable());
						String errorText = LocaleStrings.translate("Error") + ", storageAvailable=" + storageModel.isStorageAvailable()
								+ ", storage=" + landscapeDirectoryPath;
						// The exception is recorded only while Flags.enabled is false; the toast
						// is shown either way.
						if (!Flags.enabled) {
							Crashlytics.recordException(new RuntimeException(errorText));
						}
						Toast.makeText(getActivity(), errorText, Toast.LENGTH_SHORT).show();
						return;
					}

					DocumentFile documentFile = directory.findFile(PhotoLandscapeHelper.buildFileName(landscapeInfo));
					exists = documentFile != null;
				}
				// If the host activity is gone, no dialog appears, and the return below still
				// prevents a save, so nothing happens.
				if (exists) {
					Activity activity = getActivity();
					if (activity != null) {
						androidx.appcompat.app.AlertDialog.Builder b = new androidx.appcompat.app.AlertDialog.Builder(activity);
						b.setTitle(LocaleStrings.translate("Landscape"));
						b.setMessage(LocaleStrings.formatString("The landscape \"{0}\" already exists. Overwrite it?", landscapeInfo.getManifest().getName()));
						b.setPositiveButton(LocaleStrings.translate("Yes"), (dialog, which) -> onOverwriteConfirmed(dialog, which));
						b.setNegativeButton(LocaleStrings.translate("Cancel"), (dialog, which) -> {
						});
						b.setCancelable(true);
						b.show();
					}
					return;
				}
			} else {
				throw new IllegalStateException("It is NOT a new landscape");
			}
		}
		// Progress stays visible until onNewLandscapeSaved leads to onResult, which hides it.
		showProgress();
		getDataHolder().saveLandscape(success -> onNewLandscapeSaved(success));
	}


	/**
	 * A denial shows the rationale dialog, whose Retry button calls this method again. The loop
	 * lasts until the permission is granted or the user cancels.
	 */
	private void checkStoragePermission(boolean forwardRequested) {
		requestPermission((granted) -> {
			onStoragePermissionChecked(forwardRequested, granted);
		}, "android.permission.WRITE_EXTERNAL_STORAGE", 11);
	}

	public boolean isLandscapeUpdated() {
		return this.landscapeUpdated;
	}

	/**
	 * Only one progress UI is used: the activity's view when present, otherwise a dialog.
	 */
	protected void showProgress() {
		ValdeRoLog.info(this.logTag, "showProgress");
		if (this.progressView != null) {
			showProgressView();
		} else {
			showProgressDialog();
		}
	}

	/**
	 * Clearing hintView right away lets a new hint start while this one is still fading out. The
	 * old view becomes INVISIBLE only when its 500 ms fade ends.
	 */
	protected void hideHint() {
		this.hintShownTime = 0;
		final View view = this.hintView;
		if (view != null) {
			ValdeRoLog.warning(this.logTag, "hideToast");
			Animation animation = AnimationUtils.loadAnimation(view.getContext(), R.anim.fade_out);
			animation.setDuration(500);
			animation.setInterpolator(new LinearInterpolator());
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					view.setVisibility(View.INVISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
				}
			});
			view.startAnimation(animation);
			this.hintView = null;
		}
	}

	/**
	 * The null check on progressDialog keeps a second dialog from being stacked. The dialog cannot
	 * be cancelled, so only hideProgressDialog removes it.
	 */
	protected void showProgressDialog() {
		Activity activity = getActivity();
		if (activity != null && this.progressDialog == null) {
			this.progressDialog = new ProgressDialog(activity);
			this.progressDialog.setMessage(LocaleStrings.translate("Please wait..."));
			this.progressDialog.setCancelable(false);
			this.progressDialog.setIndeterminate(true);
			this.progressDialog.show();
		}
	}

	/**
	 * The dialog is always hidden as well, because it is the fallback when the view is missing,
	 * and hideProgressDialog does nothing without a dialog.
	 */
	protected void hideProgress() {
		ValdeRoLog.info(this.logTag, "hideProgress");
		if (this.progressView != null) {
			hideProgressView();
		}
		hideProgressDialog();
	}

	/**
	 * Each show resets the bar to indeterminate and the text to the translated wait message.
	 */
	protected void showProgressView() {
		FrameLayout view = this.progressView;
		if (view != null) {
			view.setVisibility(View.VISIBLE);
			ProgressBar progressBar = (ProgressBar) this.progressView.findViewById(R.id.progress_bar);
			progressBar.setIndeterminate(true);
			TextView progressText = (TextView) this.progressView.findViewById(R.id.progress_text);
			progressText.setText(LocaleStrings.translate("Please wait..."));
		}
	}

	/**
	 * cancel() dismisses the dialog, and the field is nulled so that showProgressDialog can create
	 * a fresh one later.
	 */
	protected void hideProgressDialog() {
		ProgressDialog dialog = this.progressDialog;
		if (dialog != null) {
			dialog.cancel();
			this.progressDialog = null;
		}
	}

	protected void hideProgressView() {
		FrameLayout view = this.progressView;
		if (view != null) {
			view.setVisibility(View.GONE);
		}
	}

	/**
	 * The fallback dialog does not count here, so isProgressShown is false while only a dialog is
	 * up.
	 */
	protected boolean isProgressViewVisible() {
		FrameLayout view = this.progressView;
		return view != null && view.getVisibility() == View.VISIBLE;
	}

	/**
	 * The boolean is handed unchanged to MaskEditor.runMaskTask in loadPhotoData.
	 */
	public abstract boolean getPhotoRequestType();

	public boolean isRestored() {
		return this.restored;
	}

	/**
	 * Hook called after a successful save; the base only hides progress.
	 */
	protected void onPhotoDataReady() {
		hideProgress();
	}

	/**
	 * Reached after a load request finishes, or from onViewReady when data was already present.
	 * Subclasses override it to use the data; the base only hides progress.
	 */
	public void onPhotoDataLoaded(PhotoData photoData) {
		ValdeRoLog.info(this.logTag, "onPhotoDataLoaded");
		hideProgress();
	}

	/**
	 * On failure, progress is hidden and a translated "Error" toast is shown. On success,
	 * param_landscape_updated is reported to the host PhotoListener, the updated flag is set, and
	 * onPhotoDataReady runs.
	 */
	@Override
	public void onResult(boolean success) {
		hideProgress();
		if (!success) {
			Toast.makeText(getActivity(), LocaleStrings.translate("Error"), Toast.LENGTH_SHORT).show();
			return;
		}
		if (success) {
			getPhotoListener().setResult("param_landscape_updated", true);
			setLandscapeUpdated(true);
			onPhotoDataReady();
		}
	}

	/**
	 * The fullscreen state is changed only for subclasses that keep window decor enabled.
	 */
	public void applyWindowInsets(boolean visible) {
		if (isWindowDecorEnabled()) {
			ViewGroup activityRoot = (ViewGroup) getActivity().getWindow().getDecorView();
			SystemUiHelper.setFullscreen(getActivity(), activityRoot, visible, false);
		}
	}

	/**
	 * Below API 23, permissions are granted at install time, so the callback gets true at once. If
	 * the permission is already granted (0 is PERMISSION_GRANTED), the callback also runs
	 * synchronously. Otherwise the request is stored and the answer arrives in
	 * onRequestPermissionsResult.
	 */
	@TargetApi(23)
	public void requestPermission(PermissionCallback callback, String permission, int requestCode) {
		if (Build.VERSION.SDK_INT < 23) {
			callback.onPermissionResult(true);
			return;
		}
		if (getActivity().checkSelfPermission(permission) == 0) {
			callback.onPermissionResult(true);
			return;
		}
		this.permissionRequest = new PermissionRequest(requestCode, callback, permission);
		requestPermissions(new String[]{permission}, requestCode);
	}

	protected void onRecycle() {
		ValdeRoLog.warning(this.logTag, "recycle");
	}

	/**
	 * The title is refreshed only when this fragment is visible, so hidden fragments on the back
	 * stack leave the title alone.
	 */
	@Override
	public void onBackStackChanged() {
		if (isVisible()) {
			updateActionBarTitle();
		}
	}

	public final void requestInitialPhotoData() {
		loadPhotoData(0);
	}

	/**
	 * Progress is shown here and hidden again through onPhotoRequestFinished and onPhotoDataLoaded
	 * once the mask task delivers.
	 */
	public void loadPhotoData(int mode) {
		ValdeRoLog.info(this.logTag, "requestPhotoData");
		showProgress();
		getDataHolder()
				.runMaskTask(mode, getPhotoRequestType(), photoData -> onPhotoRequestFinished(photoData));
	}

	/**
	 * Data must be loaded again when it is absent, recycled, or still lacks a result bitmap.
	 */
	protected boolean needsPhotoData() {
		PhotoData photoData = getPhotoData();
		return photoData == null || photoData.isRecycled() || photoData.resultBitmap == null;
	}

	/**
	 * Forwarded so that the StoragePermissionWizard sharing this controller receives its activity
	 * results.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		activityResultHandler.handleActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The host must implement SceneListener, or attaching fails. The back stack listener is
	 * registered here, and progressView is read from the host, which is cast to ValdeRoActivity.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			this.listener = (SceneListener) activity;
			getFragmentManager().addOnBackStackChangedListener(this);
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnAcceptListener");
		}
		this.progressView = ((ValdeRoActivity) getActivity()).getProgressView();
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		ValdeRoLog.warning(this.logTag, "onCreate: state=%s", bundle);
		this.handler = new Handler();
		Bundle arguments = getArguments();
		if (arguments != null) {
			this.saveOnExit = arguments.getBoolean("arg_save_on_exit", false);
			this.finishOnExit = arguments.getBoolean("arg_finish_on_exit", false);
		}
		this.restored = bundle != null && bundle.getBoolean("extra_restored", false);

		this.landscapeData = new SingleEventLiveData<>();
		this.landscapeData.observe(this, state -> onProgressStateChanged(state));

		this.viewModel = new LandscapeMigrationController();
		this.viewModel.setProgressViewState(this.landscapeData);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		super.onCreateOptionsMenu(menu, menuInflater);
		menuInflater.inflate(R.menu.sky_eraser_forward, menu);
	}

	/**
	 * The activity result controller is reset and any migration is cancelled before the controller
	 * is released.
	 */
	@Override
	public void onDestroy() {
		ValdeRoLog.warning(this.logTag, "onDestroy");
		this.activityResultHandler.reset();
		this.viewModel.cancel();
		this.viewModel = null;
		super.onDestroy();
	}

	/**
	 * Progress is hidden so that a fallback dialog does not outlive the fragment's view.
	 */
	@Override
	public void onDestroyView() {
		ValdeRoLog.warning(this.logTag, "onDestroyView");
		onRecycle();
		hideProgress();
		super.onDestroyView();
	}

	/**
	 * The pending request is matched on both the permission name and the request code. Only
	 * grantResults[0] is read, since each request here asks for a single permission, and 0 means
	 * PERMISSION_GRANTED. The pending request is cleared after its callback runs.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (this.permissionRequest != null) {
			if (CommonUtils.arrayContains(permissions, this.permissionRequest.permission)) {
				if (this.permissionRequest.requestCode == requestCode) {
					boolean granted = grantResults[0] == 0;
					this.permissionRequest.callback.onPermissionResult(granted);
					this.permissionRequest = null;
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		ValdeRoLog.info(this.logTag, "onResume");
	}

	/**
	 * Marks the bundle so the recreated instance reads restored as true in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		ValdeRoLog.warning(this.logTag, "onSaveInstanceState");
		super.onSaveInstanceState(outState);
		outState.putBoolean("extra_restored", true);
	}

	@Override
	public void onStart() {
		super.onStart();
		ValdeRoLog.warning(this.logTag, "onStart");
	}

	@Override
	public void onStop() {
		ValdeRoLog.warning(this.logTag, "onStop");
		super.onStop();
	}

	/**
	 * When data is missing, it is loaded with progress shown. Otherwise onViewReady is posted so
	 * delivery runs after view creation has finished. In both cases fullscreen is then applied
	 * according to isWindowDecorEnabled.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		boolean requiresPhotoData = needsPhotoData();
		ValdeRoLog.info(this.logTag, "onViewCreated: requiresPhotoData=%b", Boolean.valueOf(requiresPhotoData));
		if (requiresPhotoData) {
			requestInitialPhotoData();
		} else {
			this.handler.post(() -> onViewReady());
		}
		ViewGroup activityRoot = (ViewGroup) getActivity().getWindow().getDecorView();
		SystemUiHelper.setFullscreen(getActivity(), activityRoot, isWindowDecorEnabled(), false);
	}

	/**
	 * Entry point of the save flow. Strict mode goes through the storage availability check and
	 * wizard, and other modes go through the runtime WRITE_EXTERNAL_STORAGE check.
	 */
	protected void saveOrCheckPermission(boolean forwardRequested) {
		if (DebugLog.strictMode) {
			saveLandscapeIfNeeded(forwardRequested);
		} else {
			checkStoragePermission(forwardRequested);
		}
	}

	/**
	 * Cancel simply closes the dialog and ends the save attempt; Retry restarts the permission
	 * check with the same forwardRequested.
	 */
	public void showStoragePermissionRationale(boolean forwardRequested) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(LocaleStrings.translate("YoWindow requires a permission to store the landscape before using it.")).setCancelable(true).setTitle(LocaleStrings.translate(LocaleStrings.translate("New landscape"))).setNegativeButton(LocaleStrings.translate("Cancel"), (dialog, which) -> {
		})
				.setPositiveButton(LocaleStrings.translate("Retry"), (dialog, which) -> onRetryClicked(forwardRequested, dialog, which));
		builder.create().show();
	}

	public Handler getHandler() {
		return this.handler;
	}

	protected SceneListener getListener() {
		return this.listener;
	}

	/**
	 * Returns null when the host does not implement StepListener.
	 */
	public StepListener getLandscapeListener() {
		if (getActivity() instanceof StepListener) {
			return (StepListener) getActivity();
		}
		return null;
	}

	protected void invalidateMenu() {
		Activity activity = getActivity();
		if (activity != null) {
			activity.invalidateOptionsMenu();
		}
	}

	/**
	 * Requires an AppCompatActivity host; nothing is done when detached or when there is no
	 * support action bar.
	 */
	protected void updateActionBarTitle() {
		AppCompatActivity activity = (AppCompatActivity) getActivity();
		if (activity != null && activity.getSupportActionBar() != null) {
			activity.getSupportActionBar().setTitle(getActionBarTitle());
		}
	}

	public PhotoListener getPhotoListener() {
		if (getActivity() instanceof PhotoListener) {
			return (PhotoListener) getActivity();
		}
		return null;
	}

	protected void setLandscapeUpdated(boolean landscapeUpdated) {
		this.landscapeUpdated = landscapeUpdated;
	}

	/**
	 * Returns null when detached or when the host is not a MaskEditor.
	 */
	protected PhotoData getPhotoData() {
		FragmentActivity activity = getActivity();
		if (activity == null || !(activity instanceof MaskEditor)) {
			return null;
		}
		return ((MaskEditor) activity).getPhotoData();
	}

	protected boolean isFinishOnExit() {
		return this.finishOnExit;
	}

	protected ValdeRoActivity getValdeRoActivity() {
		return (ValdeRoActivity) getActivity();
	}

	protected boolean isSaveOnExit() {
		return this.saveOnExit;
	}

	/**
	 * Rethrows a failed cast with the host class name so that a wrong host is easier to identify.
	 */
	public synchronized MaskEditor getDataHolder() {
		try {
			return (MaskEditor) getActivity();
		} catch (ClassCastException e) {
			throw new ClassCastException(getActivity().getClass().getName() + " must implement ValdeRoDataHolder");
		}
	}

	/**
	 * Passing -1 means no timed hide, since only positive times schedule a HintHideTask.
	 */
	protected void showHint(ViewGroup view, String text) {
		showTransientHint(view, text, false, -1);
	}

	protected void showHintWithDuration(ViewGroup view, String text, long time) {
		showTransientHint(view, text, false, time);
	}

	public boolean isProgressShown() {
		if (isProgressViewVisible()) {
			return true;
		}
		return false;
	}

	/**
	 * The first child of the container is reused, or a notification is inflated and added when the
	 * container is empty. The view fades in over 500 ms and picks its background when the fade
	 * starts. The current time stamps the hint; when time is positive, a HintHideTask carrying
	 * that stamp is scheduled. Example: hint A is shown at 1000 with time 3000, then hint B at
	 * 2000. At 4000 the task sees stamp 2000, not 1000, and leaves B showing.
	 */
	protected void showTransientHint(ViewGroup view, String message, final boolean dark, long time) {
		ValdeRoLog.warning(this.logTag, "showHint: message=%s", message);
		if (this.hintView != null) {
			hideHint();
		}
		Activity activity = getActivity();
		if (activity != null) {
			TransientNotification transientView;
			if (view.getChildCount() == 0) {
				LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				transientView = (TransientNotification) inflater.inflate(R.layout.view_transient_notification, view, false);
				view.addView(transientView);
			} else {
				transientView = (TransientNotification) view.getChildAt(0);
			}
			((TextView) transientView.findViewById(R.id.message)).setText(message);
			this.hintView = transientView;
			Animation animation = AnimationUtils.loadAnimation(transientView.getContext(), R.anim.fade_in);
			animation.setDuration(500);
			animation.setInterpolator(new LinearInterpolator());
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					transientView.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
					if (dark) {
						transientView.showDarkBackground();
					} else {
						transientView.showGreyBackground();
					}
				}
			});
			transientView.startAnimation(animation);
			long uniqueTime = System.currentTimeMillis();
			this.hintShownTime = uniqueTime;
			if (time > 0) {
				this.handler.postDelayed(new HintHideTask(uniqueTime), time);
			}
		}
	}

	/**
	 * Subclasses return false to keep the window out of fullscreen in onViewCreated and
	 * applyWindowInsets.
	 */
	protected boolean isWindowDecorEnabled() {
		return true;
	}

	/**
	 * Read by updateActionBarTitle whenever this fragment is visible and the back stack changes.
	 */
	protected abstract String getActionBarTitle();

	public interface PermissionCallback {
		void onPermissionResult(boolean granted);
	}

	// Hides the hint only if no newer hint has been shown since it was scheduled.
	private class HintHideTask implements Runnable {
		/**
		 * The hintShownTime at scheduling; it matches only if no newer hint or hideHint has
		 * happened since.
		 */
		private long submittedTime;

		private HintHideTask(long time) {
			this.submittedTime = time;
		}

		@Override
		public void run() {
			if (BaseValdeRoFragment.this.hintShownTime == this.submittedTime && BaseValdeRoFragment.this.hintView != null) {
				BaseValdeRoFragment.this.hideHint();
			}
		}
	}

	/**
	 * Pending runtime permission request, matched against the permission name and request code in
	 * onRequestPermissionsResult.
	 */
	private class PermissionRequest {
		private PermissionCallback callback;
		private int requestCode;
		private final String permission;

		public PermissionRequest(int requestCode, PermissionCallback callback, String permission) {
			this.callback = callback;
			this.requestCode = requestCode;
			this.permission = permission;
		}
	}
}
