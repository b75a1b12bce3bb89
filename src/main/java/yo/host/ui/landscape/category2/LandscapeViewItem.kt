/*
 * Models one landscape card in the organizer, with ownership, download, selection and badge flags,
 * and it can be parcelled and cloned. Identity for equals and hashCode rests on landscapeId, along
 * with a few state flags checked in equals. copy and clone are shallow, so a copy shares
 * landscapeInfo with its source. The parcel constructor reads fields in the same order
 * writeToParcel writes them; landscapeInfo and enabled are not parcelled.
 */
package yo.host.ui.landscape.category2

import android.os.Parcel
import android.os.Parcelable
import yo.lib.gl.stage.landscape.LandscapeInfo
import yo.lib.gl.stage.landscape.photo.PhotoLandscape

open class LandscapeViewItem(
    @JvmField var category: String,
    @JvmField var landscapeId: String
) : Parcelable, Cloneable {
    @JvmField var enabled = false
    @JvmField var landscapeInfo: LandscapeInfo? = null
    @JvmField var favorite = false
    @JvmField var downloaded = false
    @JvmField var lastUpdated = 0L
    /** The landscape is the one chosen for the location. */
    @JvmField var selected = false
    /** The item is marked as the chosen one on screen. */
    @JvmField var checked = false
    @JvmField var hasNew = false
    @JvmField var premium = false
    @JvmField var thumbnailUrl: String? = null
    @JvmField var purchased = false
    @JvmField var featured = false
    @JvmField var unlocked = false
    @JvmField var previewUrl: String? = null
    @JvmField var hidden = false
    @JvmField var installed = false
    @JvmField var markedNew = false
    @JvmField var exclusive = false
    /**
     * This defaults to the landscape id and is parcelled separately, so it can be changed
     * independently of the id.
     */
    @JvmField var sortKey = landscapeId
    @JvmField var title: String? = null
    /** The card's title is the landscape's own title rather than its kind. */
    @JvmField var showTitle = false

    var isReady = true

    /**
     * This is set only through setUpdatedAt. It counts in equals, so two items with the same id
     * but different update stamps are not equal.
     */
    private var updatedAt = 0L

    @JvmField var starred = false

    /**
     * The id its comments are filed under: a server landscape's id on the server, another's own id
     * (the comments' app id drops the package prefix of a native one).
     */
    val shortId: String
        get() = if (LandscapeInfo.isRemote(landscapeId)) PhotoLandscape.parseShortId(landscapeId) else landscapeId

    /** Only landscapes from the server have comments. */
    fun hasComments(): Boolean = LandscapeInfo.isRemote(landscapeId)

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    /**
     * The clone copies every field reference, so landscapeInfo and the strings are shared with the
     * original rather than duplicated.
     */
    fun copy(): LandscapeViewItem {
        val item = super.clone() as LandscapeViewItem
        return item
    }

    fun setUpdatedAt(updatedAt: Long) {
        this.updatedAt = updatedAt
    }

    override fun toString(): String {
        return "LandscapeViewItem: cat=$category id=$landscapeId, unlocked=$unlocked"
    }

    /**
     * The hashCode check compares landscapeId hashes and is a quick rejection. Items then also
     * have to agree on exclusive, markedNew and updatedAt. The final identity test uses
     * landscapeInfo.id when both items have info; otherwise it uses landscapeId.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LandscapeViewItem) return false
        val info = landscapeInfo
        val otherInfo = other.landscapeInfo
        if (hashCode() != other.hashCode()) return false
        if (exclusive != other.exclusive) return false
        if (markedNew != other.markedNew) return false
        if (updatedAt != other.updatedAt) return false
        return if (info == null || otherInfo == null) {
            landscapeId == other.landscapeId
        } else {
            info.id == otherInfo.id
        }
    }

    /**
     * This is consistent with equals, because equal items must already have passed the hash
     * comparison there.
     */
    override fun hashCode(): Int {
        return landscapeId.hashCode()
    }

    /**
     * Null category, landscapeId or sortKey strings make reading fail with IllegalStateException.
     * A restored item has a null landscapeInfo and enabled set to false.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: throw IllegalStateException("Required value was null."),
        parcel.readString() ?: throw IllegalStateException("Required value was null.")
    ) {
        favorite = parcel.readByte() != 0.toByte()
        downloaded = parcel.readByte() != 0.toByte()
        lastUpdated = parcel.readLong()
        selected = parcel.readByte() != 0.toByte()
        hasNew = parcel.readByte() != 0.toByte()
        premium = parcel.readByte() != 0.toByte()
        thumbnailUrl = parcel.readString()
        purchased = parcel.readByte() != 0.toByte()
        featured = parcel.readByte() != 0.toByte()
        unlocked = parcel.readByte() != 0.toByte()
        previewUrl = parcel.readString()
        hidden = parcel.readByte() != 0.toByte()
        installed = parcel.readByte() != 0.toByte()
        markedNew = parcel.readByte() != 0.toByte()
        exclusive = parcel.readByte() != 0.toByte()
        sortKey = parcel.readString() ?: throw IllegalStateException("Required value was null.")
        isReady = parcel.readByte() != 0.toByte()
        updatedAt = parcel.readLong()
        starred = parcel.readByte() != 0.toByte()
        title = parcel.readString()
        showTitle = parcel.readByte() != 0.toByte()
        checked = parcel.readByte() != 0.toByte()
    }

    /**
     * The order of the writes is the parcel layout and must be matched, field by field, in the
     * parcel constructor.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(category)
        parcel.writeString(landscapeId)
        parcel.writeByte(if (favorite) 1 else 0)
        parcel.writeByte(if (downloaded) 1 else 0)
        parcel.writeLong(lastUpdated)
        parcel.writeByte(if (selected) 1 else 0)
        parcel.writeByte(if (hasNew) 1 else 0)
        parcel.writeByte(if (premium) 1 else 0)
        parcel.writeString(thumbnailUrl)
        parcel.writeByte(if (purchased) 1 else 0)
        parcel.writeByte(if (featured) 1 else 0)
        parcel.writeByte(if (unlocked) 1 else 0)
        parcel.writeString(previewUrl)
        parcel.writeByte(if (hidden) 1 else 0)
        parcel.writeByte(if (installed) 1 else 0)
        parcel.writeByte(if (markedNew) 1 else 0)
        parcel.writeByte(if (exclusive) 1 else 0)
        parcel.writeString(sortKey)
        parcel.writeByte(if (isReady) 1 else 0)
        parcel.writeLong(updatedAt)
        parcel.writeByte(if (starred) 1 else 0)
        parcel.writeString(title)
        parcel.writeByte(if (showTitle) 1 else 0)
        parcel.writeByte(if (checked) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<LandscapeViewItem> {
        override fun createFromParcel(parcel: Parcel): LandscapeViewItem {
            return LandscapeViewItem(parcel)
        }

        override fun newArray(size: Int): Array<LandscapeViewItem?> {
            return arrayOfNulls(size)
        }
    }


}
