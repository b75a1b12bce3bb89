package app.landscape;

/**
 * @see JsonMap
 */
public interface JsonMapQueries extends c.d.a.e_2 {
	/**
	 * Stores a JSON string under the given id.
	 */
	void insert(String id, String json);

	c.d.a.a<JsonMap> get(String id);

}
