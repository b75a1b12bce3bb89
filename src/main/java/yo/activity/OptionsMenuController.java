package yo.activity;

import android.app.Activity;
import android.widget.PopupMenu;

import yo.app.AppController;
import yo.app.R;

/**
 * The screen's options menu as a popup at the stage view, for screens without an action bar; its
 * items go to the activity's options item handling.
 */
public class OptionsMenuController {
    private final AppController app;
    private PopupMenu menu;

    public OptionsMenuController(AppController app) {
        this.app = app;
    }

    public PopupMenu getMenu() {
        if (menu == null) {
            Activity activity = app.getActivity();
            menu = new PopupMenu(activity, app.getStageView().layer);
            menu.inflate(R.menu.main);
            menu.setOnMenuItemClickListener(activity::onOptionsItemSelected);
        }
        return menu;
    }
}
