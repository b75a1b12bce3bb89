package yo.app.promo;

import app.core.SystemContext;
import rs.lib.gl.button.Tooltip;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import yo.host.options.FootballOptions;

/**
 * Handles the finish of the widget's tooltip: a RESULT_DONE result posts FootballOptions.markSeen
 * to the system controller, and the widget's tooltip field is cleared whatever the result.
 */
class TutorialFinishListener implements EventListener<Event> {
	final WorldCupWidget widget;
	
	TutorialFinishListener(WorldCupWidget w) {
		widget = w;
	}
	
	@Override
	public void onEvent(Event e) {
		if (this.widget.tooltip.result == Tooltip.RESULT_DONE) {
			SystemContext.requireInstance().controller.post(() -> {
				FootballOptions.markSeen();
				return null;
			});
		}
		this.widget.tooltip = null;
	}
}
