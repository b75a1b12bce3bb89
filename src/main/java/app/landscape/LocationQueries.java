package app.landscape;

/**
 * @see Location2
 */
public interface LocationQueries extends c.d.a.e_2 {
	c.d.a.a<Location2> selectAll();

	void insert(String locationId, String json);

	/**
	 * Removes a location by its id alone; the json is not needed.
	 */
	void delete(String locationId);

}
