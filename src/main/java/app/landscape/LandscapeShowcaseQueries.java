package app.landscape;

/**
 * @see LandscapeShowcase
 */
public interface LandscapeShowcaseQueries extends c.d.a.e_2 {
	void clear();

	c.d.a.a<LandscapeShowcase> getShowcase();

	/**
	 * The timestamp is passed as text here, while versionCheckTimestamp is a long.
	 */
	void insert(long id, String timestamp, long groupCount, long isFirstLoad, long versionCheckTimestamp, String serverJson);

}
