/*
 * Lists all stored locations, adds one as an id plus JSON, or removes one by id.
 */
package app.landscape;

/**
 * @see Location2
 */
public interface LocationQueries extends com.squareup.sqldelight.Transacter {
	com.squareup.sqldelight.Query<Location2> selectAll();

	void insert(String locationId, String json);

	void delete(String locationId);

}
