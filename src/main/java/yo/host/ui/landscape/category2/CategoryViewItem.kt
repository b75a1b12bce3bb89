/*
 * Holds one category row of the landscape organizer: an id, a title, display flags and the list of
 * landscape items shown under it. Instances travel between components as a Parcelable, where the
 * parcel constructor reads fields in exactly the order writeToParcel writes them. deepCopy builds
 * on the shallow clone and replaces the item list with per-item copies, so the copy's list can be
 * edited without touching the original's.
 */
package yo.host.ui.landscape.category2

import android.os.Parcel
import android.os.Parcelable
import java.util.Collections

class CategoryViewItem(
    @JvmField var categoryId: String,
    @JvmField var categoryTitle: String
) : Parcelable, Cloneable {
    @JvmField var visible = true
    @JvmField var pinned = false
    @JvmField var featured = false
    @JvmField var expanded = true
    @JvmField var adsFree = false
    @JvmField var showNewBadge = false
    @JvmField var sponsored = false
    @JvmField var sortOrder = 1
    @JvmField var collapsed = false
    @JvmField var timestamp = 0L
    @JvmField var count = 0
    @JvmField var thumbnailUrl: String? = null
    @JvmField var enabled: Boolean = false
    /**
     * The default is the shared immutable empty list, so calling add on it throws
     * UnsupportedOperationException; the parcel constructor and deepCopy both replace it with an
     * ArrayList before adding.
     */
    @JvmField var items: MutableList<LandscapeViewItem> = Collections.emptyList()

    /**
     * Both strings must be present, or IllegalStateException is thrown. `enabled` is not in the
     * parcel, so a restored item keeps its default of false.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: throw IllegalStateException("Required value was null."),
        parcel.readString() ?: throw IllegalStateException("Required value was null.")
    ) {
        visible = parcel.readByte() != 0.toByte()
        pinned = parcel.readByte() != 0.toByte()
        featured = parcel.readByte() != 0.toByte()
        adsFree = parcel.readByte() != 0.toByte()
        showNewBadge = parcel.readByte() != 0.toByte()
        sponsored = parcel.readByte() != 0.toByte()
        sortOrder = parcel.readInt()
        collapsed = parcel.readByte() != 0.toByte()
        timestamp = parcel.readLong()
        count = parcel.readInt()
        thumbnailUrl = parcel.readString()
        // The LandscapeViewItem class loader lets the framework find that class when it recreates
        // the array elements. A null array is treated as a corrupt parcel.
        val list = parcel.readParcelableArray(LandscapeViewItem::class.java.classLoader)
            ?: throw IllegalStateException("Required value was null.")
        items = ArrayList()
        for (landscapeViewItem in list) {
            items.add(landscapeViewItem as LandscapeViewItem)
        }
        // `expanded` is written last, after the item array, so it must also be read last.
        expanded = parcel.readByte() != 0.toByte()
    }

    /**
     * The clone alone would share the same `items` list with this object. Each element is then
     * copied with LandscapeViewItem.copy, which is itself a shallow clone, so fields such as
     * landscapeInfo are still shared.
     */
    fun deepCopy(): CategoryViewItem {
        val vi = clone() as CategoryViewItem
        vi.items = ArrayList()
        for (item in items) {
            vi.items.add(item.copy())
        }
        return vi
    }

    /**
     * Maps the four known category ids to 0 to 3. For example, "near" gives 1, and any other id,
     * including an empty one, gives 4.
     */
    fun typeCode(): Int {
        return when (categoryId) {
            "native" -> 0
            "near" -> 1
            "author" -> 2
            "recent" -> 3
            else -> 4
        }
    }

    public override fun clone(): Any {
        return super.clone()
    }

    override fun toString(): String {
        return "CategoryViewItem: $categoryId"
    }

    /**
     * The write order here is the wire format. Adding, removing or reordering a field means
     * changing the parcel constructor in the same way.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(categoryId)
        parcel.writeString(categoryTitle)
        parcel.writeByte(if (visible) 1 else 0)
        parcel.writeByte(if (pinned) 1 else 0)
        parcel.writeByte(if (featured) 1 else 0)
        parcel.writeByte(if (adsFree) 1 else 0)
        parcel.writeByte(if (showNewBadge) 1 else 0)
        parcel.writeByte(if (sponsored) 1 else 0)
        parcel.writeInt(sortOrder)
        parcel.writeByte(if (collapsed) 1 else 0)
        parcel.writeLong(timestamp)
        parcel.writeInt(count)
        parcel.writeString(thumbnailUrl)
        parcel.writeParcelableArray(items.toTypedArray(), 0)
        parcel.writeByte(if (expanded) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up the Parcelable creator through this static CREATOR object.
     */
    companion object CREATOR : Parcelable.Creator<CategoryViewItem> {
        override fun createFromParcel(parcel: Parcel): CategoryViewItem {
            return CategoryViewItem(parcel)
        }

        override fun newArray(size: Int): Array<CategoryViewItem?> {
            return arrayOfNulls(size)
        }
    }


}
