/*
 * Shared click listener that ignores every click; attaching it still makes the view clickable.
 */
package yo.host.ui.weather.map;

import android.view.View;

final class NoOpClickListener implements View.OnClickListener {

    public static final NoOpClickListener INSTANCE = new NoOpClickListener();


    @Override
    public final void onClick(View view) {
    }
}
