/*
 * Builds intents for MainProxyActivity with CLEAR_TOP and SINGLE_TOP set; the location variant
 * adds locationId, date and time extras, which MainProxyActivity copies on to MainActivity.
 */
package yo.activity;

import android.content.Context;
import android.content.Intent;

public class ProxyIntents {
    public static Intent createLocationIntent(Context context, String locationId, String year, String time) {
        Intent intent = createMainProxyIntent(context);
        intent.putExtra("locationId", locationId);
        intent.putExtra("date", year);
        intent.putExtra("time", time);
        return intent;
    }

    public static Intent createMainProxyIntent(Context context) {
        Intent intent = new Intent(context, MainProxyActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }
}
