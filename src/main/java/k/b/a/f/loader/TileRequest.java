/*
 * Load task for one tile, carrying the TileParams it was created for and a byte[] payload stored
 * through TileTask.
 */
package k.b.a.f.loader;

import app.radar.tile.TileParams;

import kotlin.jvm.internal.Intrinsics;

public abstract class TileRequest extends TileTask<byte[]> {
    private final TileParams params;

    public TileRequest(TileParams tileParams) {
        Intrinsics.checkNotNullParameter(tileParams, "tileParams");
        this.params = tileParams;
    }

    public final TileParams getParams() {
        return this.params;
    }

    @Override
    public String toString() {
        byte[] data = this.getData();
        // Null and empty payloads both count as no data in the printed summary.
        boolean hasData = data != null && data.length != 0;
        return this.params + ", success=" + this.isSuccess() + ", hasData=" + hasData;
    }
}
