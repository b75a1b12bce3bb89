/*
 * Composes diagnostic and support emails and hands them to an email app chooser. Both
 * sendDetailedReport and sendSupportEmail take their subject from buildReport, which packs
 * version, edition, device, location, weather providers, option flags, landscape and coordinates
 * into one line. The detailed body adds device metrics, the log buffer tail, the location
 * repository, the location list and the options JSON. The support body is a localized prompt. host
 * supplies the Activity and AppController, and a missing email app ends in a toast.
 */
package yo.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Locale;

import app.core.DebugLog;
import app.core.DeviceProfile;
import app.json.JsonUtil;
import util.MemoryInfo;

import rs.lib.mp.Density;
import rs.lib.mp.LogBuffer;
import rs.lib.mp.download.InternetAccessLock;
import rs.lib.mp.locale.LocaleStrings;
import rs.lib.mp.time.Clock;
import rs.lib.mp.time.ClockFormat;
import rs.lib.mp.time.TimeFormat;
import rs.lib.util.CommonUtils;

import storage.res.landscape.remote.paths.ShortIdCodec;
import app.core.lib.model.server.ServerConfig;

import yo.app.AppController;
import yo.host.HostManager;
import yo.host.LandscapeIdResolver;
import yo.host.startup.HostModel;
import yo.host.startup.LicenseInfo;
import yo.host.startup.StoreConfig;
import yo.host.options.GeneralOptions;
import yo.host.options.NotificationOptions;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.model.repository.Options;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationManager2;
import yo.lib.mp.model.location.LocationSelector;
import yo.lib.mp.model.location.geo.GeoLocationInfo;

public class ReportSender {
	private final MainFragment host;

	public ReportSender(MainFragment host) {
		this.host = host;
	}

	public void sendDetailedReport() {
		LocationManager2 locationModel = HostManager.getInstance().getModel().getLocationModel();
		LocationInfo info = LocationInfoCollection.requireInfo(getYoApp().getModel().getLocationSelector().getMainInfoName());
		// buildReport replaces its header argument, so this text never appears in the subject.
		String report = buildReport("Android detailed report");
		Calendar.getInstance(Locale.getDefault()).get(Calendar.DST_OFFSET);
		TimeFormat format = ClockFormat.getFormat();
		long time = Clock.now();
		Clock.applyTimeZone(time, info.getTimeZoneOffset());
		format.format(time);
		String timeString = "" + ((int) Math.floor(time / 60000L) % 60);
		// Masking screenLayout yields Android's size class: 1 small, 2 normal, 3 large, 4 xlarge,
		// 0 undefined.
		int screenSize = getActivity().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

		// dpiId looks up the density name at index DeviceProfile.sizeClass.
		String body = "\nstore=" + StoreConfig.store
				+ "\nsdk_int=" + Build.VERSION.SDK_INT
				+ "\nserverUrl=" + ServerConfig.serverUrl
				+ "\n\ndensity=" + DeviceProfile.density + ", screenLayoutSize=" + screenSize + ", dpi=" + DeviceProfile.dpi + ", dpiId=" + Density.instance.getDensityNames()[DeviceProfile.sizeClass] + ", screen: " + DeviceProfile.getWidthPx() + "x" + DeviceProfile.getHeightPx() + ", clientId: " + GeneralOptions.getStringPref("client_id")
				+ "\n\n\n";

		if (LogBuffer.enabled) {
			String bufferString = LogBuffer.buffer;
			int LOG_SIZE = 100000;
			// Only the newest 100000 characters are kept. For example, a 150000-character buffer
			// gives cut 50000 and keeps characters 50000 to 150000, prefixed with "[cut]".
			if (bufferString.length() > LOG_SIZE) {
				int cut = Math.max(0, bufferString.length() - LOG_SIZE);
				bufferString =  "[cut]" + bufferString.substring(cut, cut + LOG_SIZE);
			}
			body += "\nlog...\n" + bufferString;
		}

		// Model dumps follow the log: the location repository JSON, the location collection and
		// the pretty-printed options.
		body += "LocationManager...\n" + locationModel.repository.buildJson();

		body += "Locations...\n" + LocationInfoCollection.INSTANCE.toString();

		body += JsonUtil.toPrettyString(Options.getRead().getJson());

		// SENDTO with mailto: data limits the chooser to apps that handle mailto.
		Intent intent = new Intent(android.content.Intent.ACTION_SENDTO);
		intent.setType("message/rfc822");
		intent.setData(Uri.parse("mailto:"));
		intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"android@mail.example"});
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, report);
		intent.putExtra(android.content.Intent.EXTRA_TEXT, body);
		try {
			host.startActivity(Intent.createChooser(intent, "Send mail..."));
		} catch(ActivityNotFoundException e) {
			Toast.makeText(getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
		}
	}

	public void sendSupportEmail() {
		String report = buildReport("YoWindow Report");

		String body = "";
		String name = LocaleStrings.translate("YoWindow Weather");

		body = name + "\n";

		body += LocaleStrings.translate("What exactly went wrong?") + " " + LocaleStrings.translate("We need a maximum of details.") + "\n";

		String language = LocaleStrings.getLanguageCode(LocaleStrings.getLanguage());
		// Appends a note on the spoken languages for any language code other than en and ru.
		if (!CommonUtils.safeEquals(language, "en") && !CommonUtils.safeEquals(language, "ru")) {
			body += "We speak English and Russian.\n";
		}
		body += "\n";

		Intent intent = new Intent(android.content.Intent.ACTION_SENDTO);
		intent.setType("message/rfc822");
		intent.setData(Uri.parse("mailto:"));
		intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, report);
		intent.putExtra(android.content.Intent.EXTRA_TEXT, body);
		try {
			host.startActivity(Intent.createChooser(intent, LocaleStrings.translate("Send mail") + "..."));
		} catch(ActivityNotFoundException e) {
			Toast.makeText(getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
		}
	}

	private String buildReport(String header) {
		String appVersion = "";
		// A missing package falls back to version "?" and logs the exception.
		try {
			PackageInfo pi = null;
			pi = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			appVersion = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			appVersion = "?";
			DebugLog.logThrowable(e);
		}

		LocationSelector locationSelector = getYoApp().getModel().getLocationSelector();
		String locationId = locationSelector.getLocationId();
		String infoId = locationSelector.getMainInfoName();

		// The selector's main info supplies the display name and, further down, the auto and
		// station parts.
		LocationInfo info = LocationInfoCollection.requireInfo(infoId);
		String locationInfo = info.getFullDisplayName();
		LicenseInfo licenseInfo = HostManager.getInstance().getModel().getInfoRegistry();
		HostManager.getInstance().getModel();

		String edition;
		// The edition code is "f" for free and "u" otherwise, plus "s" with an active
		// subscription; for example, version 5.0 with a paid active subscription reads "5.0us".
		edition = (HostModel.isFreeEdition()) ? "f" : "u";
		if (licenseInfo.hasSubscription() && licenseInfo.isSubscriptionActive()) {
			edition += "s";
		}
		header = LocaleStrings.translate("YoWindow Report") + " " + appVersion + edition + " " + Build.MANUFACTURER + "," + Build.MODEL + " A" + Build.VERSION.RELEASE + " " + infoId + " " + locationInfo;


		// auto, hms and ilocked mark, in turn, an automatic location, the store checked below and
		// locked internet access.
		if (info.isAuto()) {
			header += " auto";
		}

		if (StoreConfig.store == HostModel.Store.HUAWEI) {
			header += " hms";
		}

		if (InternetAccessLock.isLocked()) {
			header += " ilocked";
		}

		String suffix = null;
		LocationManager2 locationManager = HostManager.getInstance().getModel().getLocationModel();
		String current = locationManager.getInfoValue(locationId, "current");
		String forecast = locationManager.getInfoValue(locationId, "forecast");
		// Forecast and current both from "rallelix" collapse to one token; otherwise the current and
		// forecast providers are listed separately.
		if ("rallelix".equals(forecast)) {
			if ("rallelix".equals(current)) {
				suffix = " " + "rallelix";
			}
			else if ("rallelix-nowcasting".equals(current)) {
				suffix = " " + "rallelix-nowcasting";
			}
		}

		// Without the collapsed token, forecast is appended first and current after it with two
		// spaces, giving for example " forecast=x  current=y"; a null current adds a single space.
		if (suffix == null) {
			suffix = current == null ? " " : "  current=" + current;
			if (forecast != null) {
				header += " forecast=" + forecast;
			}
		}

		if (suffix != null) {
			header += suffix;
		}
		if (info.getStation() != null) {
			header += " station=" + info.getStation().getId();
		}

		header += " " + ServerConfig.getSummary();

		if (MemoryInfo.isInstalledOnSdCard(getActivity())) {
			header += " SD";
		}
		// "!t" marks that notifications or temperature notifications are off; n is the activity
		// session count.
		if (!(NotificationOptions.isEnabled() && NotificationOptions.isTemperatureEnabled())) {
			header += " !t";
		}
		header += " n=" + GeneralOptions.getActivitySessionCount();

		LandscapeIdResolver helper = HostManager.getInstance().getSessionHelper();
		String normalizedId = helper.resolveLocationId(locationId);
		String landscapeId = helper.resolveNullableId(normalizedId);
		// The village landscape adds nothing. Random landscapes show "#random/" plus a short id;
		// others show "#" plus a short id when one exists, else the manifest name, else "picture
		// landscape".
		if (!CommonUtils.safeEquals(normalizedId, "com.yowindow.village")) {
			String landscapeCardText;
			if ("#random".equals(normalizedId)) {
				landscapeCardText = "#random/" + ShortIdCodec.toShortId(landscapeId);
			}
			else if (ShortIdCodec.hasShortId(landscapeId)) {
				landscapeCardText = "#" + ShortIdCodec.toShortId(landscapeId);
			}
			else {
				LandscapeInfo landscapeInfo = LandscapeInfoCollection.get(landscapeId);
				landscapeCardText = landscapeInfo != null && landscapeInfo.getManifest() != null ? landscapeInfo.getManifest().getName() : "picture landscape";
			}
			header += " " + landscapeCardText;
		}

		// Coordinates come from the IP location source and are added only while the location
		// manager is enabled.
		if (locationManager.isEnabled())
		{
			GeoLocationInfo geo = locationManager.getIpLocationSource();
			// Locale.US keeps a decimal point in every locale, so 12.345678 prints as 12.3457.
			header += " " + String.format(Locale.US, "%.4f", geo.getLatitude()) + "," + String.format(Locale.US, "%.4f", geo.getLongitude());
		}

		return header;
	}

	private AppController getYoApp() {
		return host.getAppController();
	}

	private Activity getActivity() {
		return host.getActivity();
	}
}
