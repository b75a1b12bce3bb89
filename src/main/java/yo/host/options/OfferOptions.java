/*
 * Tracks offer and feature state in the root options JSON through one OfferOptions instance whose
 * static methods all go through INSTANCE. Offer counters are kept per offer id under keys built as
 * the id plus "OfferLaunchCount" or "OfferLaunchDelta", and both fall back to the same per-offer
 * default. The rate reminder combines the time rate was seen, stored here, with the rate click
 * time kept by GeneralOptions. Each setter invalidates the write Options after changing the JSON.
 */
package yo.host.options;

import org.json.JSONObject;

import app.json.JsonUtil;
import rs.lib.mp.time.Clock;
import yo.lib.model.repository.Options;

public final class OfferOptions {

    public static final OfferOptions INSTANCE = new OfferOptions();

    private OfferOptions() {
    }

    /**
     * Default launch count and delta for the given offer.
     */
    private long getDefaultLaunchCount(String offerId) {
        // "photoLandscape" gives 10; any other id, such as "temperatureNotificationMissing", gives
        // 2.
        switch (offerId) {
            case "photoLandscape":
                return 10;

            default:
                return 2;
        }
    }

    private JSONObject getOptionsJson(boolean write) {
        return Options.geti(write).getJson();
    }

    public static final boolean isFeatureSeen(String featureId) {
        // A null id throws instead of building the key "featureSeen_null".
        if (featureId == null) {
            throw new RuntimeException("featureId is null");
        }
        return JsonUtil.getBooleanOr(INSTANCE.getOptionsJson(false), "featureSeen_" + featureId, false);
    }

    public static final long getLastSaleTime() {
        // Uses getString rather than getStringOr for the sale date.
        return Clock.parseTime(JsonUtil.getString(INSTANCE.getOptionsJson(false), "lastSaleDate"));
    }

    public static final long getOfferLaunchCount(String offerId) {
        OfferOptions offer = INSTANCE;
        // Example: "photoLandscape" reads "photoLandscapeOfferLaunchCount" and falls back to 10
        // when it is absent.
        return JsonUtil.getLongOr(offer.getOptionsJson(false), offerId + "OfferLaunchCount", offer.getDefaultLaunchCount(offerId));
    }

    public static final long getOfferLaunchDelta(String offerId) {
        OfferOptions offer = INSTANCE;
        // The delta falls back to the same default as the count.
        return JsonUtil.getLongOr(offer.getOptionsJson(false), offerId + "OfferLaunchDelta", offer.getDefaultLaunchCount(offerId));
    }

    /**
     * Returns whether the random landscape offer has been seen
     *
     * @return
     */
    public static final boolean isRandomLandscapeOfferSeen() {
        return JsonUtil.getBooleanOr(INSTANCE.getOptionsJson(false), "randomLandscapeOfferSeen", false);
    }

    /**
     * Returns the time when rate was seen. Unset value if it was not seen.
     *
     * @return
     */
    private final long getRateSeenTime() {
        String timestamp = JsonUtil.getStringOr(getOptionsJson(false), "rateSeenGmt", null);
        return Clock.parseTime(timestamp);
    }

    /**
     * Returns whether rate reminder is due
     *
     * @return
     */
    public static final boolean isRateReminderDue() {
        long seenTime = INSTANCE.getRateSeenTime();
        // Falls back to the click time when rate was never seen.
        if (Clock.isUnset(seenTime)) seenTime = GeneralOptions.getRateClickedTime();

        // With neither time recorded, the reminder is due at once.
        if (Clock.isUnset(seenTime)) return true;

        // Due once more than 365 days, 31,536,000,000 ms, have passed since the seen or clicked
        // time.
        return seenTime + 31536000000L < Clock.now();
    }

    public static final void markFeatureSeen(String featureId) {
        if (featureId == null) {
            throw new RuntimeException("featureId is null");
        }
        JsonUtil.putBoolean(INSTANCE.getOptionsJson(true), "featureSeen_" + featureId, true);
        Options.getWrite().invalidate();
    }

    public static final void markRateSeen() {
        String timestamp = Clock.formatGmt(Clock.now());
        JsonUtil.putString(INSTANCE.getOptionsJson(true), "rateSeenGmt", timestamp);
        Options.getWrite().invalidate();
    }

    /**
     * Resets the launch delta to its default and the launch count to zero.
     *
     * @param offerId
     */
    public static final void resetOffer(String offerId) {
        // Example: resetOffer("photoLandscape") stores a delta of 10 and a count of 0; each setter
        // invalidates separately.
        setOfferLaunchDelta(offerId, INSTANCE.getDefaultLaunchCount(offerId));
        setOfferLaunchCount(offerId, 0);
    }

    public static final void setLastSaleTime(long time) {
        String timestamp = Clock.formatGmt(time);
        JsonUtil.putString(INSTANCE.getOptionsJson(true), "lastSaleDate", timestamp);
        Options.getWrite().invalidate();
    }

    public static final void setOfferLaunchCount(String offerId, long value) {
        JsonUtil.putLong(INSTANCE.getOptionsJson(true), offerId + "OfferLaunchCount", value);
        Options.getWrite().invalidate();
    }

    public static final void setOfferLaunchDelta(String offerId, long value) {
        JsonUtil.putLong(INSTANCE.getOptionsJson(true), offerId + "OfferLaunchDelta", value);
        Options.getWrite().invalidate();
    }

    /**
     * Sets whether the random landscape offer was seen
     *
     * @param value
     */
    public static final void setRandomLandscapeOfferSeen(boolean value) {
        JsonUtil.putBoolean(INSTANCE.getOptionsJson(true), "randomLandscapeOfferSeen", value);
        Options.getWrite().invalidate();
    }
}
