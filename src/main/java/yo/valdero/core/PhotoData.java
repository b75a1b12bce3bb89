/*
 * Bundles a LandscapeInfo, two URIs, sample size, rotation and quality values, several boolean
 * flags and three bitmaps, and carries them through a Parcel. Instances come from create, from a
 * landscape info plus a source URI, from the copy constructor or from a Parcel. Every public
 * constructor ends in validate, which, when Flags.extraFlag is set, throws if there is no
 * landscape info or nothing to load from. copyFrom merges another instance into this one and then
 * validates the merged result. writeToParcel and the Parcel constructor must use the same field
 * order, and the bitmaps, uri, fromLocal and copied are not written.
 */
package yo.valdero.core;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

import rs.lib.mp.Flags;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeManifest;

public class PhotoData implements Parcelable {
    /**
     * Unparceling goes through the Parcel constructor, so it also runs validate.
     */
    public static final Creator<PhotoData> CREATOR = new Creator<PhotoData>() {
        public PhotoData createFromParcel(Parcel parcel) {
            return new PhotoData(parcel);
        }

        public PhotoData[] newArray(int size) {
            return new PhotoData[size];
        }
    };
    private boolean copied;
    private boolean edited;
    /**
     * Not parcelled, so an instance rebuilt from a Parcel always reads false here.
     */
    private boolean fromLocal;
    private boolean horizonEnabled;
    private boolean mainEnabled;
    private boolean modified;
    /**
     * Filled by create from the landscape info or by setUri; copyFrom leaves it alone and it is
     * not parcelled.
     */
    private Uri uri;
    private boolean skyEnabled;

    public LandscapeInfo landscapeInfo;
    /**
     * A non-null value is what validate and toString call isNew.
     */
    public Uri sourceUri;
    public int quality;
    public int rotation;
    public int sampleSize;
    public boolean mirrored;
    /**
     * These bitmaps are shared by reference between copies, so recycling one instance's bitmap
     * affects every copy that holds it.
     */
    public transient Bitmap cachedBitmap;
    public transient Bitmap previewBitmap;
    public transient Bitmap resultBitmap;

    /**
     * Sets the three enabled flags to true; create builds on this and does not call validate.
     */
    private PhotoData() {
        mainEnabled = true;
        horizonEnabled = true;
        skyEnabled = true;
    }

    /**
     * landscapeInfo must not be null, since getUri is called on it.
     */
    public static PhotoData create(LandscapeInfo landscapeInfo) {
        PhotoData photoData = new PhotoData();
        photoData.landscapeInfo = landscapeInfo;
        photoData.setFromLocal(true);
        photoData.setUri(landscapeInfo.getUri());
        return photoData;
    }

    /**
     * A check that only runs when Flags.extraFlag is set. It throws when landscapeInfo is null. It
     * also throws when the instance is not local, has no sourceUri and its landscape info has no
     * local path. For example, fromLocal false, sourceUri null and localPath null throws, while
     * any one of those set passes.
     */
    private void validate() {
        if (Flags.extraFlag) {
            boolean isNew = this.sourceUri != null;
            boolean hasLandscapeInfo = this.landscapeInfo != null;
            if (!hasLandscapeInfo || (!isFromLocal() && !isNew && this.landscapeInfo.getLocalPath() == null)) {
                LandscapeInfo landscapeInfo = this.landscapeInfo;
                throw new RuntimeException("PhotoData instance is invalid: " + String.format("isNew=%b, hasLandscapeInfo=%b, localPath=%s", Boolean.valueOf(isNew), Boolean.valueOf(hasLandscapeInfo), landscapeInfo == null ? null : landscapeInfo.getLocalPath()));
            }
        }
    }

    public int describeContents() {
        return 0;
    }

    /**
     * The four flags (modified and the three enabled ones) are always overwritten. Numeric fields
     * equal to 0 and null references in the source are skipped, so a source rotation of 0 keeps
     * this instance's 90. uri, fromLocal, edited, mirrored and copied stay unchanged.
     */
    public void copyFrom(PhotoData photoData) {
        this.modified = photoData.modified;
        this.horizonEnabled = photoData.isHorizonEnabled();
        this.skyEnabled = photoData.isSkyEnabled();
        this.mainEnabled = photoData.isMainEnabled();
        if (photoData.sampleSize != 0) {
            this.sampleSize = photoData.sampleSize;
        }
        if (photoData.quality != 0) {
            this.quality = photoData.quality;
        }
        if (photoData.rotation != 0) {
            this.rotation = photoData.rotation;
        }
        if (photoData.landscapeInfo != null) {
            this.landscapeInfo = photoData.landscapeInfo;
        }
        if (photoData.resultBitmap != null) {
            this.resultBitmap = photoData.resultBitmap;
        }
        if (photoData.previewBitmap != null) {
            this.previewBitmap = photoData.previewBitmap;
        }
        if (photoData.cachedBitmap != null) {
            this.cachedBitmap = photoData.cachedBitmap;
        }
        if (photoData.sourceUri != null) {
            this.sourceUri = photoData.sourceUri;
        }
        // If this throws, the fields above have already been overwritten.
        validate();
    }

    public Uri getUri() {
        return this.uri;
    }

    public boolean isSkyEnabled() {
        return this.skyEnabled;
    }

    public boolean isFromLocal() {
        return this.fromLocal;
    }

    public boolean isModified() {
        return this.modified;
    }

    public boolean isEdited() {
        return this.edited;
    }

    public boolean isHorizonEnabled() {
        return this.horizonEnabled;
    }

    public boolean isMainEnabled() {
        return this.mainEnabled;
    }

    public boolean hasSourceUri() {
        return this.sourceUri != null;
    }

    /**
     * True when both bitmaps are null or when any non-null one is recycled; with preview null and
     * a live result bitmap it returns false.
     */
    public boolean isRecycled() {
        return ((this.previewBitmap == null && this.resultBitmap == null) || (this.previewBitmap != null && this.previewBitmap.isRecycled())) || (this.resultBitmap != null && this.resultBitmap.isRecycled());
    }

    /**
     * Each step nulls its field, so repeat calls do nothing more. cachedBitmap is not recycled
     * here.
     */
    public void recycle() {
        recycleResult();
        recyclePreview();
    }

    /**
     * Drops the cached bitmap, which was built from bitmaps that are being replaced.
     */
    public void invalidate() {
        this.cachedBitmap = null;
    }

    public void recyclePreview() {
        if (this.previewBitmap != null) {
            this.previewBitmap.recycle();
            this.previewBitmap = null;
        }
    }

    public void recycleResult() {
        if (this.resultBitmap != null) {
            this.resultBitmap.recycle();
            this.resultBitmap = null;
        }
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public void setEdited(boolean edited) {
        this.edited = edited;
    }

    public void setSkyEnabled(boolean skyEnabled) {
        this.skyEnabled = skyEnabled;
    }

    public void setFromLocal(boolean fromLocal) {
        this.fromLocal = fromLocal;
    }

    public void setHorizonEnabled(boolean horizonEnabled) {
        this.horizonEnabled = horizonEnabled;
    }

    public void setMainEnabled(boolean mainEnabled) {
        this.mainEnabled = mainEnabled;
    }

    /**
     * Dereferences landscapeInfo and its default view manifest, so an instance without landscape
     * info throws NullPointerException here.
     */
    public String toString() {
        return String.format(Locale.US, "%s: [sourcePhotoUri=%s, orientation=%d, landscapeInfo=%s, sampleSize=%d, isNew=%b, wantSky=%b]", super.toString(), this.sourceUri, 0, this.landscapeInfo, Integer.valueOf(this.sampleSize), Boolean.valueOf(hasSourceUri()), Boolean.valueOf(this.landscapeInfo.getDefaultView().getManifest().wantSky()));
    }

    /**
     * Booleans are written as 1 or 0 in a fixed order that the Parcel constructor reads back.
     * landscapeInfo must be non-null, and only its local path and serialized manifest are written,
     * not the object itself.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        int horizonValue;
        int skyValue;
        int mainValue;
        int editedValue;
        int mirroredValue = 1;
        parcel.writeInt(this.modified ? 1 : 0);
        if (this.horizonEnabled) {
            horizonValue = 1;
        } else {
            horizonValue = 0;
        }
        parcel.writeInt(horizonValue);
        if (this.skyEnabled) {
            skyValue = 1;
        } else {
            skyValue = 0;
        }
        parcel.writeInt(skyValue);
        if (this.mainEnabled) {
            mainValue = 1;
        } else {
            mainValue = 0;
        }
        parcel.writeInt(mainValue);
        parcel.writeInt(this.sampleSize);
        parcel.writeInt(this.rotation);
        parcel.writeInt(this.quality);
        parcel.writeString(this.landscapeInfo.getLocalPath());
        parcel.writeString(this.landscapeInfo.getManifest().serializeToString());
        // A null sourceUri is written as a null marker and reads back as null.
        parcel.writeParcelable(this.sourceUri, 0);
        if (this.edited) {
            editedValue = 1;
        } else {
            editedValue = 0;
        }
        parcel.writeInt(editedValue);
        if (!this.mirrored) {
            mirroredValue = 0;
        }
        parcel.writeInt(mirroredValue);
    }

    /**
     * The horizon and sky flags are copied along with the other flags.
     */
    public PhotoData(PhotoData photoData) {
        // Defaults are set before the null check; all of them are overwritten below.
        this.mainEnabled = true;
        this.horizonEnabled = true;
        this.skyEnabled = true;
        if (photoData == null) {
            throw new IllegalArgumentException("Can't call copy constructor on null reference!");
        }
        this.modified = photoData.modified;
        // A shallow copy: the landscape info, URIs and bitmaps are the same objects as in the
        // source.
        this.uri = photoData.uri;
        this.fromLocal = photoData.fromLocal;
        this.sampleSize = photoData.sampleSize;
        this.rotation = photoData.rotation;
        this.quality = photoData.quality;
        this.previewBitmap = photoData.previewBitmap;
        this.resultBitmap = photoData.resultBitmap;
        this.landscapeInfo = photoData.landscapeInfo;
        this.cachedBitmap = photoData.cachedBitmap;
        this.sourceUri = photoData.sourceUri;
        this.copied = photoData.copied;
        this.mainEnabled = photoData.isMainEnabled();
        this.horizonEnabled = photoData.isHorizonEnabled();
        this.skyEnabled = photoData.isSkyEnabled();
        this.edited = photoData.edited;
        this.mirrored = photoData.mirrored;
        validate();
    }

    /**
     * fromLocal stays false, so when extraFlag is set validate needs a non-null uri or a landscape
     * info that has a local path.
     */
    public PhotoData(LandscapeInfo landscapeInfo, Uri uri) {
        this.mainEnabled = true;
        this.horizonEnabled = true;
        this.skyEnabled = true;
        this.landscapeInfo = landscapeInfo;
        this.sourceUri = uri;
        validate();
    }

    public PhotoData(Parcel parcel) {
        boolean isMirrored = true;
        this.mainEnabled = true;
        this.horizonEnabled = true;
        this.skyEnabled = true;
        // Reads follow writeToParcel's order exactly; any int other than 1 reads as false.
        this.modified = parcel.readInt() == 1;
        this.horizonEnabled = parcel.readInt() == 1;
        this.skyEnabled = parcel.readInt() == 1;
        this.mainEnabled = parcel.readInt() == 1;
        this.sampleSize = parcel.readInt();
        this.rotation = parcel.readInt();
        this.quality = parcel.readInt();
        String localPath = parcel.readString();
        String manifestString = parcel.readString();
        // With no manifest string, landscapeInfo stays null, which validate rejects when extraFlag
        // is set. Otherwise a new LandscapeInfo is built whose local path may be null.
        if (manifestString != null) {
            this.landscapeInfo = new LandscapeInfo("#temp");
            LandscapeManifest landscapeManifest = new LandscapeManifest();
            landscapeManifest.deserialize(manifestString);
            this.landscapeInfo.setManifest(landscapeManifest);
            this.landscapeInfo.setLocalPath(localPath);
        }
        // Uri needs an explicit class loader for readParcelable.
        this.sourceUri = (Uri) parcel.readParcelable(PhotoData.class.getClassLoader());
        this.edited = parcel.readInt() == 1;
        if (parcel.readInt() != 1) {
            isMirrored = false;
        }
        this.mirrored = isMirrored;
        validate();
    }
}
