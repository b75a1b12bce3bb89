/*
 * Sets the horizon level in the photo's default view manifest from its preview bitmap, on a
 * background thread. The scan looks for nonzero pixels, and the direction depends on the manifest
 * rotation. The scan is sparse: sampled lines only, each capped at the previous hit, so it visits
 * far fewer pixels than the bitmap holds. Coordinates are scaled back by sampleSize. If nothing is
 * found and no level is set yet, half the result bitmap height is used. setPhoto must be called
 * before loading, and the work is only the change to the manifest, with null as result.
 */
package app.valdero.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;

import androidx.loader.content.AsyncTaskLoader;

import yo.valdero.ui.ValdeRoLog;
import yo.lib.gl.stage.landscape.LandscapeViewManifest;
import yo.valdero.core.PhotoData;

public class HorizonLevelLoader extends AsyncTaskLoader {

    /**
     * Its default view manifest is changed in place.
     */
    private PhotoData photo;

    public HorizonLevelLoader(Context context) {
        super(context);
    }

    private boolean detectHorizonLevel() {
        // Without a preview there is nothing to scan, and loadInBackground falls back to the
        // mid-height level.
        if (photo.previewBitmap == null) return false;

        ValdeRoLog.info("HorizonLevelFromMaskLoader", "detectHorizonLevel:");

        LandscapeViewManifest manifest = photo.landscapeInfo.getManifest().getDefaultView();
        int rotation = manifest.getRotation();
        Bitmap maskBitmap = photo.previewBitmap;
        int width = maskBitmap.getWidth();
        int height = maskBitmap.getHeight();
        boolean horizonDetected = false;
        // getPixels fills one ARGB int per pixel, row by row; a pixel is a hit when its int is
        // nonzero, so any set channel, alpha included, counts.
        int[] pixels = new int[width * height];
        int x;
        int y;
        maskBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        Point firstFramePoint = new Point();
        int iterations = 0;
        int bit;
        // scan every tenth column, or every tenth row when the view is turned sideways
        int w10 = width / 10;
        int h10;
        // True for 90 and 270, where rows are sampled every tenth of the height; for 0 and 180
        // only w10, the column step, is used.
        if ((rotation / 90) % 2 != 0) {
            h10 = height / 10;
            w10 = 1;
        } else {
            h10 = 0;
        }
        // Each sampled row is scanned from the right edge leftward but stops at the previous hit's
        // column, so each later hit lies further right and the point kept is the rightmost nonzero
        // pixel among sampled rows.
        if (rotation == 90) {
            bit = 0;
            for (y = 0; y < height; y += h10) {
                for (x = width - 1; x > bit; x--) {
                    iterations++;
                    if (pixels[x + y * width] != 0) {//hit
                        firstFramePoint.y = y;
                        firstFramePoint.x = x;
                        bit = x;//override with hit
                        horizonDetected = true;
                        break;
                    }
                    if (firstFramePoint.x != 0 && firstFramePoint.x == x) {// reached the previous hit
                        break;
                    }
                }
            }
        } else if (rotation == 180) {
            // Columns are scanned downward from the top, capped at the previous hit's row, keeping
            // the topmost nonzero pixel.
            bit = height;
            for (x = 0; x < width; x += w10) {
                for (y = 0; y < bit; y++) {
                    iterations++;
                    if (pixels[x + y * width] != 0) {//hit
                        firstFramePoint.y = y;
                        firstFramePoint.x = x;
                        bit = y;//override with hit
                        horizonDetected = true;
                        break;
                    }
                    if (firstFramePoint.y != 0 && firstFramePoint.y == y) {// reached the previous hit
                        break;
                    }
                }
            }
        } else if (rotation == 270) {
            // x is reused as the column cap: rows are scanned from the left edge, keeping the
            // leftmost nonzero pixel.
            x = width;
            for (y = 0; y < height; y += h10) {
                for (int i = 0; i < x; i++) {
                    iterations++;
                    if (pixels[i + y * width] != 0) {//hit
                        firstFramePoint.y = y;
                        firstFramePoint.x = i;
                        x = i;//override with hit
                        horizonDetected = true;
                        break;
                    }
                    if (firstFramePoint.x != 0 && firstFramePoint.x == i) {// reached the previous hit
                        break;
                    }
                }
            }
        } else {
            // Any other rotation, such as 0, scans sampled columns upward from the bottom, capped
            // at the previous hit's row, keeping the lowest nonzero pixel.
            bit = 0;
            for (x = 0; x < width; x += w10) {
                for (y = height - 1; y > bit; y--) {
                    iterations++;
                    if (pixels[x + y * width] != 0) {//hit
                        firstFramePoint.y = y;
                        firstFramePoint.x = x;
                        bit = y;//override with hit
                        horizonDetected = true;
                        break;
                    }
                    if (firstFramePoint.y != 0 && firstFramePoint.y == y) {// reached the previous hit
                        break;
                    }
                }
            }
        }
        // Comparing iterations with pixels.length shows how much of the mask the capped scan
        // visited.
        ValdeRoLog.info("HorizonLevelFromMaskLoader", "detectHorizonLevel: horizonDetected=%b, iterations=%d instead of %d", horizonDetected, iterations, pixels.length);

        if (!horizonDetected) return false;

        int sampling = photo.sampleSize;
        // This row-based value stays only for rotations other than 90, 180 and 270, which
        // overwrite it below.
        manifest.setHorizonLevel(firstFramePoint.y * sampling);

        if (rotation == 90) {
            // The hit column is used, one past the hit and clamped to the last column: width 300,
            // x 120 and sampleSize 4 give 121 * 4 = 484.
            y = Math.min(firstFramePoint.x + 1, width - 1) * sampling;
            manifest.setHorizonLevel(y);
        } else if (rotation == 180) {
            // Measured from the bottom, one pixel above the hit: height 400, y 50 and sampleSize 2
            // give (400 - 49) * 2 = 702.
            y = (height - Math.max(0, firstFramePoint.y - 1)) * sampling;
            manifest.setHorizonLevel(y);
        } else if (rotation == 270) {
            // Measured from the right edge, one column before the hit and clamped at zero, then
            // scaled.
            y = (width - Math.max(0, firstFramePoint.x - 1)) * sampling;
            manifest.setHorizonLevel(y);
        }
        return true;
    }

    public void setPhoto(PhotoData photo) {
        this.photo = photo;
    }

    @Override
    public Object loadInBackground() {
        boolean detected = detectHorizonLevel();
        ValdeRoLog.info("HorizonLevelFromMaskLoader", "loadInBackground: detected=%b", detected);
        if (!detected) {
            LandscapeViewManifest manifest = photo.landscapeInfo.getManifest().getDefaultView();
            // An existing level is kept; otherwise mid-height is used, with the integer division
            // done before scaling: height 1001 and sampleSize 2 give 500 * 2 = 1000.
            if (!manifest.isHorizonLevelSet()) {
                manifest.setHorizonLevel(photo.resultBitmap.getHeight() / 2 * photo.sampleSize);
            }
        }
        return null;
    }

    /**
     * Every start forces a new run, since no result is cached.
     */
    @Override
    protected void onStartLoading() {
        forceLoad();
    }

}
