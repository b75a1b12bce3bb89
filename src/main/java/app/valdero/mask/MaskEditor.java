/*
 * Contract for a mask editing host: it exposes photo data and its helper, saves the landscape, and
 * runs a sampled mask load that reports through MaskListener.
 */
package app.valdero.mask;

import yo.valdero.core.PhotoData;
import yo.valdero.core.PhotoLandscapeHelper;

public interface MaskEditor {
    void saveLandscape(PhotoLandscapeHelper.ResultListener listener);

    PhotoData getPhotoData();

    void runMaskTask(int sampling, boolean maskRequired, MaskListener listener);

    public interface MaskListener {
        void onResult(PhotoData photoData);
    }

    PhotoLandscapeHelper getEraser();
}
