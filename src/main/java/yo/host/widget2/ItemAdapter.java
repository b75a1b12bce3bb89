/*
 * Feeds an array of Item label/code pairs to an Android ArrayAdapter. Each row shows the Item's
 * label, because the adapter displays items through toString; the code is carried along but not
 * shown.
 */
package yo.host.widget2;

import android.content.Context;
import android.widget.ArrayAdapter;

public class ItemAdapter extends ArrayAdapter<ItemAdapter.Item> {
    public ItemAdapter(Context context, int resource, int textViewResourceId, Item[] objects) {
        super(context, resource, textViewResourceId, objects);
    }

    public static class Item {
        public String label;
        public String code;
        public Item(String label, String code) {
            this.label = label;
            this.code = code;
        }

        @Override
        public String toString() {
            return this.label;
        }
    }
}
