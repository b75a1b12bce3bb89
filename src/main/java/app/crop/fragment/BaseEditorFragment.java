package app.crop.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.valdero.loader.HorizonLevelLoader;
import rs.lib.mp.locale.LocaleStrings;
import yo.app.R;
import yo.lib.gl.stage.landscape.LandscapeViewManifest;
import yo.valdero.core.PhotoData;
import yo.valdero.graphics.RotationHelper;
import yo.valdero.ui.view.PreviewPhotoView;

/**
 * An editor step that shows the photo with the sky cut out. The mode (the "preview_mode"
 * argument) picks the step: 1 a plain preview, 2 the horizon level, which the user drags, 4 the
 * blur of the sky's outline. Forward stores the step's settings in the manifest, then saves the
 * landscape when the step was opened to save on exit, or moves on to the next step.
 */
public abstract class BaseEditorFragment extends BaseValdeRoFragment {
    private int mode = 1;
    private Bitmap previewBitmap;
    private PreviewPhotoView previewView;

    public BaseEditorFragment(String logTag) {
        super(logTag);
    }

    protected void setEditorMode(int mode) {
        this.mode = mode;
    }

    protected void setSceneId(int sceneId) {
        this.mode = sceneId;
    }

    /**
     * A bitmap to show in place of the photo, e.g. the eraser's result.
     */
    public void setPreviewBitmap(Bitmap bitmap) {
        this.previewBitmap = bitmap;
    }

    public void showPreview(Bitmap bitmap) {
        setPreviewBitmap(bitmap);
        setResultBitmap(bitmap);
    }

    protected void setResultBitmap(Bitmap bitmap) {
        if (previewView != null && bitmap != null) {
            previewView.setPhoto(bitmap);
        }
    }

    /**
     * The photo changed: its data is loaded again and the step set up anew.
     */
    public void setNewLandscape() {
        requestInitialPhotoData();
    }

    /**
     * The blur step works on the mask, so it needs one.
     */
    @Override
    public boolean getPhotoRequestType() {
        return mode == 4;
    }

    @Override
    protected String getActionBarTitle() {
        switch (mode) {
            case 2:
                return LocaleStrings.translate("Horizon level");
            case 4:
                return LocaleStrings.translate("Blur");
        }
        return LocaleStrings.translate("Preview");
    }

    public boolean hasChanges() {
        return mode == 2 && previewView != null && previewView.isHorizonChanged();
    }

    /**
     * The horizon level is kept in the manifest in full-size photo rows, the view's in the shown
     * (sampled) rows.
     */
    protected void saveSettings() {
        PhotoData photoData = getPhotoData();
        if (mode != 2 || photoData == null || previewView.getHorizonLevel() < 0) {
            return;
        }
        LandscapeViewManifest view = photoData.landscapeInfo.getManifest().getDefaultView();
        view.setHorizonLevel(Math.round(previewView.getHorizonLevel() * Math.max(1, photoData.sampleSize)));
    }

    protected void setupViews() {
        PhotoData photoData = getPhotoData();
        if (mode == 1 && previewBitmap != null) {
            setResultBitmap(previewBitmap);
            return;
        }
        setResultBitmap(RotationHelper.rotateBitmap(photoData.landscapeInfo, photoData.resultBitmap, photoData.previewBitmap));
        if (mode != 2) {
            return;
        }
        LandscapeViewManifest view = photoData.landscapeInfo.getManifest().getDefaultView();
        if (view.isHorizonLevelSet()) {
            showHorizonLevel(view);
            return;
        }
        LoaderManager.getInstance(this).restartLoader(2, null, new LoaderManager.LoaderCallbacks<Object>() {
            @NonNull
            @Override
            public Loader<Object> onCreateLoader(int id, Bundle args) {
                HorizonLevelLoader loader = new HorizonLevelLoader(requireContext());
                loader.setPhoto(getPhotoData());
                return loader;
            }

            @Override
            public void onLoadFinished(@NonNull Loader<Object> loader, Object data) {
                showHorizonLevel(view);
            }

            @Override
            public void onLoaderReset(@NonNull Loader<Object> loader) {
            }
        });
    }

    private void showHorizonLevel(LandscapeViewManifest view) {
        if (previewView != null) {
            previewView.setHorizonLevel((float) view.getHorizonLevel() / Math.max(1, getPhotoData().sampleSize));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            mode = arguments.getInt("preview_mode", mode);
        }
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.photo_editor_fragment, container, false);
        previewView = view.findViewById(R.id.preview);
        previewView.setHorizonLevelListener((level, approved) -> {
        });
        view.findViewById(R.id.blur_section).setVisibility(mode == 4 ? View.VISIBLE : View.GONE);
        return view;
    }

    @Override
    public void onPhotoDataLoaded(PhotoData photoData) {
        super.onPhotoDataLoaded(photoData);
        if (getView() != null && photoData != null) {
            setupViews();
        }
        updateActionBarTitle();
    }

    @Override
    protected void onPhotoDataReady() {
        super.onPhotoDataReady();
        StepListener listener = getLandscapeListener();
        if (listener != null) {
            listener.onFinish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() != R.id.forward) {
            return super.onOptionsItemSelected(item);
        }
        saveSettings();
        if (isSaveOnExit()) {
            saveOrCheckPermission(!getPhotoData().hasSourceUri());
        } else if (getLandscapeListener() != null) {
            getLandscapeListener().onStepChanged(mode);
        }
        return true;
    }

    @Override
    public void onDestroyView() {
        previewView = null;
        super.onDestroyView();
    }
}
