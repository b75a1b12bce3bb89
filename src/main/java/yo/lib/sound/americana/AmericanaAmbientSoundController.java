/*
 * Stores the sound context handed over by the Americana sound controller, which calls its dispose
 * during its own teardown.
 */
package yo.lib.sound.americana;

import yo.lib.sound.UniversalSoundContext;

public class AmericanaAmbientSoundController {
	private UniversalSoundContext mySoundContext;

	public AmericanaAmbientSoundController (UniversalSoundContext c) {
		mySoundContext = c;
	}
	
	
	public void dispose() {
		
	}


	public void update () {

	}


	private void selectScheme (String id) {
		
	}
}
