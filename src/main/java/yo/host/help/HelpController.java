/*
 * Runs a chain of help dialogs: show() builds a small tree of HelpPage nodes (a list root and its
 * leaf topics), locks phones to portrait and opens the root. openPage() replaces any open dialog
 * with a new one whose content depends on the page id or type, and tracks it in currentPage so the
 * back key can walk up the tree. Leaf pages lead on to weather-source settings, location search or
 * an external article. The selection signal is dispatched with null when the user leaves the chain
 * by dismissing a dialog or through resetSelection; dismissals done by the code itself stay silent
 * because dismissDialog() removes the listener first.
 */
package yo.host.help;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import app.core.DebugLog;
import app.core.DeviceProfile;
import util.MemoryInfo;
import app.event.Signal;

import app.weather.current.WeatherServices;

import rs.lib.mp.Analytics2;
import rs.lib.mp.locale.LocaleStrings;

import yo.activity.MainFragment;
import yo.app.ActivityResultController;
import yo.app.R;
import yo.host.HostManager;
import yo.host.ui.weather.CurrentWeatherSettingsActivity;
import yo.host.ui.weather.ForecastWeatherSettingsActivity;
import yo.host.ui.weather.WeatherSettingsController;
import yo.lib.mp.model.location.LocationSelector;
import yo.lib.mp.model.location.Station;

/**
 * Shows help dialog chain.
 */
public class HelpController {

	/**
	 * Owning fragment; supplies the activity, controllers and navigation. Set to null by detach().
	 */
	private MainFragment host;
	/**
	 * The one dialog currently shown, or null. Only dismissDialog() clears it.
	 */
	private AlertDialog dialog;
	/**
	 * Page whose dialog is showing. goBack() and onDialogDismissed() read it, and it becomes null
	 * once back is pressed on the root.
	 */
	private HelpPage currentPage;
	private HelpPage rootPage;
	/**
	 * Fires with null when the help flow ends, whether through a user dismissal or
	 * resetSelection().
	 */
	public Signal selection = new Signal<>();
	/**
	 * Runs after onDialogDismissed() inside the combined listener that openPage() installs, so a
	 * user dismissal first restores orientation and then reports the end of the flow.
	 */
	private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {

		@Override
		public void onDismiss(DialogInterface dialog) {
			selection.dispatch(null);
		}
	};
	/**
	 * "Change" button on the current-weather page. It closes the dialog without firing selection
	 * and restores orientation before launching the settings screen.
	 */
	private View.OnClickListener currentChangeListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Analytics2.logEvent("help_current_change", null);
			dismissDialog();
			unlockOrientation();
			Intent intent = new Intent(host.getContext(), CurrentWeatherSettingsActivity.class);
			intent.putExtra("allow_station_settings", false);
			ActivityResultController router = host.getActivityResultController();
			// One-shot listener, so each tap applies settings for just one result; weatherSettings
			// was created in show() before any page could be opened.
			router.resultEvent.addOnceListener(e -> onResultEvent(e));
			router.startWithDefaultCode(host, intent);
		}

		// Runs on any result from the settings screen, whatever its code, and then re-applies the
		// settings loaded in show().
		private void onResultEvent(ActivityResultController.ActivityResultEvent e) {
			host.leaveSearchMode();
			weatherSettings.apply();
		}
	};

	/**
	 * Same flow as currentChangeListener, but for the forecast source and without the
	 * station-settings extra.
	 */
	private View.OnClickListener forecastChangeListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Analytics2.logEvent("help_forecast_change", null);
			dismissDialog();
			unlockOrientation();
			Intent intent = new Intent(host.getContext(), ForecastWeatherSettingsActivity.class);
			ActivityResultController router = host.getActivityResultController();
			router.resultEvent.addOnceListener(e -> onResultEvent(e));
			router.startWithDefaultCode(host, intent);
		}

		private void onResultEvent(ActivityResultController.ActivityResultEvent e) {
			host.leaveSearchMode();
			weatherSettings.apply();
		}
	};
	/**
	 * Created and loaded afresh on each show(); the settings-screen result handlers apply it.
	 */
	private WeatherSettingsController weatherSettings;
	/**
	 * "Find your location" button; it ends the help flow (signal included) and then opens location
	 * search.
	 */
	private View.OnClickListener wrongLocationListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Analytics2.logEvent("help_wrong_location_search_home", null);
			resetSelection();
			host.openLocationSearchIfEmpty(true);
		}
	};

	public HelpController(MainFragment host) {
		this.host = host;
	}

	/**
	 * Clears any orientation request, undoing lockOrientation(). It runs on tablets too, where
	 * nothing was locked.
	 */
	private void unlockOrientation() {
		DebugLog.logTagged("HelpController", "unlockOrientationIfPossible:");
		Activity mainActivity = host.getMainActivity();
		mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	/**
	 * Fills the "weather doesn't match" page. It uses generic explanations and the current
	 * provider name, unless the main location's station is a PWS or MADIS one. In that case the
	 * text warns about reliability and the station's name replaces the provider name.
	 */
	private void fillCurrentPage(AlertDialog.Builder dialogBuilder) {
		LocationSelector locationInfo = getLocationInfo();
		View content = LayoutInflater.from(host.getMainActivity()).inflate(R.layout.help_page_weather_provider, null);
		TextView text = (TextView) content.findViewById(R.id.text);
		String source = LocaleStrings.translate("Usually, the weather doesn't match when:") +
			"\n\u2022 " + LocaleStrings.translate("The closest weather station is far away.") +
			"\n\u2022 " + LocaleStrings.translate("The weather often changes during the day.");
		boolean isPws = false;
		// Station may be null, in which case the page is treated as non-PWS.
		Station station = locationInfo.getMainInfo().getStation();
		if (station != null) {
			isPws = station.isPwsOrMadis();
		}
		if (isPws) {
			source = LocaleStrings.translate("The weather is reported from a Private Weather Station.") + " " + LocaleStrings.translate("This station may not be reliable.") + "\n\n" + LocaleStrings.translate("We strongly advise you to change the weather source.");
		}
		text.setText(source);

		String currentId = locationInfo.getLocationManager().getWeatherValue(locationInfo.getLocationId(), "current");
		String currentProviderName = WeatherServices.getProviderName("current", currentId);

		String s = isPws ? station.getName() : currentProviderName;
		TextView location = (TextView) content.findViewById(R.id.location);
		// Produces e.g. "Paris. Current weather: <b>Name</b>"; the value is bolded through HTML,
		// so it is not escaped.
		location.setText(Html.fromHtml(getLocationName() + ". " + LocaleStrings.translate("Current weather") + ": <b>" + s + "</b>"));
		TextView provider = (TextView) content.findViewById(R.id.provider);
		provider.setVisibility(View.GONE);
		Button button = (Button) content.findViewById(R.id.button);
		button.setText(LocaleStrings.translate("Change"));
		button.setOnClickListener(currentChangeListener);
		dialogBuilder.setView(content);

	}

	/**
	 * Forecast counterpart of fillCurrentPage(), without the station check; it always shows the
	 * forecast provider name.
	 */
	private void fillForecastPage(AlertDialog.Builder dialogBuilder) {
		LocationSelector locationInfo = getLocationInfo();
		View content = LayoutInflater.from(host.getMainActivity()).inflate(R.layout.help_page_weather_provider, null);
		TextView text = (TextView) content.findViewById(R.id.text);
		text.setText(
			LocaleStrings.translate("Unfortunately, even today, scientists can't predict the weather with 100% accuracy.") +
				"\n\n" + LocaleStrings.translate("If the weather forecast is constantly wrong, try to change the weather service."));
		String forecastId = locationInfo.getLocationManager().getWeatherValue(locationInfo.getLocationId(), "forecast");
		String providerName = WeatherServices.getProviderName("forecast", forecastId);
		TextView location = (TextView) content.findViewById(R.id.location);
		location.setText(Html.fromHtml(getLocationName() + ". " + LocaleStrings.translate("Weather forecast") + ": <b>" + providerName + "</b>"));
		TextView provider = (TextView) content.findViewById(R.id.provider);
		provider.setVisibility(View.GONE);
		Button button = (Button) content.findViewById(R.id.button);
		button.setText(LocaleStrings.translate("Change"));
		button.setOnClickListener(forecastChangeListener);
		dialogBuilder.setView(content);

	}

	/**
	 * Builds the list page. Rows come straight from page.children, so it must only be called for
	 * pages that have children (pageType 1). A tap on row i opens children.get(i).
	 */
	private void fillListPage(AlertDialog.Builder dialogBuilder, HelpPage page) {
		List list = new ArrayList();
		for (HelpPage child : page.children) {
			list.add(child.title);
		}
		CharSequence items[] = new CharSequence[list.size()];
		list.toArray(items);
		View content = LayoutInflater.from(host.getMainActivity()).inflate(R.layout.help_page_list, null);
		// Row views are recycled through the convertView argument; each row shows the child's text
		// and optional icon.
		BaseAdapter adapter = new BaseAdapter() {

			@Override
			public HelpPage getItem(int i) {
				return page.children.get(i);
			}

			@Override
			public int getCount() {
				return page.children.size();
			}

			@Override
			public View getView(int position, View view, ViewGroup parent) {
				View result = view;
				if (result == null) {
					result = LayoutInflater.from(host.getMainActivity()).inflate(R.layout.help_page_list_item, parent, false);
				}
				// This local page is the child for this row and shadows the method's page
				// parameter.
				HelpPage page = getItem(position);
				TextView text = (TextView) result.findViewById(R.id.title);
				text.setText(page.text);
				ImageView icon = (ImageView) result.findViewById(R.id.icon);
				// An iconRes of 0 means no icon. INVISIBLE rather than GONE keeps row text aligned
				// with rows that do have an icon.
				icon.setVisibility(page.iconRes == 0 ? View.INVISIBLE : View.VISIBLE);
				if (page.iconRes > 0) {
					icon.setImageResource(page.iconRes);
				}
				return result;
			}

			@Override
			public long getItemId(int i) {
				return i;
			}
		};
		ListView listView = (ListView) content.findViewById(R.id.list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener((parent, itemView, position, id) -> onPageItemClick(page, parent, itemView, position, id));
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		dialogBuilder.setView(content);

		// Only the root (id 100) adds the "Report issue" action below the list.
		if (page.pageId == 100) {
			View section = content.findViewById(R.id.action_section);
			section.setVisibility(View.VISIBLE);
			section.setOnClickListener(v -> onReportIssueClick(v));
			ImageView icon = (ImageView) content.findViewById(R.id.icon);
			icon.setImageResource(R.drawable.ic_send_grey600_24dp);
			TextView title = (TextView) content.findViewById(R.id.title);
			title.setText(LocaleStrings.translate("Report issue"));
		}
	}

	/**
	 * Rebuilds the tree on every show(). The root (id 100, type 1) always gets the current-weather
	 * (2) and forecast (3) topics. "Location is wrong" (4) is added only when the location model
	 * is enabled, and the widget topic (5) only for Cyrillic locales, with a fixed untranslated
	 * title and no icon.
	 */
	private void buildRootPage() {
		HelpPage root = new HelpPage();
		this.rootPage = root;
		root.pageId = 100;
		root.pageType = 1;
		root.title = LocaleStrings.translate("What happened?");

		String title = LocaleStrings.translate("Weather on screen doesn't match weather outside");
		HelpPage child = new HelpPage();
		child.pageId = 2;
		child.pageType = 2;
		child.title = title;
		child.text = title;
		child.iconRes = R.drawable.ic_cloud_queue_grey_24dp;
		root.addChild(child);

		title = LocaleStrings.translate("Forecast doesn't come true");
		child = new HelpPage();
		child.pageId = 3;
		child.pageType = 2;
		child.title = title;
		child.text = title;
		child.iconRes = R.drawable.ic_cloud_queue_grey_24dp;
		root.addChild(child);

		boolean usePersonalLocation = HostManager.getInstance().getModel().getLocationModel().isEnabled();

		if (usePersonalLocation) {
			title = LocaleStrings.translate("Location is wrong");
			child = new HelpPage();
			child.pageId = 4;
			child.pageType = 2;
			child.title = title;
			child.text = title;
			child.iconRes = R.drawable.ic_my_location_grey_24dp;
			root.addChild(child);
		}

		if (LocaleStrings.isCyrillicLocale()) {
			child = new HelpPage();
			child.pageId = 5;
			child.pageType = 2;
			title = "Виджет не обновляется";
			child.title = title;
			child.text = title;
			root.addChild(child);
		}
	}

	/**
	 * One node of the help tree. pageType 1 means a list of children and 2 a leaf; pageId picks
	 * which leaf content openPage() builds.
	 */
	private static class HelpPage {
		public int pageId;

		public int pageType;

		public String title;

		public String text;

		/**
		 * Android drawable resource id.
		 */
		public int iconRes;

		/**
		 * Stays null until the first addChild(), so leaves have no list at all.
		 */
		private List<HelpPage> children;

		public HelpPage parent;

		/**
		 * Appends the child and sets its parent back-link; goBack() depends on this link.
		 */
		public void addChild(HelpPage child) {
			if (children == null) {
				children = new ArrayList();
			}
			children.add(child);
			child.parent = this;
		}

		/**
		 * Used only in the debug log lines of openPage() and onDialogDismissed().
		 */
		public String toString() {
			return super.toString() + String.format(": type=%d, title=%s", pageType, title);
		}
	}

	/**
	 * Leaf page for a wrong automatic location; its button hands over to manual location search.
	 */
	private void fillLocationPage(AlertDialog.Builder dialogBuilder) {
		View content = LayoutInflater.from(host.getMainActivity())
			.inflate(R.layout.help_page_text_with_action, null);
		TextView text = (TextView) content.findViewById(R.id.text);
		text.setText(LocaleStrings.translate("Unfortunately, automatic location search may be incorrect.") +
			"\n\n" + LocaleStrings.translate("Try to find your place manually."));
		Button button = (Button) content.findViewById(R.id.button);
		button.setText(LocaleStrings.translate("Find your location"));
		button.setOnClickListener(wrongLocationListener);
		dialogBuilder.setView(content);

	}

	/**
	 * Ends the flow on purpose: it closes the dialog silently, restores orientation, then fires
	 * selection itself.
	 */
	private void resetSelection() {
		dismissDialog();
		unlockOrientation();
		selection.dispatch(null);
	}

	/**
	 * Removes the dismiss listener before dismissing, so this close neither fires selection nor
	 * restores orientation; callers that need either must do it themselves.
	 */
	private void dismissDialog() {
		Dialog dialog = this.dialog;
		if (dialog != null) {
			dialog.setOnDismissListener(null);
			this.dialog.dismiss();
			this.dialog = null;
		}
	}

	private LocationSelector getLocationInfo() {
		return host.getGlController().getLocationSelector();
	}

	private String getLocationName() {
		return host.getGlController().getLocationSelector().getMainInfo().getFullDisplayName();
	}

	/**
	 * Back from a child reopens its parent. Back on the root only clears currentPage, and the
	 * dialog's own back handling then dismisses it, which makes onDialogDismissed() restore
	 * orientation.
	 */
	private void goBack() {
		if (currentPage == null) {
			return;
		}
		HelpPage parent = currentPage.parent;
		if (parent == null) {
			currentPage = null;
			return;
		}
		openPage(parent);
	}

	private void onPageItemClick(HelpPage parent, AdapterView adapterView, View view, int position, long id) {
		openPage(parent.children.get(position));
	}

	private void onReportIssueClick(View view) {
		Analytics2.logEvent("report_issue", null);
		resetSelection();
		host.getDialogsController().openReportIssue();
	}

	/**
	 * Acts on key-up only and returns false, leaving the event to the dialog's normal handling as
	 * well.
	 */
	private boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			goBack();
		}
		return false;
	}

	/**
	 * Restores orientation only when the dismissed dialog belongs to the current page or no page
	 * remains, e.g. a tap outside the root dialog.
	 */
	private void onDialogDismissed(HelpPage page, DialogInterface dialog) {
		DebugLog.logFormattedTagged("HelpController", "onDismiss: %s",  page);
		if (currentPage == page || currentPage == null) {
			unlockOrientation();
		}
	}


	/**
	 * Locks only phones to portrait; USER_PORTRAIT needs API 18, so older systems get plain
	 * PORTRAIT.
	 */
	private void lockOrientation() {
		if (!DeviceProfile.isPhone) {
			return;
		}
		DebugLog.logTagged("HelpController", "lockOrientation:");
		Activity activity = host.getMainActivity();
		if (Build.VERSION.SDK_INT < 18) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			return;
		}
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
	}

	/**
	 * Always closes the previous dialog first, so at most one help dialog exists. Page 5 shows no
	 * dialog; it opens an external article and ends the flow. Other pages get content by id (2, 3,
	 * 4) or, for type 1, a child list.
	 */
	private void openPage(HelpPage page) {
		DebugLog.logFormattedTagged("HelpController", "openPage: %s", page);
		dismissDialog();
		if (page.pageId == 5) {
			Analytics2.logEvent("help_widget_update_problem", null);
			MemoryInfo.openUrl("https://support.example/articles/widget-update-problem");
			resetSelection();
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(host.getMainActivity());
		if (!TextUtils.isEmpty(page.title)) {
			builder.setTitle(page.title);
		}
		if (page.pageId == 2) {
			Analytics2.logEvent("help_current", null);
			fillCurrentPage(builder);
		} else if (page.pageId == 3) {
			Analytics2.logEvent("help_forecast", null);
			fillForecastPage(builder);
		} else if (page.pageId == 4) {
			Analytics2.logEvent("help_wrong_location", null);
			fillLocationPage(builder);
		} else if (page.pageType == 1) {
			fillListPage(builder, page);

		}
		// Installed on every dialog, so the back key always walks up the tree.
		builder.setOnKeyListener((dialog, keyCode, event) -> onKey(dialog, keyCode, event));
		dialog = builder.create();
		// Chains the per-page orientation handling with the shared listener that reports the end
		// of the flow.
		dialog.setOnDismissListener(dialogInterface -> {
			onDialogDismissed(page, dialogInterface);
			dismissListener.onDismiss(dialogInterface);
		});
		// Set before show() so goBack() and onDialogDismissed() see this page as current.
		this.currentPage = page;
		dialog.show();
	}

	/**
	 * Drops the host reference.
	 */
	public void detach() {
		this.host = null;
	}

	/**
	 * Entry point; the order matters, since the settings must be ready and the tree built before
	 * the root page opens.
	 */
	public void show() {
		Analytics2.logEvent("help_open", null);
		weatherSettings = new WeatherSettingsController();
		weatherSettings.loadLocation();
		buildRootPage();
		lockOrientation();
		openPage(rootPage);
	}
}
