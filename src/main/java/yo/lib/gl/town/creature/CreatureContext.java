package yo.lib.gl.town.creature;

import app.weather.current.CurrentWeather;

import rs.lib.gl.dragonbones.ArmatureFactoryCache;

import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.town.street.StreetLife;

/**
 * Where creatures live: the street life (or, without one, the landscape view), the armature
 * factories that build their bodies, and a weather to dress them for when there is no stage one.
 */
public class CreatureContext {
	public StreetLife streetLife;
	public LandscapeView landscapeView;
	public CurrentWeather weather;
	private ArmatureFactoryCache myArmatureFactoryCollection;

	public ArmatureFactoryCache getArmatureFactoryCollection() {
		if (myArmatureFactoryCollection != null) return myArmatureFactoryCollection;
		return streetLife != null ? streetLife.getArmatureFactoryCollection() : null;
	}

	public void setArmatureFactoryCollection(ArmatureFactoryCache value) {
		myArmatureFactoryCollection = value;
	}
}
