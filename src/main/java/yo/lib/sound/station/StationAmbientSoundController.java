/*
 * Stores the sound context handed over by the station sound controller, which calls its dispose
 * during its own teardown.
 */
package yo.lib.sound.station;

import yo.lib.sound.UniversalSoundContext;

public class StationAmbientSoundController {
	private UniversalSoundContext mySoundContext;

	public StationAmbientSoundController (UniversalSoundContext c) {
		mySoundContext = c;
	}
	
	
	public void dispose() {
		
	}


	public void update () {

	}


	private void selectScheme (String id) {
		
	}
}
