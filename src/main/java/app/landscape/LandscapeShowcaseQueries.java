/*
 * Empties the showcase table, reads its rows through getShowcase, or inserts one with all six
 * columns including its id.
 */
package app.landscape;

/**
 * @see LandscapeShowcase
 */
public interface LandscapeShowcaseQueries extends com.squareup.sqldelight.Transacter {
	void clear();

	com.squareup.sqldelight.Query<LandscapeShowcase> getShowcase();

	void insert(long id, String timestamp, long groupCount, long isFirstLoad, long versionCheckTimestamp, String serverJson);

}
