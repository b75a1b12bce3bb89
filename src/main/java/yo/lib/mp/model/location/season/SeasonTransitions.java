/*
 * Maps a season id from one climate to another through the lazily built reflection table.
 */
package yo.lib.mp.model.location.season;

import java.util.HashMap;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.Intrinsics;

public final class SeasonTransitions {
	public static final SeasonTransitions INSTANCE = new SeasonTransitions();
	public static String continentalClimate = "continental";
	private static String defaultClimate = "continental";
	private static final Lazy reflections = LazyKt.lazy(ReflectionsFactory.INSTANCE);
	public static String mediterranianClimate = "mediterranian";

	private SeasonTransitions() {
	}

	/**
	 * An unknown fromClimate fails checkNotNull. A known one without the target climate, including
	 * a climate mapped to itself, throws RuntimeException. An unknown season returns null.
	 * Example: continental to mediterranian with "autumn" gives "winter".
	 */
	public static final String getMappedSeason(String fromClimate, String toClimate, String seasonId) {
		Object from = INSTANCE.getReflections().get(fromClimate);
		Intrinsics.checkNotNull(from);
		Object to = ((HashMap)from).get(toClimate);
		if (to == null) {
			throw new RuntimeException("\"to\" climate map is null, fromClimate=" + fromClimate + ", toClimate=" + toClimate + ", seasonId=" + seasonId);
		}
		Object season = ((HashMap)to).get(seasonId);
		return (String)season;
	}

	private final HashMap<String, HashMap<String, HashMap<String, String>>> getReflections() {
		return (HashMap) reflections.getValue();
	}
}
