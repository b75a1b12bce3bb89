package yo.app.hud.header;

import rs.lib.mp.time.Moment;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;

/**
 * Joins a HUD view's own moment (the forecast panel's, the time bar's) to the app's moment: the
 * time the user picks on the view goes on to the app's moment (the inspector and the landscape),
 * and the app's moment (its time zone, a return to live, the other view's choice) is shown by the
 * view.
 */
final class MomentLink {
    private final Moment appMoment;
    private final Moment viewMoment;
    private boolean isCopying;

    private final EventListener<Event> onViewChange;
    private final EventListener<Event> onAppChange;

    MomentLink(Moment appMoment, Moment viewMoment) {
        this.appMoment = appMoment;
        this.viewMoment = viewMoment;
        onViewChange = event -> copy(viewMoment, appMoment);
        onAppChange = event -> copy(appMoment, viewMoment);
        viewMoment.assign(appMoment);
        appMoment.onChanged.addListener(onAppChange);
        viewMoment.onChanged.addListener(onViewChange);
    }

    private void copy(Moment from, Moment to) {
        // the change copied dispatches again: it is not copied back
        if (isCopying) {
            return;
        }
        isCopying = true;
        to.assign(from);
        to.dispatchChange();
        isCopying = false;
    }

    void dispose() {
        appMoment.onChanged.removeListener(onAppChange);
        viewMoment.onChanged.removeListener(onViewChange);
    }
}
