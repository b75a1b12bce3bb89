/*
 * Query access for AppdataFiles rows: read every row or add one, with transactions available
 * through Transacter.
 */
package app.landscape;

/**
 * @see AppdataFiles
 */
public interface AppdataFilesQueries extends com.squareup.sqldelight.Transacter {
	com.squareup.sqldelight.Query<AppdataFiles> selectAll();

	void insert(String filePath, String expirationGmt);

}
