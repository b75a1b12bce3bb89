/*
 * Activity that drives the photo landscape editor and owns the PhotoData and PhotoLandscapeHelper
 * that its fragments read through getPhotoData() and getEraser(). onCreate picks the start: a
 * system image picker, a saved landscape opened by id or uri, or a new photo. Callbacks from the
 * fragments (onSceneSelected, onStepChanged) open the next step through EraserFragmentLauncher.
 * Loading and saving run off the main thread and report back through listeners. The result intent
 * collects the landscape's uri and flags and is returned in onFinish().
 */
package yo.valdero.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.OpenableColumns;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import app.crop.fragment.BaseValdeRoFragment;
import app.crop.fragment.PhotoListener;
import app.crop.fragment.SceneListener;
import app.crop.fragment.StepListener;
import app.landscape.local.LandscapeInfoLoader;
import app.valdero.loader.PhotoAndMaskLoader;
import app.valdero.mask.MaskEditor;
import rs.lib.mp.locale.LocaleStrings;
import yo.app.R;
import yo.app.animation.EraserFragmentLauncher;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.gl.stage.landscape.LandscapeManifest;
import yo.lib.utils.ExifUtils;
import yo.lib.utils.IoUtils;
import yo.valdero.core.PhotoData;
import yo.valdero.core.PhotoLandscapeHelper;
import yo.valdero.core.SaveLandscapeTask;
import yo.valdero.core.source.InputStreamHelper;
import yo.valdero.ui.view.ProgressView;

/**
 * The photo landscape editor. A new photo (ACTION_OPEN_NEW_PHOTO or VIEW with an image) goes
 * through the erase choice, the sky eraser, the horizon level and the blur, and is saved as a new
 * landscape; a saved one (ACTION_OPEN_LANDSCAPE) opens in the sky eraser, its properties
 * (ACTION_OPEN_PROPERTIES) in a preview. The result carries the landscape's id as data and
 * "param_landscape_updated" once it was saved.
 */
public class ValdeRoActivity extends AppCompatActivity implements MaskEditor, SceneListener, StepListener, PhotoListener {
    public static final String ACTION_OPEN_NEW_PHOTO = "yo.valdero.activity.ACTION_OPEN_NEW_PHOTO";
    public static final String ACTION_OPEN_LANDSCAPE = "ACTION_OPEN_LANDSCAPE.yo.valdero.activity";
    public static final String ACTION_OPEN_PROPERTIES = "yo.valdero.activity.ACTION_OPEN_PROPERTIES";
    private static final int REQUEST_PICK_PHOTO = 1;

    public boolean isDiscovery;
    private PhotoData photoData;
    private PhotoLandscapeHelper eraser;
    private ProgressView progressView;
    /**
     * Built up over the session and handed to setResult only in onFinish().
     */
    private final Intent result = new Intent();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.valdero_activity);
        progressView = findViewById(R.id.progress_view);
        eraser = new PhotoLandscapeHelper(this);
        Intent intent = getIntent();
        isDiscovery = intent.getBooleanExtra("discovery", false);
        if (intent.hasExtra("extra_params")) {
            // Handed back to the caller unchanged.
            result.putExtra("extra_params", intent.getBundleExtra("extra_params"));
        }
        if (savedInstanceState != null) {
            // The fragments are restored by the fragment manager, so only the data is reloaded and
            // no new step is opened.
            photoData = savedInstanceState.getParcelable("extra_photo_data");
            return;
        }
        if ("action_open_any".equals(intent.getAction())) {
            // The pick comes back in onActivityResult, which then opens it as a new photo.
            startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_PICK_PHOTO);
            return;
        }
        Uri uri = intent.getData();
        if (uri == null) {
            // Without data there is nothing to edit, so the editor closes without a result.
            finish();
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        if (ACTION_OPEN_LANDSCAPE.equals(intent.getAction()) || ACTION_OPEN_PROPERTIES.equals(intent.getAction())) {
            // A landscape already in the collection is looked up by its id; otherwise it is read
            // from a file path or through a content stream.
            LandscapeInfo info = LandscapeInfoCollection.get(uri.toString());
            if (info == null) {
                info = "file".equals(uri.getScheme())
                        ? new LandscapeInfoLoader().loadFromFile(uri.toString())
                        : new LandscapeInfoLoader().loadFromUri(new InputStreamHelper(this), uri);
            }
            if (info == null) {
                showErrorAndFinish();
                return;
            }
            photoData = PhotoData.create(info);
            if (ACTION_OPEN_PROPERTIES.equals(intent.getAction())) {
                // Properties open in the named preview; a plain open goes straight to the eraser
                // preview with no back step.
                EraserFragmentLauncher.openPreviewNamed(fm, true, false);
            } else {
                EraserFragmentLauncher.openPreviewNoBack(fm, false, true, false);
            }
            return;
        }
        openNewPhoto(uri);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK_PHOTO) {
            return;
        }
        // A cancelled pick or one without a uri closes the editor.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            finish();
            return;
        }
        openNewPhoto(data.getData());
    }

    /**
     * A new landscape named after the photo (made unique among the author's landscapes), turned
     * as the photo's EXIF says.
     */
    private void openNewPhoto(Uri uri) {
        int rotation = 0;
        try {
            InputStream stream = InputStreamHelper.openInputStream(this, uri);
            // Rotation stays 0 when the photo has no EXIF turn; a failure to read the stream shows
            // an error and closes.
            rotation = ExifUtils.getRotation(stream);
            IoUtils.closeSilently(stream);
        } catch (IOException e) {
            showErrorAndFinish();
            return;
        }
        LandscapeManifest manifest = new LandscapeManifest();
        try {
            JSONObject json = new JSONObject();
            json.put("type", "picture");
            json.put("formatVersion", LandscapeManifest.CURRENT_FORMAT_VERSION);
            // Made unique among the author's landscapes in directory 1, e.g. "beach" becomes
            // "beach_1" when beach.yla exists.
            json.put("name", eraser.makeUniqueName(readPhotoName(uri), 1));
            json.put("rotation", rotation);
            manifest.deserialize(json.toString());
        } catch (JSONException e) {
            // The keys and values are fixed here, so a JSONException is reported as a state error.
            throw new IllegalStateException(e);
        }
        // "#new" stays the id until the save gives it a file-based one.
        LandscapeInfo info = new LandscapeInfo("#new");
        info.setManifest(manifest);
        photoData = new PhotoData(info, uri);
        EraserFragmentLauncher.openEraser(getSupportFragmentManager(), false);
    }

    /**
     * The photo's file name without its extension, or "Landscape" when it has none.
     */
    private String readPhotoName(Uri uri) {
        String name = null;
        if ("content".equals(uri.getScheme())) {
            // For content uris the display name comes from the provider, since the path need not
            // hold a file name.
            Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    name = cursor.getString(0);
                }
                cursor.close();
            }
        } else {
            name = uri.getLastPathSegment();
        }
        if (name == null || name.isEmpty()) {
            return LocaleStrings.translate("Landscape");
        }
        int dot = name.lastIndexOf('.');
        // Only a dot after the first character counts: "IMG_1.jpg" gives "IMG_1", "a.b.jpg" gives
        // "a.b", ".jpg" stays whole.
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private void showErrorAndFinish() {
        Toast.makeText(this, LocaleStrings.translate("Error"), Toast.LENGTH_LONG).show();
        finish();
    }

    public ProgressView getProgressView() {
        return progressView;
    }

    @Override
    public PhotoData getPhotoData() {
        return photoData;
    }

    @Override
    public PhotoLandscapeHelper getEraser() {
        return eraser;
    }

    /**
     * Loads the photo (and mask) off the main thread; a failure ends the editor.
     */
    @Override
    public void runMaskTask(int sampling, boolean maskRequired, MaskListener listener) {
        // Restarting loader id 1 drops any earlier load's callbacks, so only the latest request
        // reports back.
        LoaderManager.getInstance(this).restartLoader(1, null, new LoaderManager.LoaderCallbacks<PhotoData>() {
            @NonNull
            @Override
            public Loader<PhotoData> onCreateLoader(int id, Bundle args) {
                PhotoAndMaskLoader loader = new PhotoAndMaskLoader(ValdeRoActivity.this);
                loader.setSource(photoData);
                loader.setMaskRequired(maskRequired);
                loader.setSampling(sampling);
                return loader;
            }

            @Override
            public void onLoadFinished(@NonNull Loader<PhotoData> loader, PhotoData data) {
                // Destroyed in a later main-thread message, after this callback returns, so the
                // next request starts a fresh load.
                new Handler(getMainLooper()).post(() -> LoaderManager.getInstance(ValdeRoActivity.this).destroyLoader(1));
                if (data == null) {
                    showErrorAndFinish();
                    return;
                }
                // The loaded copy, with its bitmaps, replaces the shared data that the fragments
                // read.
                photoData = data;
                listener.onResult(data);
            }

            @Override
            public void onLoaderReset(@NonNull Loader<PhotoData> loader) {
            }
        });
    }

    /**
     * Saves off the main thread; a new landscape gets its file's id and joins the collection.
     */
    @Override
    public void saveLandscape(PhotoLandscapeHelper.ResultListener listener) {
        new SaveLandscapeTask(this, photoData, success -> {
            // A new landscape gets an id built from its saved file and joins the collection; a
            // local one keeps its uri. A failed save leaves the result data unset.
            if (success && !photoData.isFromLocal() && photoData.landscapeInfo.getLocalPath() != null) {
                File file = new File(photoData.landscapeInfo.getLocalPath());
                LandscapeInfo saved = new LandscapeInfo(LandscapeInfo.buildLocalLandscapeId(file));
                saved.setManifest(photoData.landscapeInfo.getManifest());
                saved.setLocalPath(file.getAbsolutePath());
                LandscapeInfoCollection.put(saved);
                result.setData(Uri.parse(saved.getId()));
            } else if (success) {
                result.setData(photoData.getUri());
            }
            listener.onResult(success);
        }).execute();
    }

    /**
     * Scene 3: the sky is erased, the horizon level comes next.
     */
    @Override
    public void onSceneSelected(int sceneId) {
        if (sceneId == 3) {
            EraserFragmentLauncher.openPreviewMode2(getSupportFragmentManager(), false);
        }
    }

    /**
     * After the preview the horizon level follows, after the horizon level the blur, which saves.
     */
    @Override
    public void onStepChanged(int step) {
        FragmentManager fm = getSupportFragmentManager();
        if (step == 1) {
            EraserFragmentLauncher.openPreviewMode2(fm, false);
        } else if (step == 2) {
            // Opens the blur step, which saves.
            EraserFragmentLauncher.openPreviewMode4(fm, false, true, true, true);
        }
    }

    @Override
    public void onFinish() {
        // Always RESULT_OK; whether anything was saved shows only in the result's data and extras.
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public void setResult(String key, boolean value) {
        // Flags such as "param_landscape_updated" reach the caller as boolean extras.
        result.putExtra(key, value);
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.sky_eraser_fragment_container);
        // Back is ignored while the current step shows progress, so it cannot interrupt a load or
        // save.
        if (fragment instanceof BaseValdeRoFragment && ((BaseValdeRoFragment) fragment).isProgressShown()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only when set; onCreate reads null back otherwise.
        if (photoData != null) {
            outState.putParcelable("extra_photo_data", photoData);
        }
    }
}
