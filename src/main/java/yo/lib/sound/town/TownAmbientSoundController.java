/*
 * Holds the town scene's shared sound context for its owner.
 */
package yo.lib.sound.town;

import yo.lib.sound.UniversalSoundContext;

public class TownAmbientSoundController {
	private UniversalSoundContext mySoundContext;

	public TownAmbientSoundController (UniversalSoundContext c) {
		mySoundContext = c;
	}
	
	
	public void dispose() {
		
	}

}
