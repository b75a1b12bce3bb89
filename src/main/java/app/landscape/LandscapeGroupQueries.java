/*
 * Reads all groups, empties the table, or adds a group given its group id, showcase id and two
 * JSON strings.
 */
package app.landscape;

/**
 * @see LandscapeGroup
 */
public interface LandscapeGroupQueries extends com.squareup.sqldelight.Transacter {
	com.squareup.sqldelight.Query<LandscapeGroup> selectAll();

	void clear();

	void insert(long groupId, long showcaseId, String serverJson, String localJson);

}
