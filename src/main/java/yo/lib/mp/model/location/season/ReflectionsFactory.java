/*
 * Builds the nested season table that SeasonTransitions creates lazily once: the outer key is the
 * source climate, the middle key the target climate, and the inner map takes a season to a season.
 */
package yo.lib.mp.model.location.season;

import java.util.HashMap;
import java.util.Map;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

 final class ReflectionsFactory extends Lambda<HashMap<String, HashMap<String, HashMap<String, String>>>> implements Function0<HashMap<String, HashMap<String, HashMap<String, String>>>> {

	public static final ReflectionsFactory INSTANCE = new ReflectionsFactory();

	ReflectionsFactory() {
		super(0);
	}

	@Override
	public final HashMap<String, HashMap<String, HashMap<String, String>>> invoke() {
		HashMap map = new HashMap();
		Map fromMap = new HashMap();
		map.put("continental", fromMap);
		Map toMap = new HashMap();
		fromMap.put("mediterranian", toMap);
		toMap.put("winter", "winter");
		toMap.put("spring", "spring");
		toMap.put("summer", "summer");
		toMap.put("autumn", "winter");
		toMap.put("naked", "winter");
		Map fromMap2 = new HashMap();
		map.put("mediterranian", fromMap2);
		Map toMap2 = new HashMap();
		fromMap2.put("continental", toMap2);
		toMap2.put("winter", "naked");
		toMap2.put("spring", "spring");
		toMap2.put("summer", "summer");
		return map;
	}
}
