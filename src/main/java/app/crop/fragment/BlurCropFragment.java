/*
 * Lets the user blur the photo preview with two seek bars, one for blur radius and one for
 * sampling, and re-renders on every change. setupViews fills the radius bar from the default view
 * manifest, resets the sampling bar, wires both bars to applyBlur and renders once. applyBlur
 * blurs the preview bitmap, passes it through RotationHelper and hands the returned bitmap to the
 * base class. hasChanges and saveSettings compare and store only the radius bar position, as a
 * 0..1 fraction, so the sampling choice is never persisted. Every seek bar lookup goes through
 * getRootView, so it needs the fragment's view to exist.
 */
package app.crop.fragment;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.SeekBar;

import kotlin.math.MathKt;

import yo.valdero.graphics.RotationHelper;

import yo.app.R;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeViewInfo;
import yo.lib.gl.stage.landscape.LandscapeViewManifest;
import yo.lib.utils.BlurUtil;
import yo.valdero.core.PhotoData;

public final class BlurCropFragment extends BaseEditorFragment {
    /**
     * Called only from the non-null branch of setupViews and from the listeners registered there,
     * so photo data is not null-checked here.
     */
    private final void applyBlur() {
        Bitmap bitmap;
        PhotoData photoData = getPhotoData();
        // Maps the bar fraction to a blur radius from 1 to 25: progress 50 of 100 gives 0.5 * 24 +
        // 1 = 13.
        float progress = (((float) getBlurRadiusBar().getProgress()) / ((float) getBlurRadiusBar().getMax())) * 24.0f + 1.0f;
        SeekBar seekBar = (SeekBar) getRootView().findViewById(R.id.blur_sampling);
        float samplingProgress = ((float) seekBar.getProgress()) / ((float) seekBar.getMax());
        // The sampling factor runs from 1 at progress 0 to 11 at progress 100, and it is passed
        // along with the radius for the preview bitmap.
        bitmap = BlurUtil.blurWithSampling(getActivity(), photoData.previewBitmap, progress, samplingProgress * 10.0f + 1.0f);
        Bitmap rotateBitmap = RotationHelper.rotateBitmap(photoData.landscapeInfo, photoData.resultBitmap, bitmap);
        // Only the bitmap returned by rotateBitmap is kept, so the blurred one is recycled right
        // after it has been passed in.
        bitmap.recycle();
        setResultBitmap(rotateBitmap);
    }

    private final SeekBar getBlurRadiusBar() {
        return (SeekBar) getRootView().findViewById(R.id.blur_radius);
    }

    /**
     * getView is null before the fragment's view is created and after it is destroyed, so seek bar
     * access at those times throws IllegalStateException.
     */
    private final View getRootView() {
        View view = getView();
        if (view != null) {
            return view;
        }
        throw new IllegalStateException("Required value was null.");
    }

    public BlurCropFragment() {
        super("CropFragment");
        setEditorMode(4);
    }

    @Override
    public boolean hasChanges() {
        float progress = ((float) getBlurRadiusBar().getProgress()) / ((float) getBlurRadiusBar().getMax());
        PhotoData photoData = getPhotoData();
        // Returns false when there is no photo data, but the bar is read before that check, so the
        // view must exist.
        return photoData != null && progress != photoData.landscapeInfo.getDefaultView().getManifest().getBlurRadius();
    }

    @Override
    protected void saveSettings() {
        PhotoData photoData = getPhotoData();
        float progress = ((float) getBlurRadiusBar().getProgress()) / ((float) getBlurRadiusBar().getMax());
        if (photoData != null) {
            LandscapeViewInfo defaultView = photoData.landscapeInfo.getDefaultView();
            LandscapeViewManifest manifest = defaultView.getManifest();
            // Stores the 0..1 bar fraction, not the 1..25 radius that applyBlur derives from it.
            manifest.setBlurRadius(progress);
        }
    }

    @Override
    protected void setupViews() {
        PhotoData photoData = getPhotoData();
        if (photoData != null) {
            LandscapeInfo landscapeInfo = photoData.landscapeInfo;
            LandscapeViewInfo defaultView = landscapeInfo.getDefaultView();
            LandscapeViewManifest manifest = defaultView.getManifest();
            // Max is set before progress so the stored fraction scales to 0..100: a saved 0.25
            // gives progress 25.
            getBlurRadiusBar().setMax(100);
            getBlurRadiusBar().setProgress(MathKt.roundToInt(manifest.getBlurRadius() * ((float) getBlurRadiusBar().getMax())));
            // The listener fires on any progress change, whether the user or code made it; the
            // setProgress calls here run before their listeners are attached.
            getBlurRadiusBar().setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    applyBlur();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // The sampling bar always starts at 0, which is factor 1, because its position is
            // never saved.
            SeekBar seekBar = (SeekBar) getRootView().findViewById(R.id.blur_sampling);
            seekBar.setMax(100);
            seekBar.setProgress(0);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    applyBlur();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // Renders once with the initial positions, since setting them triggered no listener.
            applyBlur();
        }
    }
}
