/*
 * Displays one weather icon picked from a texture array by integer weather index, plus a shared
 * cloud layer for precipitation and thunderstorms that fades when the precipitation chance is low.
 * The static constants are consecutive indices into both the caller's texture array and the name
 * table, so textures must be supplied in the same order. selectWeather asks the session's icon
 * picker for an index, calls select to swap textures and size, then stores the chance that drives
 * updateRainAlpha.
 */
package yo.lib.gl.ui.weather;

import app.gl.TextureFrame;
import app.gl.TextureSprite;

import app.main.stage.WeatherSession;
import app.weather.current.CurrentWeather;

import rs.lib.gl.button.Control;

public class WeatherIcon extends Control {
	public static final int CLEAR;
	public static final int FAIR;
	public static final int PARTLY_CLOUDY;
	public static final int MOSTLY_CLOUDY;
	public static final int CLEAR_NIGHT;
	public static final int FAIR_NIGHT;
	public static final int PARTLY_CLOUDY_NIGHT;
	public static final int MOSTLY_CLOUDY_NIGHT;
	public static final int OVERCAST;
	public static final int LIGHT_RAIN;
	public static final int RAIN;
	public static final int HEAVY_RAIN;
	public static final int LIGHT_SNOW;
	public static final int SNOW;
	public static final int HEAVY_SNOW;
	public static final int THUNDERSTORM;
	public static final int UNSUPPORTED;
	public static final int DUST;
	public static final int FOG;
	public static final int HAZE;
	public static final int SMOKE;
	public static final int THICK_MIST;
	public static final int PRECIPITATION_CLOUD;
	public static final int THUNDERSTORM_CLOUD;
	public static final int LOCK;
	public static final int BOUNDS;
	private static int INDEX;
	
	public static final float HORIZONTAL_PADDING = 2;
	
	public static final double TRANSPARENT_PRECIPITATION_CHANCE = 0.5;
	
	private static String[] ourNames;
	
	static {
		// Assigns 0, 1, 2 and so on in this order, so CLEAR is 0, OVERCAST 8, THUNDERSTORM 15 and
		// BOUNDS 25; reordering these lines renumbers every texture slot.
		int i = 0;
		CLEAR = i++;
		FAIR = i++;
		PARTLY_CLOUDY = i++;
		MOSTLY_CLOUDY = i++;
		CLEAR_NIGHT = i++;
		FAIR_NIGHT = i++;
		PARTLY_CLOUDY_NIGHT = i++;
		MOSTLY_CLOUDY_NIGHT = i++;
		OVERCAST = i++;
		LIGHT_RAIN = i++;
		RAIN = i++;
		HEAVY_RAIN = i++;
		LIGHT_SNOW = i++;
		SNOW = i++;
		HEAVY_SNOW = i++;
		THUNDERSTORM = i++;
		UNSUPPORTED = i++;
		DUST = i++;
		FOG = i++;
		HAZE = i++;
		SMOKE = i++;
		THICK_MIST = i++;
		PRECIPITATION_CLOUD = i++;
		THUNDERSTORM_CLOUD = i++;
		LOCK = i++;
		BOUNDS = i++;
		
		INDEX = i;
		ourNames = new String[INDEX];
		
		ourNames[CLEAR] = "clear";
		ourNames[FAIR] = "fair";
		ourNames[PARTLY_CLOUDY] = "partlyCloudy";
		ourNames[MOSTLY_CLOUDY] = "mostlyCloudy";
		ourNames[CLEAR_NIGHT] = "clear_night";
		ourNames[FAIR_NIGHT] = "fair_night";
		ourNames[PARTLY_CLOUDY_NIGHT] = "partlyCloudy_night";
		ourNames[MOSTLY_CLOUDY_NIGHT] = "mostlyCloudy_night";
		ourNames[OVERCAST] = "cloudy";
		ourNames[LIGHT_RAIN] = "lightRain";
		ourNames[RAIN] = "rain";
		ourNames[HEAVY_RAIN] = "heavyRain";
		ourNames[LIGHT_SNOW] = "lightSnow";
		ourNames[SNOW] = "snow";
		ourNames[HEAVY_SNOW] = "heavySnow";
		ourNames[THUNDERSTORM] = "thunderstorm";
		ourNames[UNSUPPORTED] = "unsupported";
		ourNames[DUST] = "dust";
		ourNames[FOG] = "fog";
		ourNames[HAZE] = "haze";
		ourNames[SMOKE] = "smoke";
		ourNames[THICK_MIST] = "thickMist";
		ourNames[PRECIPITATION_CLOUD] = "precipitationCloud";
		ourNames[THUNDERSTORM_CLOUD] = "thunderCloud";
		ourNames[LOCK] = "lock";
		ourNames[BOUNDS] = "bounds";
	}
	
	/**
	 * Index currently shown; -1 until the first successful select, and left unchanged when select
	 * hides the icon.
	 */
	public int frameIndex = -1;
	private float myPrecipitationChance = Float.NaN;
	private TextureSprite myImage = null;
	private TextureSprite myPrecipitationCloud = null;
	private TextureFrame[] myTextures;
	
	public WeatherIcon(TextureFrame[] textures) {
		myTextures = textures;
	}
	
	/**
	 * Ranks rain above snow (5 versus 4); every other index gets 0.
	 */
	public static int getImportanceIndex(int weatherIndex) {
		if (isRain(weatherIndex)) return 5;
		if (isSnow(weatherIndex)) return 4;
		return 0;
	}
	
	/**
	 * Light, regular and heavy map to 0, 1 and 2 for both rain and snow; non-precipitation indices
	 * give -1.
	 */
	public static int getIntensityIndex(int weatherIndex) {
		if (weatherIndex == LIGHT_RAIN || weatherIndex == LIGHT_SNOW) {
			return 0;
		}
		if (weatherIndex == RAIN || weatherIndex == SNOW) {
			return 1;
		}
		if (weatherIndex == HEAVY_RAIN || weatherIndex == HEAVY_SNOW) {
			return 2;
		}
		return -1;
	}
	
	public static String getName(int frameIndex) {
		return ourNames[frameIndex];
	}
	
	/**
	 * Returns the shared array itself, so writes to it change names for every caller.
	 */
	public static String[] getNames() {
		return ourNames;
	}
	
	public static boolean isPrecipitation(int weatherIndex) {
		return isRain(weatherIndex) || isSnow(weatherIndex);
	}
	
	public static boolean isRain(int weatherIndex) {
		return weatherIndex == RAIN || weatherIndex == LIGHT_RAIN || weatherIndex == HEAVY_RAIN;
	}
	
	public static boolean isSnow(int weatherIndex) {
		return weatherIndex == SNOW || weatherIndex == LIGHT_SNOW || weatherIndex == HEAVY_SNOW;
	}
	
	private void select(int index) {
		// UNSUPPORTED and -1 hide the control and return before frameIndex changes.
		boolean v = index != UNSUPPORTED && index != -1;
		setVisible(v);
		if (!v) return;
		
		// Reselecting the same index skips the texture, alpha and size updates.
		if (frameIndex == index) return;
		
		frameIndex = index;
		
		TextureFrame texture = myTextures[index];
		// The main sprite is created on first use and reused afterwards by swapping its texture.
		if (myImage == null) {
			myImage = new TextureSprite(texture);
			myImage.setFiltering(1);
			addChild(myImage);
		}
		else {
			myImage.setTexture(texture);
		}
		// Resets opacity; only precipitation and thunderstorm icons get it lowered again below.
		myImage.setAlpha(1);
		
		boolean prec = isPrecipitation(index) || index == THUNDERSTORM;
		if (prec) {
			// One cloud sprite is shared: it shows the precipitation cloud texture, or the thunder
			// cloud for THUNDERSTORM.
			if (myPrecipitationCloud == null) {
				TextureFrame c = myTextures[PRECIPITATION_CLOUD];
				myPrecipitationCloud = new TextureSprite(c);
				myPrecipitationCloud.setFiltering(1);
				addChild(myPrecipitationCloud);
			}
			int ti = PRECIPITATION_CLOUD;
			if (index == THUNDERSTORM) ti = THUNDERSTORM_CLOUD;
			TextureFrame c = myTextures[ti];
			myPrecipitationCloud.setTexture(c);
			
			myPrecipitationCloud.setVisible(true);
			// Reapplies the stored chance, because select can run after the chance was set.
			updateRainAlpha();
		}
		else {
			if (myPrecipitationCloud != null) {
				myPrecipitationCloud.setVisible(false);
			}
		}
		
		setSize(myImage.getWidth(), myImage.getHeight());
	}
	
	private void updateRainAlpha() {
		float alpha = 1;
		boolean prec = isPrecipitation(frameIndex) || frameIndex == THUNDERSTORM;
		// A chance of 0.5 or less fades both sprites to 0.6; for example 0.3 gives 0.6, while 0.8
		// or NaN gives 1.
		if (prec && !Float.isNaN(myPrecipitationChance) && myPrecipitationChance <= TRANSPARENT_PRECIPITATION_CHANCE) {
			alpha = 0.6f;
		}
		
		if (myImage != null) myImage.setAlpha(alpha);
		if (myPrecipitationCloud != null) myPrecipitationCloud.setAlpha(alpha);
	}
	
	/**
	 * Copies only the index; the precipitation chance and its alpha are not copied.
	 */
	public void copyFrom(WeatherIcon source) {
		select(source.frameIndex);
	}
	
	public float getPrecipitationChance() {
		return myPrecipitationChance;
	}
	
	public void selectWeather(CurrentWeather currentWeather, boolean isNight) {
		int index = WeatherSession.current().getIconPicker().pickForDayTime(currentWeather, isNight);
		select(index);
		// Without a reported chance, NaN is stored, which leaves the icon opaque.
		float chance = Float.NaN;
		if (currentWeather.sky.precipitation.hasChance()) {
			chance = currentWeather.sky.precipitation.chance;
		}
		setPrecipitationChance(chance);
	}
	
	public void setPrecipitationChance(float prec) {
		// NaN never equals itself, so setting NaN always reruns updateRainAlpha.
		if (myPrecipitationChance == prec) return;
		myPrecipitationChance = prec;
		updateRainAlpha();
	}
	
}
