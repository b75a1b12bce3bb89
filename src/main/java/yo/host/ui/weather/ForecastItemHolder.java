/*
 * Defines a RecyclerView row holder whose bind receives the adapter position and a ForecastItem.
 * It also provides a factory that builds a holder from a plain callback, so a row type needs no
 * subclass of its own.
 */
package yo.host.ui.weather;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public abstract class ForecastItemHolder extends RecyclerView.ViewHolder {
    public static final Companion Companion = new Companion((DefaultConstructorMarker) null);

    public abstract void bind(int position, ForecastItem item);

    public static final class Companion {
        private Companion() {
        }

        /**
         * Returns a ForecastItemHolderImpl that keeps itemView both as its root and as the view
         * handed to onBind. Each bind call therefore invokes onBind with the position, the item
         * and that same view.
         */
        public final ForecastItemHolder create(View itemView, Function3<? super Integer, ? super ForecastItem, ? super View, Unit> onBind) {
            Intrinsics.checkNotNullParameter(itemView, "itemView");
            Intrinsics.checkNotNullParameter(onBind, "onBind");
            return new ForecastItemHolderImpl(onBind, itemView, itemView);
        }

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }
    }

    public ForecastItemHolder(View itemView) {
        super(itemView);
        Intrinsics.checkNotNullParameter(itemView, "itemView");
    }
}
