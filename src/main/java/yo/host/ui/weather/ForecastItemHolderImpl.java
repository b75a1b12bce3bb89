/*
 * The concrete holder behind the factory: bind forwards the position, the item and the stored view
 * to the onBind callback, which fills the row.
 */
package yo.host.ui.weather;

import android.view.View;

import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;

public final class ForecastItemHolderImpl extends ForecastItemHolder {
    final Function3 onBind;
    final View view;

    ForecastItemHolderImpl(Function3 onBind, View view, View itemView) {
        super(itemView);
        this.onBind = onBind;
        this.view = view;
    }

    @Override
    public void bind(int position, ForecastItem item) {
        Intrinsics.checkNotNullParameter(item, "item");
        this.onBind.invoke(position, item, this.view);
    }
}
