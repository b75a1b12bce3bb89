/*
 * Turns a CurrentWeather into a WeatherIcon index in two steps: pickWeatherId reduces the sky data
 * to a name from WeatherIcon's name table (or mist), and convertForDayTime maps that name back to
 * an index, choosing night variants for four sky states. pickForDayTime chains the two; null
 * weather gives a null id and thus -1.
 */
package yo.lib.gl.ui.weather;

import app.core.DebugLog;

import kotlin.jvm.internal.DefaultConstructorMarker;

import app.weather.current.CurrentWeather;
import app.weather.current.items.Sky2;

public final class WeatherIconPicker {
	
	public static final int INDEX_LOCK = 22;
	public static final Companion Companion = new Companion(null);
	
	/**
	 * Checks run in priority order: thunder, then rain or hail, then snow, then a mist phenomenon,
	 * then visibility, then sky state; so thunder with rain yields thunderstorm.
	 */
	public final String pickWeatherId(CurrentWeather currentWeather) {
		if (currentWeather == null || !currentWeather.hasWeather) return null;
		Sky2 sky = currentWeather.sky;
		String skyCode = sky.state.getValue();
		String precipMode = sky.precipitation.mode;
		String mistText = sky.phenom.value;

		if (sky.thunder.getValue()) {
			return WeatherIcon.getName(WeatherIcon.THUNDERSTORM);
		}
		String intensity = sky.precipitation.intensity;
		// Hail shares the rain icons; regular and unknown intensity both give the middle level,
		// and any other value gives unsupported.
		if ("rain".equals(precipMode) || "hail".equals(precipMode)) {
			if ("light".equals(intensity)) {
				return WeatherIcon.getName(WeatherIcon.LIGHT_RAIN);
			} else if ("regular".equals(intensity) || "unknown".equals(intensity)) {
				return WeatherIcon.getName(WeatherIcon.RAIN);
			} else if ("heavy".equals(intensity)) {
				return WeatherIcon.getName(WeatherIcon.HEAVY_RAIN);
			}
			if (intensity == null) DebugLog.logDebug("SkyBitmapPicker, rain intensity missing");
			return WeatherIcon.getName(WeatherIcon.UNSUPPORTED);
		}
		if ("snow".equals(precipMode)) {
			if ("light".equals(intensity)) {
				return WeatherIcon.getName(WeatherIcon.LIGHT_SNOW);
			}
			else if ("regular".equals(intensity) || "unknown".equals(intensity)) {
				return WeatherIcon.getName(WeatherIcon.SNOW);
			}
			else if ("heavy".equals(intensity)) {
				return WeatherIcon.getName(WeatherIcon.HEAVY_SNOW);
			}
			if (intensity == null) DebugLog.logDebug("SkyBitmapPicker, rain intensity missing");
			return WeatherIcon.getName(WeatherIcon.UNSUPPORTED);
		}
		
		// Any non-null phenomenon text returns mist, which convertForDayTime maps to FOG.
		if (mistText != null) {
			return "mist";
		}
		
		float visibility = currentWeather.visibility.getFloatValue();
		// Visibility below 1000 gives thickMist, for example 800; NaN means unknown and is
		// skipped.
		if (!Float.isNaN(visibility) && visibility < 1000) {
			return WeatherIcon.getName(WeatherIcon.THICK_MIST);
		}
		
		// Rain, hail and snow were handled above, so any remaining mode other than null or no
		// gives unsupported.
		if (precipMode != null && !"no".equals(precipMode)) {
			DebugLog.logSevere("WeatherIconPicker, precipMode missing");
			return WeatherIcon.getName(WeatherIcon.UNSUPPORTED);
		}
		
		if ("clear".equals(skyCode)) {
			return WeatherIcon.getName(WeatherIcon.CLEAR);
		} else if ("fair".equals(skyCode)) {
			return WeatherIcon.getName(WeatherIcon.FAIR);
		} else if ("partlyCloudy".equals(skyCode)) {
			return WeatherIcon.getName(WeatherIcon.PARTLY_CLOUDY);
		} else if ("mostlyCloudy".equals(skyCode)) {
			return WeatherIcon.getName(WeatherIcon.MOSTLY_CLOUDY);
		} else if ("overcast".equals(skyCode)) {
			return WeatherIcon.getName(WeatherIcon.OVERCAST);
		}
		return WeatherIcon.getName(WeatherIcon.UNSUPPORTED);
	}
	
	/**
	 * by id. Id is like clear, partlyCloudy etc
	 * */
	public final int convertForDayTime(String id, boolean isNight) {
		// A null id gives -1, which select treats as hidden.
		if(id == null) return -1;
		if("clear".equals(id)) return isNight ? WeatherIcon.CLEAR_NIGHT : WeatherIcon.CLEAR;
		if("fair".equals(id)) return isNight ? WeatherIcon.FAIR_NIGHT : WeatherIcon.FAIR;
		if("partlyCloudy".equals(id)) return isNight ? WeatherIcon.PARTLY_CLOUDY_NIGHT : WeatherIcon.PARTLY_CLOUDY;
		if("mostlyCloudy".equals(id)) return isNight ? WeatherIcon.MOSTLY_CLOUDY_NIGHT : WeatherIcon.MOSTLY_CLOUDY;
		// Overcast has no night variant.
		if("cloudy".equals(id)) return WeatherIcon.OVERCAST;

		if("mist".equals(id)) return WeatherIcon.FOG;
		if("thickMist".equals(id)) return WeatherIcon.THICK_MIST;
		if("thunderstorm".equals(id)) return WeatherIcon.THUNDERSTORM;
		
		if("lightRain".equals(id)) return WeatherIcon.LIGHT_RAIN;
		if("rain".equals(id)) return WeatherIcon.RAIN;
		if("heavyRain".equals(id)) return WeatherIcon.HEAVY_RAIN;
		
		if("lightSnow".equals(id)) return WeatherIcon.LIGHT_SNOW;
		if("snow".equals(id)) return WeatherIcon.SNOW;
		if("heavySnow".equals(id)) return WeatherIcon.HEAVY_SNOW;
		
		if("unsupported".equals(id)) return WeatherIcon.UNSUPPORTED;
		// Unrecognised ids, including table names such as dust or fog that pickWeatherId never
		// returns, give UNSUPPORTED.
		return WeatherIcon.UNSUPPORTED;
	}

	public final int pickForDayTime(CurrentWeather currentWeather, boolean isNight) {
		return convertForDayTime(pickWeatherId(currentWeather), isNight);
	}

	public final void dispose() {

	}

	/**
	 * Kotlin-style companion holder; the marker constructor only delegates to the private one.
	 */
	public static final class Companion {
		private Companion() {
		}

		public Companion(DefaultConstructorMarker marker) {
			this();
		}
	}
}
