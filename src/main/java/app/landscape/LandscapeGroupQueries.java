package app.landscape;

/**
 * @see LandscapeGroup
 */
public interface LandscapeGroupQueries extends c.d.a.e_2 {
	c.d.a.a<LandscapeGroup> selectAll();

	void clear();

	/**
	 * The row id is not passed here, so it is assigned outside this call.
	 */
	void insert(long groupId, long showcaseId, String serverJson, String localJson);

}
