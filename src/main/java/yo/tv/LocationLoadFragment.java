/*
 * Shows a leanback error screen over a spinner while a LocationInfoDownloadTask fetches info for
 * locationId, then dispatches pendingSignal and removes itself. onCreate adds the spinner. onStart
 * starts the task and listens on its finish signal. The listener removes the spinner, stores the
 * primary info, and then either drops a cancelled task, shows a Retry error, or finishes loading.
 * stateSaved, set in onSaveInstanceState and cleared in onStart, stops fragment transactions from
 * being committed after state is saved. finished lets onStop skip a second finishLoading and makes
 * onStart carry out a removal that was put off.
 */
package yo.tv;

import android.app.Fragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.leanback.app.ErrorFragment;

import app.core.DebugLog;
import app.event.Signal;

import rs.lib.mp.Flags;
import rs.lib.mp.Log2;
import rs.lib.mp.RsError;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.mp.locale.LocaleStrings;
import rs.lib.mp.task.TaskEvent;

import yo.app.R;
import yo.host.HostManager;
import yo.lib.mp.model.location.Location3;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoDownloadTask;

/**
 * Fragment that loads info for one location.
 */
public class LocationLoadFragment extends ErrorFragment {
	/**
	 * Null when no load is in progress; onStart throws if it is still set.
	 */
	private LocationInfoDownloadTask loadTask;
    /**
     * Set from getPrimaryInfo on every finish event, including cancelled and failed loads.
     */
    public LocationInfo location;
    public String locationId;
    public String locationName;
    /**
     * Dispatched with null by finishLoading: on success, when locationId is missing, and when the
     * fragment stops before loading ends.
     */
    public Signal pendingSignal;
    int retryCount = 0;
    private boolean finished;
    private boolean stateSaved;
	private SpinnerFragment spinnerFragment;

	public LocationLoadFragment() {
        this.pendingSignal = new Signal<>();
    }

    private EventListener<Event> loadListener = new EventListener<Event>() {

        @Override
        public void onEvent (Event e) {
            TaskEvent event = (TaskEvent) e;
	        // The spinner is removed on every finish event unless state is saved; onStart removes
	        // it later in that case.
	        if (!stateSaved) getFragmentManager().beginTransaction().remove(spinnerFragment).commit();
            location = loadTask.getPrimaryInfo();
            // finishLoading sets finished before it cancels a running task, so this branch only
            // detaches the listener and dispatches nothing itself.
            if (loadTask.isCancelled()) {
                loadTask.onFinishSignal.removeListener(this);
                loadTask = null;
                return;
            }
            RsError error = loadTask.getError();
            // On error the listener stays attached and loadTask is kept, so a later finish event
            // from the same task reaches this listener again.
            if (error != null) {
                event.markDispatched();
	            // The event's callback goes to the Retry button; retryLoad answers it later with
	            // onResult(true, true).
	            showError(event.getCallback(), error);
                return;
            }

            loadTask.onFinishSignal.removeListener(this);
            loadTask = null;
            finishLoading();
        }
    };

    private void showError(TaskEvent.Callback2 callback, Exception exception) {
        setTitle(this.locationName);
        setImageDrawable( this.getResources().getDrawable(R.drawable.lb_ic_sad_cloud, null));
		setMessage(LocaleStrings.translate("Network error"));
        setDefaultBackground(true);
        setButtonText(LocaleStrings.translate("Retry"));
        setButtonClickListener(view -> retryLoad(callback, view));
	}

    /**
     * Idempotent guard for onStop; dispatches pendingSignal, then removes this fragment and pops
     * the back stack, or leaves that to onStart when state is already saved.
     */
    private void finishLoading () {
	    // Set first so that onStop does not call this again and onStart, on a later start, only
	    // finishes the removal.
	    finished = true;
	    if (loadTask != null && loadTask.isRunning()) {
            loadTask.cancel();
        }
        pendingSignal.dispatch(null);
        // After state is saved, transactions are not committed here; onStart sees finished and
        // removes the spinner and this fragment in one transaction, then pops the back stack.
        if (stateSaved) return;
        getFragmentManager().beginTransaction().remove(this).commit();
        getFragmentManager().popBackStack();
        
    }

    private String getLoadingTitle () {
        return locationName + " - " + LocaleStrings.translate("Loading") + "...";
    }

    private void retryLoad(TaskEvent.Callback2 callback, View v) {
        // data is loading
        setTitle(getLoadingTitle());
        callback.onResult(true, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // data is loading
        setTitle(this.getLoadingTitle());
	    spinnerFragment = new SpinnerFragment();
	    // The spinner goes into main_dock in its own committed transaction, separate from this
	    // fragment.
	    getFragmentManager().beginTransaction().add(R.id.main_dock, spinnerFragment).commit();
    }

    @Override
	public void onStart() {
        super.onStart();
        stateSaved = false;
        if (finished) {
            getFragmentManager().beginTransaction().remove(spinnerFragment).remove(this).commit();
            getFragmentManager().popBackStack();
            return;
        }
        if (loadTask != null) throw new RuntimeException("myInfoLoadTask is not null");
		if (locationId == null) {
			// With Flags.extraFlag set, a missing id throws. Otherwise it is reported through
			// analyticsAssert2 and the fragment finishes as if loading had succeeded.
			if (Flags.extraFlag) {
				throw new RuntimeException("locationId is null, unexpected");
			}
			DebugLog.analyticsAssert2("LocationInfoLoadFragment.doStart(), locationId=null", Log2.stackTraceHere());
			finishLoading();
			return;
		}
        HostManager.getInstance().getModel().getLocationModel();
        Location3 info = new Location3(locationId);
        info.displayName = "LocationInfoLoadFragment";
        this.loadTask = new LocationInfoDownloadTask(info);
        // The listener is attached before start() so that no finish event can be missed.
        loadTask.onFinishSignal.addListener(this.loadListener);
        loadTask.start();
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		stateSaved = true;
	}

	@Override
	public void onStop() {
		super.onStop();
		if (!finished) finishLoading();
	}

	public static class SpinnerFragment extends Fragment {
		@Override
		public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			ProgressBar spinner = new ProgressBar(container.getContext());
			// Only a FrameLayout parent gets explicit size and centring from the spinner dimens;
			// any other parent applies its default layout params.
			if (container instanceof FrameLayout) {
				Resources res = getResources();
				int width = res.getDimensionPixelSize(R.dimen.spinner_width);
				int height = res.getDimensionPixelSize(R.dimen.spinner_height);
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height, Gravity.CENTER);
				spinner.setLayoutParams(lp);
			}

			return spinner;

		}
	}

}
