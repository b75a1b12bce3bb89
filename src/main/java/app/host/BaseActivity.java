/*
 * Defers an activity's real setup until its async resource timer reports active, then runs the
 * subclass's doCreate and fills an optional fragment container. onCreate removes a restored
 * fragment when resources are not ready or the fragment refuses restore, then either runs the
 * ready listener at once or hands it to the timer. onHostReady shows a startup-error dialog or
 * calls doCreate, adjusts the navigation bar and creates a fragment through doCreateFragment if
 * the container is empty. onDestroy calls the subclass destroy hooks only if the host ever became
 * ready, and back presses go to the container's BaseFragment first.
 */
package app.host;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.res.AnimRes;
import app.res.AppInfo;
import app.res.BoolRes;
import app.res.ResId;

import app.core.DebugLog;
import app.core.SystemContext;

import rs.lib.mp.Flags;
import rs.lib.mp.Task2;
import rs.lib.mp.Timer;
import rs.lib.mp.locale.LocaleStrings;

/**
 * Base class for app activities.
 */

public abstract class BaseActivity<F extends Fragment> extends AppCompatActivity implements AsyncResourcesOwner {
	/**
	 * Process-wide switch shared by all subclasses; it only turns the lifecycle log lines on or
	 * off.
	 */
	public static boolean DEBUG_LIFECYCLE = false;

	/**
	 * Subclasses set this to false to keep onHostReady from applying the light navigation bar
	 * flag.
	 */
	protected boolean isNavBarThemesSupported = true;
	static {
		// Runs once, when the class is loaded, and enables AppCompat's vector drawables from
		// resources for the whole process.
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
	}

	/**
	 * Sentinel for "no container": with it, back presses skip the fragment lookup, and onCreate
	 * and onHostReady skip all fragment handling.
	 */
	private static final int INVALID_FRAGMENT_CONTAINER_ID = -1;
	private F myFragment;
	private Toolbar myActionBarToolbar;
	/**
	 * A null timer means the activity counts as ready at once.
	 */
	private Timer myAsyncResources;
	private int myFragmentContainerId = INVALID_FRAGMENT_CONTAINER_ID;
	/**
	 * Set at the start of onDestroy; the ready listener and onHostReady check it so a timer that
	 * fires late does nothing, and a second onDestroy is caught.
	 */
	private boolean myIsDestroyed;
	/**
	 * Becomes true only when the ready listener runs, and gates doDestroy and doPostDestroy so
	 * teardown never runs for a host that was never set up.
	 */
	private boolean myIsHostReady;
	/**
	 * Kept from onCreate so doCreate and doCreateFragment still get the bundle when readiness
	 * arrives later; showFragment() clears it after use.
	 */
	private Bundle mySavedInstanceState;

	/**
	 * The timer may be null, which makes the activity ready immediately.
	 */
	public BaseActivity(Timer asyncResources) {
		myAsyncResources = asyncResources;
	}

	public BaseActivity(Timer asyncResources, int fragmentContainerId) {
		this(asyncResources);
		myFragmentContainerId = fragmentContainerId;
	}

	/**
	 * Called right after super.onCreate, before the readiness check, so it runs even when the host
	 * never becomes ready.
	 */
	protected void doBeforeCreate(Bundle savedInstanceState) {
	}

	/**
	 * Called from onHostReady only once resources are ready and no startup error is set.
	 */
	protected abstract void doCreate(Bundle savedInstanceState);

	/**
	 * Returning null leaves the container empty.
	 */
	protected F doCreateFragment(Bundle savedInstanceState) {
		return null;
	}

	/**
	 * Runs before super.onDestroy, and only if the host became ready.
	 */
	protected void doDestroy() {
	}

	/**
	 * Runs after super.onDestroy, and only if the host became ready.
	 */
	protected void doPostDestroy() {
	}

	/**
	 * The default goes to the platform back handling through onBackPressedWithFix.
	 */
	protected void doBackPressed() {
		onBackPressedWithFix();
	}

	@Override
	public void finish () {
		DebugLog.logDebug(getClass().getSimpleName() + ".finish()");
		super.finish();
	}

	/**
	 * Looks the toolbar up lazily and installs it as the support action bar the first time it is
	 * found; if the view is absent it returns null and tries again on the next call.
	 */
	protected Toolbar getActionBarToolbar() {
		if (myActionBarToolbar == null) {
			myActionBarToolbar = (Toolbar) findViewById(ResId.toolbar);
			if (myActionBarToolbar != null) {
				setSupportActionBar(myActionBarToolbar);
			}
		}
		return myActionBarToolbar;
	}

	@Override
	public Timer getAsyncResources() {
		return myAsyncResources;
	}

	/**
	 * Tries the manifest parent of caller first, then the parent declared for cls; a
	 * NameNotFoundException is only printed. If neither gives an intent, it falls back to a plain
	 * back press.
	 */
	public static void navigateUpOrBack(Activity caller, Class<? extends Activity> cls) {
		Intent upIntent = NavUtils.getParentActivityIntent(caller);
		if (upIntent == null && cls != null) {
			try {
				upIntent = NavUtils.getParentActivityIntent(caller, cls);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		if (upIntent == null) {
			caller.onBackPressed();
		} else if (NavUtils.shouldUpRecreateTask(caller, upIntent)) {
			// This activity is NOT part of this app's task, so create a new task
			// when navigating up, with a synthesized back stack.
			TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(caller);
			// Add all of this activity's parents to the back stack
			taskStackBuilder.addNextIntentWithParentStack(upIntent);
			// Navigate up to the closest parent
			taskStackBuilder.startActivities();
		} else {
			// This activity is part of this app's task, so simply navigate up to the logical parent activity.
			NavUtils.navigateUpTo(caller, upIntent);
		}
	}

	public F getFragment() {
		return myFragment;
	}

	/**
	 * Same test onCreate uses: a null timer or an active one.
	 */
	public boolean isReady() {
		return myAsyncResources == null || myAsyncResources.isActive();
	}

	@Override
	public void onBackPressed() {
		// Before readiness no fragment has been adopted, so the container is not consulted.
		if (!isReady()) {
			doBackPressed();
			return;
		}
		BaseFragment mainFragment = null;
		if (myFragmentContainerId != INVALID_FRAGMENT_CONTAINER_ID && getSupportFragmentManager().findFragmentById(myFragmentContainerId) instanceof BaseFragment) {
			mainFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(myFragmentContainerId);
		}
		// The fragment consumes the press by returning true; otherwise the activity's own handling
		// runs.
		if (mainFragment != null && mainFragment.doBackPressed()) {
			return;
		}

		doBackPressed();
	}

	private void onBackPressedWithFix () {
		// on API 29 a task root with an empty back stack finishes with a transition instead
		if (Build.VERSION.SDK_INT == 29 && isTaskRoot() && getSupportFragmentManager().getBackStackEntryCount() == 0) {
			finishAfterTransition();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected final void onCreate(final Bundle savedInstanceState) {
		// Calls the subclass hook first, then stores the bundle for later use by onHostReady.
		super.onCreate(savedInstanceState);
		doBeforeCreate(savedInstanceState);
		mySavedInstanceState = savedInstanceState;

		DebugLog.logDebug(getClass().getSimpleName() + ".onCreate()");

		// Readiness is read once here; the listener below covers the case where it arrives later.
		final boolean isReady = myAsyncResources == null || myAsyncResources.isActive();
		F currentFragment = null;
		if (myFragmentContainerId != INVALID_FRAGMENT_CONTAINER_ID) {
			currentFragment = (F) getSupportFragmentManager().findFragmentById(myFragmentContainerId); 
		}

		// A fragment that is not a BaseFragment, or no fragment at all, counts as restorable.
		boolean canRestore = !(currentFragment instanceof BaseFragment) || ((BaseFragment)currentFragment).canRestore();
		if (currentFragment != null && (!isReady || !canRestore)) {
			DebugLog.logDebug(getClass().getSimpleName() + ".onCreate(): removing current fragment");
			// commitNow removes the fragment at once, so the container lookup in onHostReady finds
			// it empty and builds a fresh fragment.
			getSupportFragmentManager().beginTransaction().remove(currentFragment).commitNow();
		}
		if (isReady && currentFragment != null) {
			// onHostReady later replaces this with a new lookup of the container.
			myFragment = currentFragment;
		}
		Task2 listener = new Task2() {
            @Override
            public void run() {
                // The timer can fire after the activity is gone, so the destroyed flag is checked
                // before any setup.
                if (myIsDestroyed) return;

				myIsHostReady = true;
				onHostReady();
            }
        };
		if (isReady) {
			// When already ready, setup runs synchronously inside onCreate.
			listener.run();
		} else {
			myAsyncResources.setListener(listener);
		}
	}

	@Override
	protected final void onDestroy() {
		if (DEBUG_LIFECYCLE) DebugLog.logDebug(getClass().getSimpleName() + ".onDestroy()");
		// A repeated call throws when Flags.extraFlag is set and is otherwise ignored.
		if (myIsDestroyed) {
			if (Flags.extraFlag) throw new RuntimeException("Already destroyed");
			return;
		}

		myIsDestroyed = true;
		if (myIsHostReady) {
			doDestroy();
		}
		super.onDestroy();
		if (myIsHostReady) {
			doPostDestroy();
		}

		myFragment = null;
	}

	@Override
	protected void onPause() {
		if (DEBUG_LIFECYCLE) DebugLog.logDebug(getClass().getSimpleName() + ".onPause()");

		super.onPause();

	}

	@Override
	protected void onResume() {
		super.onResume();
		
		if (DEBUG_LIFECYCLE) DebugLog.logDebug(getClass().getSimpleName() + ".onResume()");
	}

	@Override
	protected void onStart() {
		super.onStart();

		if (DEBUG_LIFECYCLE) DebugLog.logDebug(getClass().getSimpleName() + ".onStart()");
	}
	
	@Override
	protected void onStop() {
		if (DEBUG_LIFECYCLE) DebugLog.logDebug(getClass().getSimpleName() + ".onStop()");
		
		super.onStop();
		
	}

	/**
	 * Replaces the container's content; passing null only clears the stored reference and leaves
	 * the container untouched. commitAllowingStateLoss lets this run after state is saved, but
	 * such a change is not kept in the saved state.
	 */
	protected void showFragment(Fragment f) {
		myFragment = (F) f;
		if (f != null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(myFragmentContainerId, f).commitAllowingStateLoss();
		}
	}

	public void showFragmentWithAnimation(Fragment f) {
		myFragment = (F) f;
		if (f != null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			// The same two animations are used for the forward change and, swapped, for popping it
			// back.
			ft.setCustomAnimations(AnimRes.enterAnim, AnimRes.exitAnim, AnimRes.exitAnim, AnimRes.enterAnim);
			ft.replace(myFragmentContainerId, f).commitAllowingStateLoss();
		}
	}

	/**
	 * Shown when a startup error exists: the button opens AppInfo's storeUrl in a new task and
	 * finishes, and any dismissal also finishes the activity.
	 */
	private void openResourceNotFoundDialog () {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String title = ":( " + SystemContext.startupError;
		builder.setMessage(LocaleStrings.translate("This version of the app is not compatible with your device.") + " " + LocaleStrings.translate("Please, install YoWindow from Google Play."));
		builder.setTitle(title);
		builder.setPositiveButton(LocaleStrings.translate("Open Google Play"), (dialogInterface, which) -> {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setData(Uri.parse(AppInfo.getInstance().storeUrl));
			startActivity(intent);
			finish();
		});

		rs.lib.mp.Crashlytics.recordException(new RuntimeException("Resource NOT found dialog shown"));

		AlertDialog dialog = builder.create();
		dialog.setOnDismissListener(dialogInterface -> finish());
		dialog.show();
	}

	private void onHostReady() {
		DebugLog.logDebug(getClass().getSimpleName() + ".onHostReady(): " + myIsDestroyed);
		
		if (myIsDestroyed) return;

		if (SystemContext.startupError != null) {
			openResourceNotFoundDialog();
			return;
		}

		doCreate(mySavedInstanceState);

		// From API 29 on, when the resource flag turns the navigation bar theme off, the decor
		// view's UI visibility is set to just the light navigation bar flag, replacing any other
		// flags set there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && isNavBarThemesSupported && !getResources().getBoolean(BoolRes.useNavBarTheme)) {
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
		}

		if (myFragmentContainerId != INVALID_FRAGMENT_CONTAINER_ID) {
			// The assignment inside the test adopts whatever fragment the container already holds;
			// a new one is created only if it is empty and the activity is not finishing.
			if (!isFinishing() && ((myFragment = (F) getSupportFragmentManager().findFragmentById(myFragmentContainerId)) == null)) {
				showFragment();
			}
		}
	}

	private void showFragment() {
		myFragment = doCreateFragment(mySavedInstanceState);
		if (myFragment != null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(myFragmentContainerId, myFragment).commitAllowingStateLoss();
		}
		// From here on mySavedInstanceState stays null for the life of the activity.
		mySavedInstanceState = null;
	}

}
