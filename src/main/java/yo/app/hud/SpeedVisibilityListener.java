/*
 * Toggles the parallax speed row: it flips the stored speed-visible flag, shows or hides the
 * owner's speedPanel at once, and saves the flag through the system controller.
 */
package yo.app.hud;

import kotlin.Unit;

import app.core.SystemContext;

import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;

import yo.host.options.DebugSettings;

class SpeedVisibilityListener implements EventListener<Event> {
	final ParallaxController owner;

	SpeedVisibilityListener(ParallaxController parallaxController) {
		owner = parallaxController;
	}

	static Unit setSpeedVisibleFlag(boolean visible) {
		DebugSettings.parallax.setSpeedVisible(visible);
		return null;
	}

	@Override
	public void onEvent(Event e) {
		// The new state is worked out before posting, so the panel and the saved flag get the same
		// value.
		boolean speedVisible = !DebugSettings.parallax.isSpeedVisible();

		SystemContext systemContext = SystemContext.requireInstance();
		systemContext.controller.post(() -> setSpeedVisibleFlag(speedVisible));
		owner.speedPanel.setVisible(speedVisible);
	}
}
