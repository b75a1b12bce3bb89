/*
 * Parcelable pair of a landscape id and its LandscapeViewItem, read by LandscapeOrganizerParams
 * from the "reply_to_comment_params" extra. writeToParcel writes the item first and then the id,
 * and Creator.createFromParcel reads them back in that same order; the two must stay in step.
 */
package yo.host.ui.landscape;

import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import yo.host.ui.landscape.category2.LandscapeViewItem;

public final class ReplyToCommentParams implements Parcelable {
  public static final Creator CREATOR = new Creator(null);

  private final String landscapeId;
  private final LandscapeViewItem landscapeViewItem;

  public ReplyToCommentParams(String landscapeId, LandscapeViewItem landscapeViewItem) {
    // Only the view item is required; landscapeId may be null.
    Intrinsics.checkNotNullParameter(landscapeViewItem, "landscapeViewItem");
    this.landscapeId = landscapeId;
    this.landscapeViewItem = landscapeViewItem;
  }

  public final String getLandscapeId() {
    return this.landscapeId;
  }

  public final LandscapeViewItem getLandscapeViewItem() {
    return this.landscapeViewItem;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // A null Parcel is rejected instead of being skipped.
    if (dest == null) throw new IllegalStateException("Required value was null.");

    dest.writeParcelable(landscapeViewItem, 0);
    // writeString accepts null, so a missing id round-trips as null.
    dest.writeString(landscapeId);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final class Creator implements Parcelable.Creator<ReplyToCommentParams> {
    private Creator() {
    }

    @Override
    public ReplyToCommentParams createFromParcel(Parcel parcel) {
      if (parcel == null) throw new IllegalStateException("Required value was null.");

      // The item's own class loader is used so its Parcelable class can be found on unparcelling.
      Parcelable parcelable = parcel.readParcelable(LandscapeViewItem.class.getClassLoader());
      // A parcel without an item cannot satisfy the non-null constructor argument, so it fails
      // here.
      if (parcelable == null) throw new IllegalStateException("Required value was null.");

      LandscapeViewItem landscapeViewItem = (LandscapeViewItem) parcelable;
      String landscapeId = parcel.readString();
      return new ReplyToCommentParams(landscapeId, landscapeViewItem);
    }

    public Creator(DefaultConstructorMarker marker) {
      this();
    }

    @Override
    public ReplyToCommentParams[] newArray(int size) {
      // A negative requested size gives an empty array instead of an exception.
      return new ReplyToCommentParams[Math.max(size, 0)];
    }
  }
}
