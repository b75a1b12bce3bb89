/*
 * Derives finer-zoom tiles from a coarser one by cropping the matching square out of the source
 * image and scaling it back to full tile size. parentParams maps a tile to the coarser tile that
 * covers it. deriveTile does the pixel work through TileImages.cropTile. The companion's subdivide
 * lists every child a source covers at a finer zoom. All three keep the time moment and API of
 * their input.
 */
package app.tile.repository;

import java.util.ArrayList;
import java.util.List;

import app.radar.tile.TileParams;
import k.b.a.f.image.TileImages;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class TileScaler implements TileDeriver {
    public static final TileScalerCompanion Companion = new TileScalerCompanion(null);

    @Override
    public TileData deriveTile(TileParams targetParams, TileData sourceTile) {
       Intrinsics.checkNotNullParameter(targetParams, "targetParams");
       Intrinsics.checkNotNullParameter(sourceTile, "sourceTile");

        int sourceZoom = sourceTile.params.getZoom();
        int targetZoom = targetParams.getZoom();
        // Only a target zoom equal to or finer than the source's is accepted, and the target must
        // be at least zoom 1.
        if (targetZoom < sourceZoom || targetZoom < 1) {
            throw new IllegalStateException("Invalid target zoom level");
        } else {
            // For source zoom 3 and target zoom 5, scaleFactor is 4 and cropSize is 64; target
            // x=13 gives srcX 3 and xOffset 13-12=1, so the crop starts 64 pixels in. Equal zooms
            // give factor 1, cropSize 256 and offset 0.
            int scaleFactor = 1 << targetZoom - sourceZoom;
            int cropSize = 256 / scaleFactor;
            int xOffset = targetParams.getTileX();
            int yOffset = targetParams.getTileY();
            int srcX = targetParams.getTileX() / scaleFactor;
            int srcY = targetParams.getTileY() / scaleFactor;
            xOffset -= srcX * scaleFactor;
            yOffset -= srcY * scaleFactor;
            // The offsets are cell indices, not pixels; cropTile multiplies them by cropSize.
            byte[] data = TileImages.INSTANCE.cropTile(sourceTile.data, xOffset, yOffset, cropSize);
            return new TileData(targetParams, data);
        }
    }

    @Override
    public TileParams parentParams(TileParams params, int targetZoom) {
        Intrinsics.checkNotNullParameter(params, "params");
        int zoomDiff = params.getZoom() - targetZoom;
        // From zoom 5 to zoom 3, zoomDiff is 2 and scl is 4, so x=13 becomes 3; integer division
        // picks the covering tile for non-negative indices.
        int scl = 1 << zoomDiff;
        int tileX = params.getTileX() / scl;
        int tileY = params.getTileY() / scl;
        return new TileParams(tileX, tileY, targetZoom, params.getTimeMoment(), params.getApi());
    }

    public static final class TileScalerCompanion {
        private TileScalerCompanion() {
        }

        public TileScalerCompanion(DefaultConstructorMarker marker) {
            this();
        }

        public final List<TileParams> subdivide(TileParams sourceParams, int targetZoom) {
            Intrinsics.checkNotNullParameter(sourceParams, "sourceParams");
            if (sourceParams.getZoom() > targetZoom) {
                throw new Error("Not supported");
            } else if (sourceParams.getZoom() == targetZoom) {
                // At the same zoom the result is a one-element list holding a new TileParams built
                // from the source.
                return CollectionsKt.listOf(new TileParams(sourceParams));
            } else {
                // Source (1,2) at zoom 1 subdivided to zoom 3 gives n=4, x from 4 to 7 and y from
                // 8 to 11: 16 params, all y values for each x in turn.
                int n = 1 << targetZoom - sourceParams.getZoom();
                List<TileParams> params = new ArrayList<>(n * n);
                int startX = sourceParams.getTileX() * n;
                int endX = startX + n;
                int startY = sourceParams.getTileY() * n;
                int endY = startY + n;

                for(int x = startX; x < endX; ++x) {
                    for(int y = startY; y < endY; ++y) {
                        params.add(
                                new TileParams(x, y, targetZoom, sourceParams.getTimeMoment(), sourceParams.getApi()));
                    }
                }

                return params;
            }
        }
    }
}
