package app.landscape;

/**
 * @see AppdataFiles
 */
public interface AppdataFilesQueries extends c.d.a.e_2 {
	c.d.a.a<AppdataFiles> selectAll();

	/**
	 * Stores one file path with its expiry value, both passed through as text.
	 */
	void insert(String filePath, String expirationGmt);

}
