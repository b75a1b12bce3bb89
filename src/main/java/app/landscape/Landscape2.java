/*
 * Immutable snapshot of one landscape row: an id, flag and counter columns stored as long, a
 * nullable timestamp, and nullable strings for portrait, landscape, server and view data.
 * LandscapeQueries.selectAll produces these, and LandscapeQueries.insert takes the same fourteen
 * values in the same order. Equality and hashing span all fourteen fields, so two snapshots that
 * differ in any column, even one without a getter, are unequal.
 */
package app.landscape;

import kotlin.text.StringsKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * @see LandscapeQueries
 */
public final class Landscape2 {
	private final String landscapeId;
	/**
	 * Flags such as this one are plain long values; the class gives no meaning to particular
	 * numbers and checks no range.
	 */
	private final long isNew;
	/**
	 * Has no getter, and neither has isTrialDayNotificationPending; both are visible only through
	 * toString, equals and hashCode.
	 */
	private final long isNotified;
	private final long likeStatus;
	private final long isReloadPending;
	/**
	 * Boxed so it can be null, unlike the other numeric fields; equals compares it with
	 * Intrinsics.areEqual, so two nulls match.
	 */
	private final Long timestamp;
	private final String portraitInfo;
	private final String landscapeInfo;
	private final long filesExpirationGmt;
	private final long trialDaysCounter;
	private final long isTrialDayNotificationPending;
	private final long trialTimestamp;
	private final String serverJson;
	private final String viewsJson;

	/**
	 * Only landscapeId is checked for null; every other String and the Long may be null.
	 */
	public Landscape2(String landscapeId, long is_new, long is_notified, long like_status, long is_reload_pending, Long timestamp, String portraitInfo, String landscapeInfo, long filesExpirationGmt, long trialDaysCounter, long is_trial_day_notification_pending, long trialTimestamp, String serverJson, String viewsJson) {
		Intrinsics.checkNotNullParameter(landscapeId, "landscape_id");
		this.landscapeId = landscapeId;
		this.isNew = is_new;
		this.isNotified = is_notified;
		this.likeStatus = like_status;
		this.isReloadPending = is_reload_pending;
		this.timestamp = timestamp;
		this.portraitInfo = portraitInfo;
		this.landscapeInfo = landscapeInfo;
		this.filesExpirationGmt = filesExpirationGmt;
		this.trialDaysCounter = trialDaysCounter;
		this.isTrialDayNotificationPending = is_trial_day_notification_pending;
		this.trialTimestamp = trialTimestamp;
		this.serverJson = serverJson;
		this.viewsJson = viewsJson;
	}

	public final long getFilesExpirationGmt() {
		return this.filesExpirationGmt;
	}

	public final String getLandscapeId() {
		return this.landscapeId;
	}

	public final String getLandscapeInfo() {
		return this.landscapeInfo;
	}

	public final long getLikeStatus() {
		return this.likeStatus;
	}

	public final String getPortraitInfo() {
		return this.portraitInfo;
	}

	public final String getServerJson() {
		return this.serverJson;
	}

	public final Long getTimestamp() {
		return this.timestamp;
	}

	public final long getTrialDaysCounter() {
		return this.trialDaysCounter;
	}

	public final long getTrialTimestamp() {
		return this.trialTimestamp;
	}

	public final String getViewsJson() {
		return this.viewsJson;
	}

	public final long getIsNew() {
		return this.isNew;
	}

	public final long getIsReloadPending() {
		return this.isReloadPending;
	}

	public String toString() {
		// Labels the block "Landscape" and uses column names, so the text form shows snake_case
		// keys rather than field names.
		return StringsKt.trimMargin("\n  |Landscape [\n  |  landscape_id: " + this.landscapeId + "\n  |  is_new: " + this.isNew + "\n  |  is_notified: " + this.isNotified + "\n  |  like_status: " + this.likeStatus + "\n  |  is_reload_pending: " + this.isReloadPending + "\n  |  timestamp: " + this.timestamp + "\n  |  portrait_info: " + this.portraitInfo + "\n  |  landscape_info: " + this.landscapeInfo + "\n  |  files_expiration_gmt: " + this.filesExpirationGmt + "\n  |  trial_days_counter: " + this.trialDaysCounter + "\n  |  is_trial_day_notification_pending: " + this.isTrialDayNotificationPending + "\n  |  trial_timestamp: " + this.trialTimestamp + "\n  |  server_json: " + this.serverJson + "\n  |  views_json: " + this.viewsJson + "\n  |]\n  ", "|");
	}

	public boolean equals(Object obj) {
		if (this != obj) {
			if (obj instanceof Landscape2) {
				Landscape2 other = (Landscape2) obj;
				// Numbers compare with ==, while strings and the timestamp use areEqual, which
				// treats null as equal only to null.
				if (Intrinsics.areEqual(this.landscapeId, other.landscapeId) && this.isNew == other.isNew && this.isNotified == other.isNotified && this.likeStatus == other.likeStatus && this.isReloadPending == other.isReloadPending && Intrinsics.areEqual(this.timestamp, other.timestamp) && Intrinsics.areEqual(this.portraitInfo, other.portraitInfo) && Intrinsics.areEqual(this.landscapeInfo, other.landscapeInfo) && this.filesExpirationGmt == other.filesExpirationGmt && this.trialDaysCounter == other.trialDaysCounter && this.isTrialDayNotificationPending == other.isTrialDayNotificationPending && this.trialTimestamp == other.trialTimestamp && Intrinsics.areEqual(this.serverJson, other.serverJson) && Intrinsics.areEqual(this.viewsJson, other.viewsJson)) {
					return true;
				}
			}

			return false;
		} else {
			return true;
		}
	}

	public int hashCode() {
		String id = this.landscapeId;
		int result = 0;
		// Each long is folded with (int)(v ^ v >>> 32), as Long.hashCode does. For example, v =
		// 4294967296 (1 << 32) folds to 1, and v = 1 also folds to 1, so those two values hash
		// alike. Fields are added in declaration order with each earlier sum multiplied by 31, and
		// a null string or timestamp adds 0.
		result = (((((((((((((result + (id != null ? id.hashCode() : 0)) * 31
				+ (int) (this.isNew ^ this.isNew >>> 32)) * 31
				+ (int) (this.isNotified ^ this.isNotified >>> 32)) * 31
				+ (int) (this.likeStatus ^ this.likeStatus >>> 32)) * 31
				+ (int) (this.isReloadPending ^ this.isReloadPending >>> 32)) * 31
				+ (this.timestamp != null ? this.timestamp.hashCode() : 0)) * 31
				+ (this.portraitInfo != null ? this.portraitInfo.hashCode() : 0)) * 31
				+ (this.landscapeInfo != null ? this.landscapeInfo.hashCode() : 0)) * 31
				+ (int) (this.filesExpirationGmt ^ this.filesExpirationGmt >>> 32)) * 31
				+ (int) (this.trialDaysCounter ^ this.trialDaysCounter >>> 32)) * 31
				+ (int) (this.isTrialDayNotificationPending ^ this.isTrialDayNotificationPending >>> 32)) * 31
				+ (int) (this.trialTimestamp ^ this.trialTimestamp >>> 32)) * 31
				+ (this.serverJson != null ? this.serverJson.hashCode() : 0)) * 31
				+ (this.viewsJson != null ? this.viewsJson.hashCode() : 0);
		return result;
	}
}
