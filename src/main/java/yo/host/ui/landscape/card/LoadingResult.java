/*
 * Value passed through the view model's loading results: a bitmap, which may be null, and whether
 * to show it without animation. CardFragment reveals the bitmap only when it is non-null.
 */
package yo.host.ui.landscape.card;

import android.graphics.Bitmap;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class LoadingResult {
	private final Bitmap bitmap;
	private final boolean instantReveal;

	public LoadingResult(Bitmap bitmap, boolean instantReveal) {
		this.bitmap = bitmap;
		this.instantReveal = instantReveal;
	}

	public final Bitmap getBitmap() {
		return this.bitmap;
	}

	public final boolean isInstantReveal() {
		return this.instantReveal;
	}

	/**
	 * Constructor that fills in a default. When bit 2 of the mask is set, instantReveal falls back
	 * to false whatever z is. For example, a mask of 2 gives false, and a mask of 0 keeps z.
	 */
	public LoadingResult(Bitmap bitmap, boolean z, int i, DefaultConstructorMarker defaultConstructorMarker) {
		this(bitmap, (i & 2) != 0 ? false : z);
	}

	@Override
	public boolean equals(Object obj) {
		if (this != obj) {
			if (obj instanceof LoadingResult) {
				LoadingResult other = (LoadingResult) obj;
				// Two results are equal when their bitmaps compare equal (both null counts as
				// equal) and their flags match.
				if (!Intrinsics.areEqual(this.bitmap, other.bitmap) || this.instantReveal != other.instantReveal) {
					return false;
				}
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		Bitmap bitmap = this.bitmap;
		// The hash is the bitmap hash times 31, plus 1 when instantReveal is true. A null bitmap
		// counts as 0, so a null bitmap with true hashes to 1.
		int hashCode = (bitmap != null ? bitmap.hashCode() : 0) * 31;
		boolean z = this.instantReveal;
		if (z) {
			z = true;
		}
		return hashCode + (z ? 1 : 0);
	}

	@Override
	public String toString() {
		return "LoadingResult(bitmap=" + this.bitmap + ", instantReveal=" + this.instantReveal + ")";
	}
}
