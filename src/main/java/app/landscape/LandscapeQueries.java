/*
 * Reads all landscape rows, deletes one by its id, or inserts one. Insert's fourteen parameters
 * follow the order of Landscape2's constructor, so a row read back can be re-inserted field by
 * field.
 */
package app.landscape;

/**
 * @see Landscape2
 */
public interface LandscapeQueries extends com.squareup.sqldelight.Transacter {
	com.squareup.sqldelight.Query<Landscape2> selectAll();

	void delete(String landscapeId);

	void insert(String landscapeId, long isNew, long isNotified, long likeStatus, long isReloadPending, Long timestamp, String portraitInfo, String landscapeInfo, long filesExpirationGmt, long trialDaysCounter, long isTrialDayNotificationPending, long trialTimestamp, String serverJson, String viewsJson);

}
