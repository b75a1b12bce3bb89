/*
 * Wires the header view's two buttons: the first opens the landscape organizer and the second
 * opens the activity's options menu. start gives each button an icon from the session's atlas and
 * a press listener. A press posts its work to the main thread, where the fragment and activity are
 * read. dispose removes the same listener objects from the same buttons, so start must run before
 * dispose.
 */
package yo.app.header;

import android.app.Activity;

import app.core.SystemContext;
import app.gl.TextureSprite;
import app.main.stage.WeatherSession;

import rs.lib.gl.atlas.SpriteAtlas;
import rs.lib.gl.button.Button2;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;

import yo.activity.MainFragment;

/**
 * The header's buttons: the landscape button, which opens the landscape organizer (where photo
 * landscapes are added), and the menu button, which opens the screen's options menu.
 */
public class HeaderLocationMenuController {
    private final HeaderController header;

    private final EventListener<Event> landscapeListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            // Runs on the main thread. The fragment can be gone by the time the post runs, so a
            // null fragment skips the open.
            SystemContext.requireInstance().controller.post(() -> {
                MainFragment fragment = getFragment();
                if (fragment != null) {
                    fragment.openLandscapeOrganizer();
                }
                return null;
            });
        }
    };

    private final EventListener<Event> menuListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            SystemContext.requireInstance().controller.post(() -> {
                MainFragment fragment = getFragment();
                // A fragment that is not attached has no activity, so no menu is opened then.
                Activity activity = fragment != null ? fragment.getActivity() : null;
                if (activity != null) {
                    activity.openOptionsMenu();
                }
                return null;
            });
        }
    };

    public HeaderLocationMenuController(HeaderController header) {
        this.header = header;
    }

    private MainFragment getFragment() {
        // The app's fragment is cast to MainFragment, so this controller works only on a screen
        // whose fragment is one.
        return (MainFragment) header.getApp().getFragment();
    }

    public void start() {
        HeaderView view = header.getView();
        SpriteAtlas atlas = WeatherSession.current().task;
        initButton(view.firstButton, atlas, "landscape", landscapeListener);
        initButton(view.secondButton, atlas, "ic_more_vert_white_24dp", menuListener);
    }

    private void initButton(Button2 button, SpriteAtlas atlas, String icon, EventListener<Event> listener) {
        // init comes before setContent and the sizes, so the content is placed in a button that is
        // already initialized.
        button.init();
        button.setContent(new TextureSprite(atlas.createTextureRegion(icon)));
        // Both buttons get the view's buttonSize as their minimum width and height, so a small
        // icon still gets a full-size tap area.
        button.setMinWidth(header.getView().buttonSize);
        button.setMinHeight(header.getView().buttonSize);
        button.onPress.addListener(listener);
    }

    public void dispose() {
        HeaderView view = header.getView();
        view.firstButton.onPress.removeListener(landscapeListener);
        view.secondButton.onPress.removeListener(menuListener);
    }
}
