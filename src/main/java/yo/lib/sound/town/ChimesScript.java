/*
 * Plays one clock chime sequence: an optional melody, then strikeCount strikes spaced strikeDelay
 * ms apart, timed by the host's ticker. doStart plays the first sound and subscribes to ticks, and
 * the tick handler counts timers down until finish. For example, strikeCount 3 with no melody
 * strikes at 0, 3000 and 6000 ms and finishes at 9000 ms. With a melody, the first strike comes
 * strikeDelay after the melody timer expires.
 */
package yo.lib.sound.town;

import app.core.script.Script;

import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;

public class ChimesScript extends Script {
	private static final float DEFAULT_STRIKE_DELAY = 3000;
	private static final String STRIKE_SOUND_NAME = "chimes_1_hour";
	
	private EventListener<Event> tickerTick = new EventListener<Event>() {

		@Override
		public void onEvent (Event e) {
			float dt = myHost.getTicker().deltaMs;
			// While the melody timer runs, strikes wait. When it reaches zero, the strike timer
			// arms for the first strike.
			if (myMelodyTimer != 0) {	
				myMelodyTimer -= dt;
				if (myMelodyTimer <= 0) {
					myMelodyTimer = 0;
					myStrikeTimer = strikeDelay;
				}
				return;
			}
			 if (myStrikeTimer != 0) {
				myStrikeTimer -= dt;
				if (myStrikeTimer <= 0) {
					myStrikeIndex++;
					myStrikeTimer = strikeDelay;
					// The index has passed the last strike, so the timer is cleared and the script
					// finishes without sounding again.
					if (myStrikeIndex > strikeCount) {
						myStrikeTimer = 0;
						finish();
						return;
					}
					myHost.startSound(STRIKE_SOUND_NAME);
				}
			}
		}
	};
	
	private TownClockSoundController myHost;
	private int myStrikeIndex = 0;
	public int strikeCount = 1;
	public String melodyName = null;
	public float melodyMs = 0;
	/**
	 * Zero means no melody is pending, which lets the tick handler fall through to strike timing.
	 */
	private float myMelodyTimer = 0;
	public float strikeDelay = DEFAULT_STRIKE_DELAY;
	/**
	 * Zero means no strike is scheduled.
	 */
	private float myStrikeTimer = 0;
	
	
	public ChimesScript (TownClockSoundController host) {
		myHost = host;
	}
	
	
	@Override
	protected void doFinish () {
		// Unsubscribing here stops ticks from reaching a finished or cancelled script.
		myHost.getTicker().onTick.removeListener(tickerTick);
	}
	
	
	@Override
	protected void doStart () {
		if (melodyName != null) {
			myMelodyTimer = melodyMs;
			myHost.startSound(melodyName);
		}
		else {
			myStrikeTimer = strikeDelay;
			// The first strike is played immediately, so the index counts it as strike 1.
			myStrikeIndex++;
			myHost.startSound(STRIKE_SOUND_NAME);
		}
		myHost.getTicker().onTick.addListener(tickerTick);
	}
}
