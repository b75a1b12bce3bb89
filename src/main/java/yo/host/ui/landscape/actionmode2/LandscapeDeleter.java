/*
 * Deletes one user landscape: its file, its repository entry and its preview image. delete2 first
 * tries the plain local path and then, if that fails, a content URI through DocumentFile. Only
 * when the landscape file itself is deleted does it remove the repository record, delete the
 * preview file and drop Picasso's cached copy of it; otherwise it returns false and changes
 * nothing.
 */
package yo.host.ui.landscape.actionmode2;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import com.squareup.picasso.Picasso;

import java.io.File;

import app.core.SystemContext;

import kotlin.text.StringsKt;

import yo.host.nav.PicassoUtil;
import yo.host.ui.landscape.category2.LandscapeViewItem;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.model.repository.YoRepository;

/**
 * Utility class to remove user landscape.
 */
public final class LandscapeDeleter {
    /**
     * Application context fetched once when the object is built; only the content-URI branch uses
     * it, to wrap the URI in a DocumentFile.
     */
    private final Context context = SystemContext.companion.getInstance().getContext();

    private final Picasso getPicasso() {
        return PicassoUtil.getPicasso();
    }

    /**
     * Returns true only when the landscape file was deleted. Throws IllegalStateException if the
     * item has no landscapeInfo, or if the file was deleted but previewUrl is null; in the second
     * case the repository entry has already been removed.
     */
    public final boolean delete2(LandscapeViewItem landscapeViewItem) {
        LandscapeInfo landscapeInfo = landscapeViewItem.landscapeInfo;
        if (landscapeInfo == null) {
            throw new IllegalStateException("Required value was null.");
        } else {
            String localPath = landscapeInfo.getLocalPath();
            File file;
            String previewUrl;
            // A null path or a failed delete, for example because the file is not there, falls
            // through to the content-URI check instead of returning false at once.
            if (localPath != null && (new File(localPath)).delete()) {
                YoRepository.INSTANCE.getLandscapeRepository().removeLandscape(landscapeViewItem.landscapeId);
                previewUrl = landscapeViewItem.previewUrl;
                if (previewUrl == null) {
                    throw new IllegalStateException("Required value was null.");
                }
                file = new File(StringsKt.replace(previewUrl, "file://", "", false));
                file.delete();
                // Drops Picasso's cached image for the deleted preview so a stale picture is not
                // shown.
                getPicasso().invalidate(file);
                return true;
            } else if (landscapeInfo.isContentUri()) {
                Uri uri = landscapeInfo.getUri();

                DocumentFile singleUri = DocumentFile.fromSingleUri(this.context, uri);
                // A null DocumentFile and a failed delete both return false and leave the
                // repository untouched.
                if (singleUri != null) {
                    if (singleUri.delete()) {
                        YoRepository.INSTANCE.getLandscapeRepository().removeLandscape(landscapeViewItem.landscapeId);
                        previewUrl = landscapeViewItem.previewUrl;
                        if (previewUrl == null) {
                            throw new IllegalStateException("Required value was null.");
                        } else {
                            file = new File(StringsKt.replace(previewUrl, "file://", "", false));
                            file.delete();
                            this.getPicasso().invalidate(file);
                            return true;
                        }
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
    }
}
