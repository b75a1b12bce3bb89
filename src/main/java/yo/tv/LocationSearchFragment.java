/*
 * Lets the user search for a location on a TV screen and returns the chosen one to the calling
 * activity. A typed or submitted query of three or more characters waits 300 ms in the shared
 * PendingSearchTask. startSearch then downloads JSON from the location server, and searchListener
 * turns it into rows in resultsAdapter. Clicking a result calls loadLocationInfo, which either
 * finds cached info or pushes a LocationLoadFragment whose signal reaches infoListener. Both paths
 * end in finishWithLocation, which sets an OK result with the id and name and finishes the
 * activity. A failed download leaves an error row whose click restarts the task through
 * retryHandler.
 */
package yo.tv;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.MarginLayoutParamsCompat;
import androidx.core.view.ViewCompat;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

import app.core.DebugLog;
import app.json.JsonUtil;

import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.mp.RsError;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.mp.json.JsonDownloadTask;
import rs.lib.mp.json.JsonValues;
import rs.lib.mp.locale.LocaleStrings;
import rs.lib.mp.task.TaskEvent;
import rs.lib.util.CommonUtils;
import rs.lib.util.StringUtils;

import yo.app.R;
import yo.lib.model.server.LocationServer;
import yo.lib.mp.model.location.LocationIds;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.tv.search.TvSearchFragment;

public class LocationSearchFragment extends TvSearchFragment implements TvSearchFragment.SearchQueryListener {
	/**
	 * Last query passed to startSearch; searchListener reads it to decide whether to show the
	 * nothing-found row.
	 */
	private String query;
	private String serverUrl;
	private String language;
	/**
	 * The download in flight: set by startSearch, nulled after a successful or cancelled finish,
	 * and kept after an error so that the retry reuses it.
	 */
	private JsonDownloadTask searchLoader;
	private ArrayObjectAdapter resultsAdapter;
	private EventListener searchListener = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			TaskEvent te = (TaskEvent) event;
			JsonDownloadTask loader = searchLoader;
			RsError error = loader.getError();
			resultsAdapter.clear();
			if (error != null) {
				DebugLog.logDebug("onLoadFinish(), error...\n" + error.getMessage());
				te.markDispatched();
				Row item = new Row(new SearchResultItem("error", LocaleStrings.translate("Network error") + ". " + LocaleStrings.translate("Click to try again."), null));
				resultsAdapter.add(item);
				// the listener stays attached so that the task can be retried from the error row
				retryHandler = te.getCallback();
				lastError = error;
				return;
			}
			// Only a finish without an error detaches the listener and releases the loader.
			searchLoader.onFinishSignal.removeListener(this);
			searchLoader = null;
			if (loader.isCancelled()) return;
			boolean showIfEmpty = StringUtils.Companion.isEmpty(query);
			JsonArray jsonArray = loader.getJsonArray();
			Row item = null;
			if (jsonArray.size() == 0) {
				// The nothing-found row appears for an empty query or one longer than two
				// characters; for example, "Pa" with no hits shows no row, while "Par" shows it.
				if (showIfEmpty || query.length() > 2) {
					item = new Row(new SearchResultItem("info", LocaleStrings.formatString("Nothing was found for \"{0}\"", query), null));
					resultsAdapter.add(item);
				}
			}

			int n = jsonArray.size();
			for (int i = 0; i < n; i++) {
				JsonObject jo = (JsonObject) jsonArray.get(i);
				// Each row keeps the whole object as a JSON string so that the click listener can
				// parse it again; the id comes from geoname_id and the label from value.
				String id = JsonValues.getString(jo, "geoname_id");
				String name = JsonValues.getString(jo, "value");
				String json = JsonValues.toJsonString(jo);
				item = new Row(new SearchResultItem(id, name, json));
				resultsAdapter.add(item);
			}
		}
	};
	private LocationLoadFragment infoFragment;
	private EventListener infoListener = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			// Detaching the listener and nulling infoFragment first lets a later loadLocationInfo
			// pass its one-load-at-a-time check.
			infoFragment.pendingSignal.removeListener(this);
			String id = infoFragment.locationId;
			LocationInfo info = infoFragment.location;
			infoFragment = null;
			// A null location ends the flow without a result, and the activity stays open.
			if (info != null) {
				finishWithLocation(id, info);
			}
		}
	};
	private final Handler handler = new Handler();
	/**
	 * A single reused Runnable, so removeCallbacks(pendingSearch) cancels whatever search is still
	 * waiting.
	 */
	private PendingSearchTask pendingSearch = new PendingSearchTask();
	private TextView hintView;
	private RsError lastError;
	/**
	 * Taken from the failed task's event; clicking the error row calls it to restart the download.
	 */
	private TaskEvent.Callback2 retryHandler;
	private String pendingLocationId;
	private String pendingLocationName;


	private boolean hasPermission(final String permission) {
		final Context context = getActivity();
		return context.getPackageManager().checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
	}
	private void startSpeechRecognition() {
		try {
			// onActivityResult matches request code 16 again to take the spoken text.
			startActivityForResult(getRecognizerIntent(), 16);
		} catch (ActivityNotFoundException e) {
			DebugLog.logSevereWithException("Cannot find activity for speech recognizer", e);
		}
	}

	private void finishWithLocation(String locationId, LocationInfo info) {
		if (info == null) {
			DebugLog.logStackTrace("info is null, skipped");
			return;
		}
		locationId = LocationIds.normalizeId(locationId);
		Intent intent = new Intent();
		intent.putExtra("extraLocationId", locationId);
		// Takes the name from pendingLocationName, which loadLocationInfo sets on every click.
		intent.putExtra("extraName", pendingLocationName);
		getActivity().setResult(Activity.RESULT_OK, intent);
		getActivity().finish();
	}

	/**
	 * Uses cached info if it exists; otherwise it shows LocationLoadFragment and finishes once
	 * that fragment signals.
	 */
	private void loadLocationInfo(String locationId, String name) {
		// On a cache hit it finishes at once without showing the load fragment.
		LocationInfo info = LocationInfoCollection.findInfo(locationId);
		if (info != null) {
			pendingLocationName = name;
			finishWithLocation(locationId, info);
			return;
		}
		pendingLocationId = locationId;
		pendingLocationName = name;
		// Only one LocationLoadFragment may run at a time; infoListener clears infoFragment when
		// that fragment signals.
		if (infoFragment != null) {
			throw new RuntimeException("Another instance of LocationInfoLoadFragment is still running");
		}
		infoFragment = new LocationLoadFragment();
		infoFragment.locationId = locationId;
		infoFragment.locationName = name;
		infoFragment.pendingSignal.addListener(infoListener);
		// The fragment replaces the content of main_dock and goes on the back stack, so Back
		// returns to the search.
		getFragmentManager().beginTransaction().replace(R.id.main_dock, infoFragment).addToBackStack(null).commit();
	}

	private void startSearch(String query) {
		this.query = query;
		if (searchLoader != null) searchLoader.cancel();
		String url = LocationServer.geti().composeLocationSearchUrl(serverUrl, query, language, 100, "tv");
		// A null URL aborts before any Loading row is added.
		if (url == null) return;
		// This row stays until searchListener clears the adapter when the download finishes.
		Row item = new Row(new SearchResultItem("info", LocaleStrings.translate("Loading") + "...", null));
		resultsAdapter.add(item);
		searchLoader = new JsonDownloadTask(url);
		searchLoader.onFinishSignal.addListener(searchListener);
		searchLoader.start();
	}

	@Override
	public boolean onQueryTextChange(String newQuery) {
		resultsAdapter.clear();
		hintView.setVisibility(View.GONE);
		// Any change drops the waiting search and the running download before the new query is
		// checked.
		handler.removeCallbacks(pendingSearch);
		if (searchLoader != null) searchLoader.cancel();
		// A query of 1 or 2 characters is too short; with the pending search cancelled above, the
		// change is reported as unhandled.
		boolean showHint = !StringUtils.Companion.isEmpty(newQuery) && newQuery.length() < 3;
		if (showHint) {
			return false;
		}
		// An empty query starts nothing and leaves the list empty. A longer query is searched 300
		// ms later unless another change comes first; typing "Ber" and then "Berl" within 300 ms
		// searches only "Berl".
		if (!TextUtils.isEmpty(newQuery)) {
			pendingSearch.query = newQuery;
			handler.postDelayed(pendingSearch, 300);
		}
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String newQuery) {
		resultsAdapter.clear();
		handler.removeCallbacks(pendingSearch);
		if (searchLoader != null) searchLoader.cancel();

		boolean showHint = !StringUtils.Companion.isEmpty(newQuery) && newQuery.length() < 3;
		// Unlike a typed change, a submitted short query shows the hint instead of hiding it.
		hintView.setVisibility(showHint ? View.VISIBLE : View.GONE);
		if (showHint) {
			// place the hint below the search bar, aligned with the start of the search text
			int padding = getResources().getDimensionPixelSize(R.dimen.base_content_margin);
			// x sums the speech orb's start margin and width with the start margins of the search
			// bar items and the text editor; for example, 16 + 48 + 8 + 0 puts the hint at x = 72
			// px.
			int x = 0;
			View view = getSpeechOrbView();
			if (view.getLayoutParams() instanceof  ViewGroup.MarginLayoutParams) x += MarginLayoutParamsCompat.getMarginStart((ViewGroup.MarginLayoutParams)view.getLayoutParams());
			x += view.getWidth();
			view = getSearchBarItemsView();
			if (view.getLayoutParams() instanceof  ViewGroup.MarginLayoutParams) x += MarginLayoutParamsCompat.getMarginStart((ViewGroup.MarginLayoutParams)view.getLayoutParams());
			view = getSearchTextEditor();
			if (view.getLayoutParams() instanceof  ViewGroup.MarginLayoutParams) x += MarginLayoutParamsCompat.getMarginStart((ViewGroup.MarginLayoutParams)view.getLayoutParams());

			RelativeLayout hintLayout = getSearchBarLayout();
			// y is the search bar's top margin plus its height plus base_content_margin; for
			// example, 0 + 60 + 24 = 84 px.
			int y = 0;
			if (hintLayout.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) y += ((ViewGroup.MarginLayoutParams)hintLayout.getLayoutParams()).topMargin;
			y += hintLayout.getHeight();
			y += padding;
			ViewCompat.setX(hintView, x);
			ViewCompat.setY(hintView, y);
		}
		// A short query leaves the pending search cancelled above; a valid one is debounced like a
		// typed change.
		if (showHint) {
			return false;
		}
		if (!TextUtils.isEmpty(newQuery)) {
			pendingSearch.query = newQuery;
			handler.postDelayed(pendingSearch, 300);
		}
		return true;
	}

	@Override
	public ObjectAdapter getResultsAdapter() {
		return resultsAdapter;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful result of the request from startSpeechRecognition is used, and its
		// data goes to setSearchQuery.
		if (requestCode == 16 && resultCode == Activity.RESULT_OK) {
			setSearchQuery(data, true);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(" - " + LocaleStrings.translate("Location Search"));
		serverUrl = getActivity().getIntent().getStringExtra("extraLocationServerUrl");
		// The server URL is required, while the language extra may be absent and is passed to the
		// URL builder as it is.
		if (serverUrl == null) throw new RuntimeException("myServerUrl is null");
		language = getActivity().getIntent().getStringExtra("extraLanguage");
		resultsAdapter = new ArrayObjectAdapter(new LocationSearchResultPresenter());
		setSearchQueryListener(this);

		setOnItemViewClickedListener(new ResultClickListener());

		// The callback that launches the recognizer activity is set only when the app has not been
		// granted RECORD_AUDIO.
		if (!hasPermission(Manifest.permission.RECORD_AUDIO)) {
			setSpeechRecognitionCallback(() -> startSpeechRecognition());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The hint view is looked up in the activity's layout rather than in this fragment's view,
		// so the activity must already contain it.
		hintView = (TextView) getActivity().findViewById(R.id.search_underline_hint);
		hintView.setText(LocaleStrings.translate("Enter at least 3 characters"));
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onPause() {
		// Removing every queued callback and cancelling the download keeps a waiting search from
		// starting while the fragment is paused.
		handler.removeCallbacksAndMessages(null);
		if (searchLoader != null) searchLoader.cancel();
		super.onPause();
	}

	/**
	 * Row header for one result: type is "error", "info" or the geoname id, and json is null for
	 * the error and info rows.
	 */
	private static class SearchResultItem extends HeaderItem {

		public String text;
		public String type;
		public String json;

		public SearchResultItem(String type, String text, String json) {
			super(text);

			this.text = text;
			this.type = type;
			this.json = json;
		}

		@Override
		public String toString() {
			return text;
		}
	}

	private final class ResultClickListener implements OnItemViewClickedListener {
		@Override
		public void onItemClicked(Presenter.ViewHolder holder, Object item, RowPresenter.ViewHolder rowHolder, Row row) {
			SearchResultItem srItem = (SearchResultItem) item;
			// An error row restarts the failed task through retryHandler and clears the list,
			// while info rows do nothing.
			if (CommonUtils.safeEquals(srItem.type, "error")) {
				retryHandler.onResult(true, true);
				resultsAdapter.clear();
				return;
			}
			if (CommonUtils.safeEquals(srItem.type, "info")) return;
			JSONObject joResult = null;
			try {
				// A parse failure is only logged and leaves joResult null.
				joResult = new JSONObject(srItem.json);
			} catch (JSONException e) {
				DebugLog.logThrowable((e));
			}
			String id = JsonUtil.getString(joResult, "geoname_id");
			id = LocationIds.normalizeId(id);
			String name = JsonUtil.getString(joResult, "name");
			loadLocationInfo(id, name);
		}
	}

	/**
	 * Posted with a 300 ms delay; query is overwritten before each post, so the search runs with
	 * the latest text.
	 */
	private class PendingSearchTask implements Runnable {
		public String query;
		
		@Override
		public void run() {
			startSearch(query);
		}
	}

}
