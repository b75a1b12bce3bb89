/*
 * Holds geolocation state: coordinates, altitude, accuracy, location id, landscape, provider ids,
 * season id and city-id timestamps, and it batches changes to that state. Setters that see a new
 * value create a pending LocationUpdateFlags through getUpdate. fireChanges sends that batch once
 * as a DeltaEvent on changes and clears it, so several setter calls produce one event.
 * loadFromJson and fillJson use the same keys, with timestamps stored as GMT strings. With debug
 * mode on, every accessor first calls checkThread.
 */
package yo.lib.mp.model.location.geo;

import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.Crashlytics;
import rs.lib.mp.Log2;
import rs.lib.mp.PlatformUtils;
import rs.lib.mp.x.DeltaEvent;
import rs.lib.mp.x.Event;
import app.event.Signal;
import rs.lib.mp.json.JsonValues;
import rs.lib.mp.time.Clock;

import yo.lib.mp.model.location.LocationManager2;

public final class GeoLocationInfo {
	private double altitude;
	private double latitude;
	private double longitude;
	private float accuracy;
	private String landscape;
	private String currentProviderId;
	private String forecastProviderId;
	private String locationId;
	private String seasonId;
	/**
	 * Receives one DeltaEvent for each fireChanges call that finds a pending update.
	 */
	private Signal<Event> changes;
	/**
	 * Null means no pending change; getUpdate creates it on demand.
	 */
	private LocationUpdateFlags update;
	private long lastCityIdTimestamp;
	private long firstCityIdTimestamp;
	private boolean debugMode;

	public GeoLocationInfo() {
		this.changes = new Signal<>(false, 1, null);
		this.latitude = Double.NaN;
		this.longitude = Double.NaN;
		this.altitude = Double.NaN;
		this.accuracy = Float.NaN;
	}

	/**
	 * Does nothing unless setDebugMode(true) was called; after that it calls prepare on the shared
	 * platform factory on every access.
	 */
	private final void checkThread() {
		if (!this.debugMode) {
			return;
		}
		PlatformUtils.getSharedFactory().prepare();
	}

	/**
	 * The pending update is cleared before dispatch, so a listener that calls a setter starts a
	 * new batch, which needs another fireChanges call.
	 */
	public final void fireChanges() {
		this.checkThread();
		LocationUpdateFlags update = this.update;
		if (update != null) {
			DeltaEvent event = new DeltaEvent(Event.Companion.getChange(), update);
			this.update = null;
			this.changes.dispatch(event);
		}
	}

	public final float getAccuracy() {
		this.checkThread();
		return this.accuracy;
	}

	public final double getAltitude() {
		this.checkThread();
		return this.altitude;
	}

	public final long getFirstCityIdTimestamp() {
		this.checkThread();
		return this.firstCityIdTimestamp;
	}

	public final String getLandscape() {
		this.checkThread();
		return this.landscape;
	}

	public final long getLastCityIdTimestamp() {
		this.checkThread();
		return this.lastCityIdTimestamp;
	}

	public final double getLatitude() {
		this.checkThread();
		return this.latitude;
	}

	public final String getLocationId() {
		this.checkThread();
		return this.locationId;
	}

	public final double getLongitude() {
		this.checkThread();
		return this.longitude;
	}

	/**
	 * Only "current" and "forecast" are known; any other request id gives null.
	 */
	public final String getProviderId(String requestId) {
		this.checkThread();
		if (Intrinsics.areEqual("current", requestId)) {
			return currentProviderId;
		}
		if (Intrinsics.areEqual("forecast", requestId)) {
			return forecastProviderId;
		}
		return null;
	}

	public final String getSeasonId() {
		this.checkThread();
		return this.seasonId;
	}

	/**
	 * Returns false only for null json. Landscape and both provider ids are always read from json,
	 * with empty strings turned into null; when overrideJson is given, every remaining field is
	 * read from it instead. Coordinates, location id and both timestamps are set only when
	 * latitude and longitude are both non-NaN; altitude, accuracy and season are set either way.
	 * Changes are only queued, and fireChanges must still be called.
	 */
	public final boolean loadFromJson(JsonObject json, JsonObject overrideJson) {
		this.checkThread();
		if (json == null) {
			return false;
		}
		this.setLandscape(JsonValues.getString(json, "landscape"));
		this.currentProviderId = JsonValues.getString(json, "currentProviderId");
		this.forecastProviderId = JsonValues.getString(json, "forecastProviderId");
		if (Intrinsics.areEqual("", this.currentProviderId)) {
			this.currentProviderId = null;
		}
		if (Intrinsics.areEqual("", this.forecastProviderId)) {
			this.forecastProviderId = null;
		}
		if (overrideJson != null) {
			json = overrideJson;
		}
		double lat = JsonValues.getDouble(json, "latitude");
		double lon = JsonValues.getDouble(json, "longitude");
		if (!Double.isNaN(lat) && !Double.isNaN(lon)) {
			this.setCoordinates(lat, lon);
			this.setLocationId(JsonValues.getString(json, "locationId"));
			this.setFirstCityIdTimestamp(Clock.parseTime(JsonValues.getString(json, "firstCityIdTimestamp")));
			this.setLastCityIdTimestamp(Clock.parseTime(JsonValues.getString(json, "lastCityIdTimestamp")));
		}
		this.setAltitude(JsonValues.getDouble(json, "altitude"));
		this.setAccuracy(JsonValues.getFloat(json, "accuracy"));
		this.setSeasonId(JsonValues.getString(json, "seasonId"));
		return true;
	}

	/**
	 * Calling this alone marks a pending update; changed stays false unless the caller sets it.
	 */
	public final LocationUpdateFlags getUpdate() {
		this.checkThread();
		LocationUpdateFlags update = this.update;
		if (update == null) {
			update = new LocationUpdateFlags();
			this.update = update;
		}
		return update;
	}

	/**
	 * The float setters and setCoordinates only call getUpdate, so a batch built from them alone
	 * leaves changed false. Because NaN never equals NaN, setting NaN over NaN still counts as a
	 * change.
	 */
	public final void setAccuracy(float accuracy) {
		this.checkThread();
		if (this.accuracy == accuracy) {
			return;
		}
		this.accuracy = accuracy;
		this.getUpdate();
	}

	public final void setAltitude(double altitude) {
		this.checkThread();
		if (this.altitude == altitude) {
			return;
		}
		this.altitude = altitude;
		this.getUpdate();
	}

	/**
	 * Logs every call, even when nothing changes. The update is skipped only if both values match,
	 * so lat 51.75 to 51.75 with lon -1.26 to -1.27 still writes both.
	 */
	public final void setCoordinates(double latitude, double longitude) {
		this.checkThread();
		Log2.info("GeoLocationInfo.setCoordinates(), lat=" + latitude + ", lon=" + longitude);
		if (this.getLatitude() == latitude && this.getLongitude() == longitude) {
			return;
		}
		this.latitude = latitude;
		this.longitude = longitude;
		this.getUpdate();
	}

	/**
	 * Has no equality check, like setLastCityIdTimestamp, so any call, even with the same value,
	 * marks changed.
	 */
	public final void setFirstCityIdTimestamp(long value) {
		this.checkThread();
		this.firstCityIdTimestamp = value;
		this.getUpdate().changed = true;
	}

	public final void setLandscape(String value) {
		this.checkThread();
		if (Intrinsics.areEqual(this.landscape, value)) {
			return;
		}
		this.landscape = value;
		this.getUpdate().changed = true;
	}

	public final void setLastCityIdTimestamp(long value) {
		this.checkThread();
		this.lastCityIdTimestamp = value;
		this.getUpdate().changed = true;
	}

	@Override
	public String toString() {
		this.checkThread();
		return "locatoinId=" + this.getLocationId() + " latitude=" + this.getLatitude() + "\nlongitude=" + this.getLongitude() + "\naltitude=" + this.getAltitude() + "\naccuracy=" + this.getAccuracy() + "\nlandscape=" + this.getLandscape() + "\ncurrentProviderId=" + currentProviderId + "\nforecastProviderId=" + forecastProviderId + "\nseasonId=" + this.getSeasonId();
	}

	public final void setLocationId(String locationId) {
		this.checkThread();
		if (Intrinsics.areEqual(this.locationId, locationId)) {
			return;
		}
		this.locationId = locationId;
		this.getUpdate().changed = true;
	}

	public final void setDebugMode(boolean debugMode) {
		this.debugMode = debugMode;
	}

	/**
	 * An empty provider id is reported to Crashlytics and stored as null. An unchanged value
	 * returns early, so an unknown requestId with a null providerId returns quietly, while an
	 * unknown requestId with a non-null value throws. Each hash branch is confirmed with equals.
	 */
	public final void setProviderId(String requestId, String providerId) {
		this.checkThread();
		if (Intrinsics.areEqual("", providerId)) {
			Crashlytics.Companion companion = Crashlytics.Companion;
			companion.setString("requestId", requestId);
			companion.recordException(new IllegalStateException("LocationInfo.setProviderId(), providerId is empty string"));
			providerId = null;
		}
		if (Intrinsics.areEqual(this.getProviderId(requestId), providerId)) {
			return;
		}
		int hashCode = requestId.hashCode();
		if (hashCode != 466733563) {
			if (hashCode == 1126940025 && requestId.equals("current")) {
				currentProviderId = providerId;
				this.getUpdate().changed = true;
				return;
			}
		} else if (requestId.equals("forecast")) {
			forecastProviderId = providerId;
			this.getUpdate().changed = true;
			return;
		}
		throw new IllegalStateException("Unexpected providerId=" + providerId);
	}

	public final void setSeasonId(String seasonId) {
		this.checkThread();
		if (Intrinsics.areEqual(this.seasonId, seasonId)) {
			return;
		}
		this.seasonId = seasonId;
		this.getUpdate().changed = true;
	}

	/**
	 * Coordinates are written only as a pair and only when both are set; altitude and accuracy are
	 * skipped when NaN. The string fields and both timestamps are always written, the timestamps
	 * as GMT strings that loadFromJson reads back with Clock.parseTime.
	 */
	public final void fillJson(Map<String, JsonElement> parent) {
		this.checkThread();
		if (!Double.isNaN(this.getLatitude()) && !Double.isNaN(this.getLongitude())) {
			LocationManager2.Companion coordinateFormatter = LocationManager2.Companion;
			JsonValues.putString(parent, "latitude", coordinateFormatter.formatLatitude(this.getLatitude()));
			JsonValues.putString(parent, "longitude", coordinateFormatter.formatLongitude(this.getLongitude()));
		}
		if (!Double.isNaN(this.getAltitude())) {
			JsonValues.putString(parent, "altitude", LocationManager2.Companion.formatCoordinate(this.getAltitude()));
		}
		if (!Float.isNaN(this.getAccuracy())) {
			JsonValues.putString(parent, "accuracy", LocationManager2.Companion.formatCoordinate(this.getAccuracy()));
		}
		JsonValues.putString(parent, "locationId", this.getLocationId());
		JsonValues.putString(parent, "firstCityIdTimestamp", Clock.formatGmt(this.getFirstCityIdTimestamp()));
		JsonValues.putString(parent, "lastCityIdTimestamp", Clock.formatGmt(this.getLastCityIdTimestamp()));
		JsonValues.putString(parent, "landscape", this.getLandscape());
		JsonValues.putString(parent, "currentProviderId", currentProviderId);
		JsonValues.putString(parent, "forecastProviderId", forecastProviderId);
		JsonValues.putString(parent, "seasonId", this.getSeasonId());
	}
}
