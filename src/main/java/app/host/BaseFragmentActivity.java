/*
 * Base activity that holds off its real setup until an optional asynchronous resource loader is
 * active, then hosts one fragment in an optional container. onCreate decides whether to keep a
 * fragment the system restored, then runs onHostReady at once or from the loader's listener.
 * onHostReady calls the subclass's doCreate and, if the container is empty, doCreateFragment. The
 * destroyed and hostReady flags link these steps: a loader callback that arrives after destruction
 * does nothing, and the teardown hooks run only after the host became ready. A back press goes
 * first to a BaseFragment in the container, then to the platform.
 */
package app.host;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.res.AppInfo;
import app.res.BoolRes;

import app.core.DebugLog;
import app.core.SystemContext;

import rs.lib.mp.Crashlytics;
import rs.lib.mp.Flags;
import rs.lib.mp.Task2;
import rs.lib.mp.Timer;
import rs.lib.mp.locale.LocaleStrings;

public abstract class BaseFragmentActivity<F extends Fragment> extends FragmentActivity implements AsyncResourcesOwner {
	static {
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
	}

	public static boolean debugLogging = false;
	/**
	 * Set just before onHostReady runs; it gates doDestroy and doPostDestroy.
	 */
	private boolean hostReady;
	/**
	 * Set by the first onDestroy call; the deferred ready callback checks it so that it never runs
	 * on a destroyed activity.
	 */
	private boolean destroyed;
	/**
	 * The creation bundle is held until the deferred setup uses it; showFragment clears it after
	 * passing it to doCreateFragment.
	 */
	private Bundle savedState;
	/**
	 * The value -1 means there is no fragment container, which turns off fragment lookup, restore
	 * and creation.
	 */
	private int containerId = -1;
	/**
	 * Optional loader; when it is null, resources count as ready at once.
	 */
	private Timer asyncResources;
	private F fragment;
	protected boolean showSystemUi = true;

	public BaseFragmentActivity(Timer asyncResources) {
		this.asyncResources = asyncResources;
	}

	public BaseFragmentActivity(Timer asyncResources, int containerId) {
		this(asyncResources);
		this.containerId = containerId;
	}

	@Override
	public Timer getAsyncResources() {
		return asyncResources;
	}

	/**
	 * Ready when there is no loader or the loader reports active.
	 */
	public boolean isReady() {
		return asyncResources == null || asyncResources.isActive();
	}

	@Override
	public void onBackPressed() {
		// Before resources are ready the fragment is bypassed, because it may be a removed
		// leftover or may not exist yet.
		if (!isReady()) {
			doBackPressed();
			return;
		}
		BaseFragment fragment = null;
		if (containerId != -1 && getSupportFragmentManager().findFragmentById(containerId) instanceof BaseFragment) {
			fragment = (BaseFragment) getSupportFragmentManager().findFragmentById(containerId);
		}
		// A BaseFragment that returns true from doBackPressed consumes the press; otherwise
		// default handling follows.
		if (fragment != null && fragment.doBackPressed()) return;
		doBackPressed();
	}

	protected void doBackPressed() {
		onBackPressedWithFix();
	}

	private void onBackPressedWithFix() {
		// On API 29 a task root with an empty back stack is finished via finishAfterTransition()
		boolean verySelect = android.os.Build.VERSION.SDK_INT == 29;
		boolean fix = verySelect && this.isTaskRoot() && this.getSupportFragmentManager().getBackStackEntryCount() == 0;
		if (fix) {
			finishAfterTransition();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Declared final so subclasses cannot skip the readiness logic; they hook in through
	 * doBeforeCreate and doCreate instead.
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		doBeforeCreate(savedInstanceState);
		this.savedState = savedInstanceState;
		DebugLog.printIfEnabled(getClass().getSimpleName() + ".onCreate()");
		boolean resourcesReady = asyncResources == null || asyncResources.isActive();
		Fragment runningFragment = containerId != -1 ? getSupportFragmentManager().findFragmentById(containerId) : null;
		boolean fragmentCanRestore = !(runningFragment instanceof BaseFragment) || ((BaseFragment) runningFragment).canRestore();
		// A fragment the system re-created is removed when resources are not ready yet or the
		// fragment says it cannot restore. commitNow removes it synchronously, so the later lookup
		// in onHostReady no longer finds it.
		if (runningFragment != null && (!resourcesReady || !fragmentCanRestore)) {
			DebugLog.logDebug(getClass().getSimpleName() + ".onCreate(): removing current fragment");
			getSupportFragmentManager().beginTransaction().remove(runningFragment).commitNow();
		}
		// onHostReady reads the container again anyway, so after a removal it finds nothing and
		// builds a new fragment.
		if (resourcesReady && runningFragment != null) {
			this.fragment = (F) runningFragment;
		}
		// Shared completion step that runs either right away or from the loader; the destroyed
		// check stops it when the loader finishes after the activity is gone.
		Task2 onDone = () -> {
			if (destroyed) return;
			hostReady = true;
			onHostReady();
		};
		if (resourcesReady) {
			onDone.run();
		} else {
			asyncResources.setListener(onDone);
		}
	}

	protected void doBeforeCreate(Bundle bundle) {

	}

	protected abstract void doCreate(Bundle bundle);

	private void onHostReady() {
		DebugLog.logDebug(getClass().getSimpleName() + ".onHostReady(): " + destroyed);
		if (destroyed) {
			return;
		}
		// A startup error replaces normal setup with a dialog, so doCreate never runs. hostReady
		// is already true, though, so doDestroy and doPostDestroy still run later and must not
		// assume doCreate did.
		if (SystemContext.startupError != null) {
			openResourceNotFoundDialog();
			return;
		}
		doCreate(this.savedState);
		// On API 29 and above, unless system UI is turned off or the navigation bar theme resource
		// is set, this requests dark navigation bar icons.
		if (android.os.Build.VERSION.SDK_INT >= 29 && showSystemUi && !getResources().getBoolean(BoolRes.useNavBarTheme)) {
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
		}
		// Skipped while finishing, for example when doCreate called finish(). A fragment already
		// in the container, such as one kept from a restore, is reused rather than replaced.
		if (containerId != -1 && !isFinishing()) {
			fragment = (F) getSupportFragmentManager().findFragmentById(containerId);
			if (fragment == null) {
				showFragment();
			}
		}
	}

	/**
	 * Shows the startup error in the title, with one button that opens the store URL from AppInfo
	 * in a new task. That button and any dismissal both finish the activity.
	 */
	private void openResourceNotFoundDialog() {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		String title = ":( " + SystemContext.startupError;
		String message = LocaleStrings.translate("This version of the app is not compatible with your device.") + " " + LocaleStrings.translate("Please, install YoWindow from Google Play.");
		dialogBuilder.setMessage(message);
		dialogBuilder.setTitle(title);
		dialogBuilder.setPositiveButton(LocaleStrings.translate("Open Google Play"), (dialog, which) -> {
			Intent intent = new Intent("android.intent.action.VIEW");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setData(Uri.parse(AppInfo.getInstance().storeUrl));
			startActivity(intent);
			finish();
		});
		// A non-fatal report is recorded each time this dialog is shown.
		RuntimeException exception = new RuntimeException("Resource NOT found dialog shown");
		Crashlytics.recordException(exception);
		AlertDialog dialog = dialogBuilder.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
		dialog.show();
	}

	/**
	 * If doCreateFragment returns null, nothing is added; either way the saved bundle is dropped
	 * so it is used only once. commitAllowingStateLoss lets the commit go through even after state
	 * was saved, accepting that the transaction may be lost on restore.
	 */
	private void showFragment() {
		this.fragment = doCreateFragment(this.savedState);
		if (fragment != null) {
			getSupportFragmentManager()
					.beginTransaction()
					.replace(containerId, this.fragment)
					.commitAllowingStateLoss();
		}
		this.savedState = null;
	}

	protected abstract F doCreateFragment(Bundle bundle);

	/**
	 * Declared final; subclasses tear down in doDestroy before the platform's onDestroy and in
	 * doPostDestroy after it, and both run only if the host became ready.
	 */
	@Override
	protected final void onDestroy() {
		if (debugLogging) {
			DebugLog.logDebug(getClass().getSimpleName() + ".onDestroy()");
		}
		// A repeated call returns at once, or throws when Flags.extraFlag is set.
		if (destroyed) {
			if (Flags.extraFlag) {
				throw new RuntimeException("Already destroyed");
			}
			return;
		}
		destroyed = true;
		if (hostReady) {
			doDestroy();
		}
		super.onDestroy();
		if (hostReady) {
			doPostDestroy();
		}
		fragment = null;
	}

	@Override
	protected void onPause() {
		if (debugLogging) {
			DebugLog.logDebug(getClass().getSimpleName() + ".onPause()");
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (debugLogging) {
			DebugLog.logDebug(getClass().getSimpleName() + ".onResume()");
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (debugLogging) {
			DebugLog.logDebug(getClass().getSimpleName() + ".onStart()");
		}
	}

	@Override
	protected void onStop() {
		if (debugLogging) {
			DebugLog.logDebug(getClass().getSimpleName() + ".onStop()");
		}
		super.onStop();
	}

	protected void doDestroy() {

	}

	protected void doPostDestroy() {
	}

	@Override
	public void finish() {
		DebugLog.logDebug(getClass().getSimpleName() + ".finish()");
		super.finish();
	}
}
