/*
 * Invalidates one URL string from a list in Picasso's memory cache, so that the next load fetches
 * the image again.
 */
package yo.host.ui.landscape.cardimage;

import android.net.Uri;

import com.squareup.picasso.Picasso;

import java.util.List;

import app.collect.ListUtil;

public final class ClearCacheTask extends ListUtil.IndexedItem<String> {
    final List items;
    final Picasso picasso;

    ClearCacheTask(List list, Picasso picasso) {
        this.items = list;
        this.picasso = picasso;
    }

    @Override
    public void run() {
        // Parses the current item as a URI and drops the matching entry from Picasso's memory
        // cache.
        picasso.invalidate(Uri.parse(getItem()));
    }
}
