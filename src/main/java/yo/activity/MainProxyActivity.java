/*
 * Screen that relays its intent to MainActivity. Each time it starts, it launches MainActivity
 * with CLEAR_TOP and SINGLE_TOP and copies its own intent's action, extras and categories, so a
 * MainActivity already at the top of the task gets the intent through onNewIntent.
 */
package yo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import yo.app.R;

public class MainProxyActivity extends Activity {

    /**
     * Each part is copied only when present; putExtras(Intent) copies all of the source's extras.
     */
    private void copyIntent(Intent from, Intent to) {
        if (from.getAction() != null) {
            to.setAction(from.getAction());
        }
        if (from.getExtras() != null) {
            to.putExtras(from);
        }
        if (from.getCategories() != null) {
            for (String c : from.getCategories()) {
                to.addCategory(c);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.transparent_layout);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Built in onStart, so the relay runs again each time this activity is started.
        final Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );

        // copy intent
        copyIntent(this.getIntent(), intent);

        this.startActivity(intent);
    }
}
