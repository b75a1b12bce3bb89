/*
 * Loads stored locations and a saved repository JSON from the local database on a worker thread,
 * then registers them on the task's thread. doRun reads the "location" row of the JSON map table
 * and every location row inside one transaction. On commit the loaded map is applied to
 * LocationInfoCollection and the JSON is handed to the manager's repository; on rollback the task
 * finishes with an error. applyLocations registers a referenced city before the location that
 * names it and makes sure an Oxford entry exists. doFinish tells the manager that loading has
 * ended.
 */
package yo.lib.mp.model.location;

import java.util.HashMap;
import java.util.Map;

import rs.lib.mp.RsError;
import rs.lib.mp.Crashlytics;
import rs.lib.mp.json.JsonValues;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.task.ThreadedTask;
import rs.lib.mp.util.SystemUtils;

import app.res.db.local.access.DatabaseHolder;
import app.landscape.Database;
import app.landscape.JsonMap;
import app.landscape.Location2;
import com.squareup.sqldelight.Transacter;
import com.squareup.sqldelight.TransactionWithoutReturn;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonObject;

public final class LocationMapLoader extends ThreadedTask {
	private final LocationManager2 locationManager;
	private String json;
	/**
	 * Keyed by location id; doRun fills it on the worker thread, and applyLocations reads it on
	 * the task's thread after commit.
	 */
	private final HashMap<String, Location2> locationMap = new HashMap<>();

	public LocationMapLoader(LocationManager2 locationManager) {
		this.locationManager = locationManager;
	}

	/**
	 * Must not run on a worker thread. Each entry's stored JSON is parsed; if its server info
	 * names a city that LocationInfoCollection lacks, the city's row from the same map is parsed
	 * and added first. The entry itself is added only when nothing is registered under its map
	 * key, so existing infos are not replaced.
	 */
	public final void applyLocations(HashMap<String, Location2> locationMap) {
		SystemUtils.checkNotWorkerThread();
		for (Map.Entry<String, Location2> entry : locationMap.entrySet()) {
			String key = entry.getKey();
			Location2 value = entry.getValue();
			LocationInfo.Companion factory = LocationInfo.Companion;
			LocationInfo info = factory.parse(value.getJson());
			yo.lib.mp.model.location.Location2 serverInfo = info.getServerInfo();
			if (serverInfo.hasCity()) {
				String cityId = LocationIds.normalizeNullableId(serverInfo.getCity());
				// The city is looked up in the same map; if it is absent, the error is reported
				// and only this entry is skipped, so later entries and the Oxford fallback still apply.
				if (LocationInfoCollection.findInfo(cityId) == null) {
					Location2 cityLocation = locationMap.get(cityId);
					if (cityLocation == null) {
						Crashlytics.Companion companion = Crashlytics.Companion;
						companion.setString("id", key);
						companion.setString("cityId", cityId);
						companion.recordException(new IllegalStateException("cityInfo missing"));
						continue;
					}
					LocationInfo cityInfo = factory.parse(cityLocation.getJson());
					LocationInfoCollection.INSTANCE.addInfo(cityInfo);
				}
			}
			// Looks up by map key here, while the city lookup above uses the normalized city id.
			if (LocationInfoCollection.findInfo(key) == null) {
				LocationInfoCollection.INSTANCE.addInfo(info);
			}
		}
		// This check looks only at the loaded map, not at LocationInfoCollection, so the fallback
		// is built whenever the database has no "gn:2640729" row.
		if (!locationMap.containsKey("gn:2640729")) {
			JsonObject oxfordJson = JsonElementKt.getJsonObject(JsonValues.parse("        {\n            \"landscape\": \"com.yowindow.village\",\n\t\t    \"server\": {\n                \"id\": \"gn:2640729\",\n                \"name\": \"Oxford\",\n                \"path\": \"2635167/6269131/2640729\",\n                \"latitude\": \"51.75\",\n                \"longitude\": \"-1.26\",\n                \"e_time_zone\": \"01:00\",\n                \"season_map\": \"02.15:naked/04.01:spring/06.01:summer/09.15:autumn/11.01:naked/12.15:winter\",\n                \"icao\": \"EGTK\",\n                \"e_digest\": \"c2f98733a6e2bbcce98286a1694b0d47_01:00\"\n            }\n        }"));
			LocationInfo info = new LocationInfo(null);
			// The embedded JSON is fixed, so a false result means the parser no longer accepts it;
			// the method throws rather than continuing without the fallback.
			if (!info.loadFromJson(oxfordJson)) {
				throw new RuntimeException("oxford data are broken");
			}
			LocationInfoCollection.INSTANCE.addInfo(info);
		}
	}

	public final String getJson() {
		return this.json;
	}

	public final LocationManager2 getLocationManager() {
		return this.locationManager;
	}

	public final HashMap<String, Location2> getLocationMap() {
		return this.locationMap;
	}

	/**
	 * Notifies the manager once the task finishes.
	 */
	@Override
	protected void doFinish(TaskEvent e) {
		this.locationManager.onLoadFinish();
	}

	@Override
	public void doRun() {
		Database database = DatabaseHolder.getDatabase();
		final class Block extends Lambda implements Function1 {
			Block() {
				super(1);
			}

			@Override
			public Object invoke(Object transaction) {
				invoke((TransactionWithoutReturn) transaction);
				return Unit.INSTANCE;
			}

			public final void invoke(TransactionWithoutReturn transaction) {
				final class OnError extends Lambda implements Function0 {
					OnError() {
						super(0);
					}

					@Override
					public Object invoke() {
						reportError();
						return Unit.INSTANCE;
					}

					public final void reportError() {
						Crashlytics.Companion.recordException(new IllegalStateException("jsonMap transaction error, LocationManager properties were not loaded."));
						LocationMapLoader.this.errorFinish(new RsError("error", "Error"));
					}
				}
				// Registered before the queries run, so a failure in either query reaches this
				// handler; applyLoaded then never runs, and nothing from a partial read is
				// applied.
				transaction.afterRollback(new OnError());

				final class OnSuccess extends Lambda implements Function0 {
					OnSuccess() {
						super(0);
					}

					@Override
					public Object invoke() {
						// The commit runs on the worker thread: the locations are applied on the task's
						// thread, ahead of the task's finish, which is posted there after it.
						LocationMapLoader.this.getThreadController().post(() -> {
							applyLoaded();
							return Unit.INSTANCE;
						});
						return Unit.INSTANCE;
					}

					public final void applyLoaded() {
						// restored is set to true when no location rows were found, before any
						// location is applied.
						LocationMapLoader.this.getLocationManager().repository.setRestored(LocationMapLoader.this.getLocationMap().isEmpty());
						LocationMapLoader loader = LocationMapLoader.this;
						loader.applyLocations(loader.getLocationMap());
						// Locations are registered first, so LocationInfoCollection already holds
						// the stored infos when readJson runs.
						String savedJson = LocationMapLoader.this.getJson();
						if (savedJson != null) {
							JsonObject parsed = JsonValues.parseObject(savedJson);
							LocationMapLoader.this.getLocationManager().repository.readJson(parsed);
						}
					}
				}
				transaction.afterCommit(new OnSuccess());
				LocationMapLoader loader = LocationMapLoader.this;
				JsonMap jsonMap = database.getJsonMapQueries().get("location").executeAsOneOrNull();
				// A missing "location" row leaves json null, and the success callback then skips
				// repository.loadJson.
				loader.setJson(jsonMap != null ? jsonMap.getJson() : null);
				// Rows are keyed by location id; if two rows share an id, the later one in the
				// result list wins.
				for (Location2 location : database.getLocationQueries().selectAll().executeAsList()) {
					LocationMapLoader.this.getLocationMap().put(location.getLocationId(), location);
				}
			}
		}
		// The false argument lets sqldelight join an enclosing transaction rather than require a
		// new one.
		database.transaction(false, new Block());
	}

	public final void setJson(String json) {
		this.json = json;
	}
}
