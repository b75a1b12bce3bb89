/*
 * Stores a JSON string under an id and looks one up by that id.
 */
package app.landscape;

/**
 * @see JsonMap
 */
public interface JsonMapQueries extends com.squareup.sqldelight.Transacter {
	void insert(String id, String json);

	com.squareup.sqldelight.Query<JsonMap> get(String id);

}
